/*
 * Static Gson helpers: a lazily created shared Gson for converting objects to and from JSON, and a
 * builder for Gson instances that drop fields by name.
 */
package com.gardadex.retrofit.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

/**
 * json工具
 */


public class JsonTool {

    private static Gson gson = null;

    /**
     * Created on first call and reused by toJSON and jsonToBean.
     */
    public static Gson getGson() {
        if (gson == null) {
            synchronized (Gson.class) {
                if (gson == null) {
                    gson = new Gson();
                }
            }
        }
        return gson;
    }

    private JsonTool() {
    }

    /**
     * Returns null instead of throwing when serialization fails.
     */
    public static String toJSON(Object object) {
        String res = null;
        try {
            res = getGson().toJson(object);
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
        return res;
    }

    /**
     * Returns null when parsing fails, e.g. malformed JSON or a type mismatch.
     */
    public static <T> T jsonToBean(Class<T> clazz, String jsonString) {
        T res = null;
        try {
            res = getGson().fromJson(jsonString, clazz);

        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
        return res;
    }


    /**
     * 跳过指定属性字段字段
     * @param skipFields
     */
    public static Gson buildSkipFieldInstance(final List<String> skipFields) {

        // Builds a separate Gson on each call; a field is skipped when its name exactly equals any
        // listed name, in any class, e.g. "password" drops every field called password.
        return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                for (int i = 0; i < skipFields.size(); i++) {
                    String jsonSkipFieldName = skipFields.get(i);
                    if (f.getName().equals(jsonSkipFieldName)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).create();

    }
}
