// Stands in for Gson's com.google.gson.Gson under its shrunk name com.b.a.e: hands on to the served Gson.
package com.b.a;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public final class e {
    private final Gson gson = new Gson();

    /** fromJson(String, Class) */
    public <T> T b(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    /** fromJson(String, Type) */
    public <T> T a(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    /** toJson(Object) */
    public String ay(Object src) {
        return gson.toJson(src);
    }
}
