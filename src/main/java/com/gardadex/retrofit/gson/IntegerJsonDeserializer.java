/*
 * Reads a JSON value as an Integer for Gson, turning any value that cannot be read as an int into
 * 0.
 */
package com.gardadex.retrofit.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Integer数据异常处理
 */


public class IntegerJsonDeserializer implements JsonDeserializer<Integer> {
    @Override
    public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Integer value;
        try {
            value = json.getAsInt();
        } catch (Exception e) {
            // A string like "abc" throws here, so the field becomes 0.
            value = 0;
        }
        return value;
    }
}
