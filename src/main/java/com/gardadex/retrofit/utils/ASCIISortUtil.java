/*
 * Turns a parameter map into one sorted query string, so the same parameters always give the same
 * text whatever order the map holds them in.
 */
package com.gardadex.retrofit.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * 参数按 ASCII 码从小到大排序
 */
public class ASCIISortUtil {

    /**
     * The parameters as "k=v&k=v", keys in ascending ASCII order; values URL-encoded when urlEncode
     * is set.
     */
    public static String formatQueryParaMap(Map<String, Object> paraMap, boolean urlEncode) {
        StringBuilder buff = new StringBuilder();
        // The TreeMap copy sorts with String.compareTo, which for ASCII keys is byte order: keys
        // "b", "a" and "B" come out as B, a, b. A null key throws here, and a null value prints as
        // "null".
        for (Map.Entry<String, Object> item : new TreeMap<>(paraMap).entrySet()) {
            String value = String.valueOf(item.getValue());
            if (urlEncode) {
                try {
                    // URLEncoder writes a space as "+" and other reserved characters as %XX
                    // escapes.
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            // The "&" goes before every pair except the first, so there is no trailing separator,
            // and an empty map gives "".
            if (buff.length() > 0) {
                buff.append("&");
            }
            buff.append(item.getKey()).append("=").append(value);
        }
        return buff.toString();
    }
}
