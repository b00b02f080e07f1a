/*
 * Gson field naming that turns camel-case field names into lower case with underscores, then drops
 * one leading underscore.
 */
package com.quavaren.wallaby.volley;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

public class BenNamingStrategy implements FieldNamingStrategy {

    @Override
    public String translateName(Field f) {
        String fieldName = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES.translateName(f);
        // For example "_artistName" becomes "_artist_name", then "artist_name".
        if (fieldName.startsWith("_")) {
            fieldName = fieldName.substring(1);
        }
        return fieldName;
    }
}
