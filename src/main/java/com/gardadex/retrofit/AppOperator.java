/*
 * Builds one Gson the first time it is asked for and returns that same instance afterwards. Its
 * int, double and float readers, boxed and primitive alike, are lenient ones, so a JSON number
 * sent as "" or as text becomes 0 instead of failing the parse.
 */
package com.gardadex.retrofit;

import com.gardadex.retrofit.gson.DoubleJsonDeserializer;
import com.gardadex.retrofit.gson.FloatJsonDeserializer;
import com.gardadex.retrofit.gson.IntegerJsonDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson shared by both HTTP clients: numbers that are "" or text read as 0.
 */
public class AppOperator {

    private static Gson gson;

    /**
     * synchronized, so two threads racing on the first call cannot each build their own instance.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            // Each type is registered twice because Gson looks adapters up by exact type: an int
            // field and an Integer field need separate entries, and LibraryTest reads both kinds.
            gson = new GsonBuilder()
                    .registerTypeAdapter(Integer.class, new IntegerJsonDeserializer())
                    .registerTypeAdapter(int.class, new IntegerJsonDeserializer())
                    .registerTypeAdapter(Double.class, new DoubleJsonDeserializer())
                    .registerTypeAdapter(double.class, new DoubleJsonDeserializer())
                    .registerTypeAdapter(Float.class, new FloatJsonDeserializer())
                    .registerTypeAdapter(float.class, new FloatJsonDeserializer())
                    .create();
        }
        return gson;
    }
}
