/*
 * Small string helpers: replace null with "", and hash text to hex.
 */
package com.gardadex.retrofit.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    public static String null2Length0(String s) {
        return s == null ? "" : s;
    }

    /**
     * The MD5 of the UTF-8 bytes of s, in lower-case hex.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps the signed byte onto 0 to 255, so -1 prints as "ff", and %02x pads
                // 10 to "0a". The 16 digest bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
