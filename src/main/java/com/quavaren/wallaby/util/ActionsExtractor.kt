/*
 * Finds the XML resource id stored in the app's "com.google.android.actions" manifest meta-data
 * and parses that resource. It collects the name attribute of each entity inside the entity-set
 * whose entitySetId is featureParamEntitySet. The list is built once, during construction, and is
 * then exposed as actions.
 */
package com.quavaren.wallaby.util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Extracts things like:
 * <entity-set entitySetId="featureParamEntitySet">
 * <entity name="af.v0.params.xvs_num" />
 * </entity-set>
 */
class ActionsExtractor(context: Context) {

    val actions: List<String>

    init {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val res = info.metaData.getInt("com.google.android.actions")
        // Bundle.getInt returns 0 when the key is absent, so 0 is taken to mean no actions
        // resource.
        actions = if (res != 0) {
            val xml = context.resources.getXml(res)
            extractActions(xml)
        } else {
            emptyList()
        }
    }

    private fun extractActions(parser: XmlPullParser): List<String> {
        var inEntitySet = false
        var eventType = parser.eventType
        val actions = mutableListOf<String>()
        try {
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        if (parser.name == "entity-set" &&
                            parser.getAttributeValue(null, "entitySetId") == "featureParamEntitySet") {
                            // Entities are collected only while this flag is set, so entity tags
                            // outside the matching set are ignored.
                            inEntitySet = true
                        } else if (inEntitySet && parser.name == "entity") {
                            // An entity with no name attribute is skipped.
                            parser.getAttributeValue(null, "name")?.let { actions += it }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        // Parsing stops at the end of the first matching set, so any later sets
                        // are never read.
                        if (inEntitySet && parser.name == "entity-set")
                            return actions
                    }
                }
                eventType = parser.next()
            }
        } catch (e: XmlPullParserException) {
            Log.d("ActionsExtractor", "Exception while parsing actions", e)
        } catch (e: IOException) {
            Log.d("ActionsExtractor", "Exception while parsing actions", e)
        }
        return actions
    }

    companion object {

    }
}
