/*
 * Reads a JSON value as a Double for Gson, turning any value that cannot be read as a number into
 * 0.0.
 */
package com.gardadex.retrofit.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Double类型数据异常处理
 */
public class DoubleJsonDeserializer implements JsonDeserializer<Double>{
    @Override
    public Double deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Double value;
        try {
            value = json.getAsDouble();
        } catch (Exception e) {
            // A string like "abc" throws here, so the field becomes 0.0.
            value = 0d;
        }
        return value;
    }
}
