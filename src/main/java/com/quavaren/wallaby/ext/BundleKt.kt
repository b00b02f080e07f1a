/*
 * Picks the typed Bundle parcelable getters on Android 13 (TIRAMISU) and later, and the deprecated
 * untyped getters on older versions.
 */
package com.quavaren.wallaby.ext

import android.os.Build
import android.os.Bundle
import android.os.Parcelable

@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun <T : Parcelable?> Bundle.getParcelableCompat(key: String?, clazz: Class<T>): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, clazz)
    } else {
        // Below API 33 the class is not checked, so the result is cast to T unchecked.
        getParcelable(key)
    }
}

@Suppress("DEPRECATION")
fun <T : Parcelable?> Bundle.getParcelableArrayListCompat(
    key: String?,
    clazz: Class<T>
): ArrayList<T>? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableArrayList(key, clazz)
    } else {
        getParcelableArrayList(key)
    }
}
