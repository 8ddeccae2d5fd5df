// Stands in for Gson's com.google.gson.reflect.TypeToken under its shrunk name com.b.a.c.a_2: an anonymous
// subclass captures its type argument, which vc() (getType) hands to Gson.
package com.b.a.c;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class a_2<T> {
    private final Type type;

    protected a_2() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /** getType */
    public Type vc() {
        return type;
    }
}
