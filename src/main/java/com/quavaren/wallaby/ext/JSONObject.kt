package com.quavaren.wallaby.ext

import org.json.JSONObject

/** Like [JSONObject.optString], but gives null when the name is missing or JSON null. */
fun JSONObject.optStringNull(name: String): String? = if (isNull(name)) null else optString(name)
