/*
 * Parses JSON into the given class through one shared Gson instance, matching JSON keys to field
 * names.
 */
package com.syrarel.leitea.util;

import com.google.gson.Gson;

public class GsonUtil {

    private static final Gson mGson = new Gson();

    /**
     * 把 JSON 文本转成对象，JSON 的键与类的字段名对应
     */
    public static <T> T jsonToBean(String json, Class<T> clazz) {
        return mGson.fromJson(json, clazz);
    }
}
