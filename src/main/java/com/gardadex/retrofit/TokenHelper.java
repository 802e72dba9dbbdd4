/*
 * Keeps a TokenBean in the "SharedPreferences" file under KEY_TOKEN as a string made by
 * SerializableUtil, with an in-memory copy in tokenBean. put, get and clear are synchronized on
 * the instance, so the cache and the stored string change together. getTokenBean loads from
 * storage only while the cache is null, and getHeaders builds its value from that bean's sk field.
 */
package com.gardadex.retrofit;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardadex.retrofit.bean.TokenBean;
import com.gardadex.retrofit.utils.SerializableUtil;
import com.gardadex.retrofit.utils.StringUtils;

import java.io.IOException;

public class TokenHelper {
    private static TokenHelper tokenHelper;

    private SharedPreferences mSharedPreferences;

    public static final String KEY_TOKEN = "KEY_TOKEN";

    private TokenBean tokenBean = null;

    public TokenHelper(Context context) {
        mSharedPreferences = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
    }

    public static TokenHelper getInstance(Context context) {
        if (tokenHelper == null) {
            synchronized (TokenHelper.class) {
                if (tokenHelper == null) {
                    tokenHelper = new TokenHelper(context);
                }
            }
        }
        return tokenHelper;
    }

    public synchronized void putTokenBean(TokenBean tokenData) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        String tempString = "";

        try {
            // If serialization throws, the empty string is stored, but the cache below still holds
            // tokenData for the rest of the process.
            tempString = SerializableUtil.obj2Str(tokenData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        edit.putString(KEY_TOKEN, tempString);
        // commit writes synchronously, so the value is on disk before the cache is updated.
        edit.commit();
        tokenBean = tokenData;
    }

    public synchronized TokenBean getTokenBean() {
        // The blank bean is the fallback: if decoding throws or yields null, it is returned and
        // cached. Storage is not read again until clearTokenBean resets the cache.
        if (tokenBean == null) {
            tokenBean = new TokenBean();

            String tempString = mSharedPreferences.getString(KEY_TOKEN, "");
            Object obj = null;
            try {
                obj = SerializableUtil.str2Obj(tempString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (obj != null) {
                tokenBean = (TokenBean) obj;
            }
        }
        return tokenBean;
    }

    public synchronized void clearTokenBean() {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putString(KEY_TOKEN, "");
        edit.commit();
        // Resetting to null makes the next getTokenBean reload from storage.
        tokenBean = null;
    }

    public String getHeaders() {
            TokenBean bean = getTokenBean();
            // When nothing is stored, the bean is a new TokenBean, so the header comes from its
            // default sk.
            String headers = StringUtils.null2Length0(bean.sk);
            return headers.trim();
    }
}
