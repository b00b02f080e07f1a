/*
 * Gson deserializer that also reports the Type it should be registered for.
 */
package com.quavaren.wallaby.volley;

import com.google.gson.JsonDeserializer;

import java.lang.reflect.Type;

public interface GsonCustomDeserializer<T> extends JsonDeserializer<T> {

    Type getType();
}
