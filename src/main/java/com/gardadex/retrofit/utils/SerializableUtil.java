/*
 * Converts with standard Java serialization, so every object in the graph must be Serializable.
 * The string that obj2Str produces is exactly what str2Obj expects.
 */
package com.gardadex.retrofit.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a Serializable object into a Base64 string that fits in SharedPreferences, and back.
 */
public class SerializableUtil {

    public static String obj2Str(Object obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        // Closing flushes the object stream's buffer into bytes before they are read out on the
        // next line.
        out.close();
        // NO_WRAP keeps the result on one line, and str2Obj decodes with the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * An empty string gives null.
     */
    public static Object str2Obj(String str) throws IOException, ClassNotFoundException {
        // TextUtils.isEmpty is also true for null, so null gives null too.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
        try {
            // The caller must cast the result. If the stored class cannot be found,
            // ClassNotFoundException is thrown.
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
