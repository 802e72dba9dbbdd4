/*
 * Reads a JSON value as a Float for Gson, turning any value that cannot be read as a number into
 * 0.0.
 */
package com.gardadex.retrofit.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Float类型数据异常处理
 */

public class FloatJsonDeserializer implements JsonDeserializer<Float> {
    @Override
    public Float deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        Float value;
        try {
            value = json.getAsFloat();
        } catch (Exception e) {
            // A string like "abc" throws here, so the field becomes 0.0.
            value = 0f;
        }
        return value;
    }
}
