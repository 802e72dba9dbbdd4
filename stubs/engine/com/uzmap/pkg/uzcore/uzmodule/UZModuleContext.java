/*
 * Stand-in for the hybrid-app engine's call context, which can't be had here: it wraps one
 * JavaScript call's arguments, and success/error hand the result to the listener of whoever made
 * the call (in the engine, the page's callback).
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {

    /**
     * The page's callback.
     */
    public interface Callback {
        void onResult(JSONObject ret, JSONObject err, boolean delete);
    }

    private final JSONObject args;
    private final Context context;
    private final Callback callback;

    public UZModuleContext(JSONObject args, Context context, Callback callback) {
        this.args = args;
        this.context = context;
        this.callback = callback;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public JSONArray optJSONArray(String name) {
        return args.optJSONArray(name);
    }

    public Context getContext() {
        return context;
    }

    public void success(JSONObject ret, boolean delete) {
        callback.onResult(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.onResult(ret, err, delete);
    }
}
