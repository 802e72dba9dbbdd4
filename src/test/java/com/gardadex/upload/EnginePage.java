/*
 * Acts as the engine's page for tests of HZUpload. The module is built once on a web view over the
 * Robolectric application, and each JSON argument string becomes a call context whose callback is
 * this object, so every result lands in successes or errors. signInAndInit must run first: it
 * fetches a token and sk over HTTP and hands them to the module's init. After an upload call,
 * startRequestedService takes the intent the module asked Android to start and runs
 * HZUploadService with it.
 */
package com.gardadex.upload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the engine's part (creates the module, turns a page's call into its call context) and
 * Android's (starts the service the module asked for), and keeps every callback the page gets.
 */
public class EnginePage implements UZModuleContext.Callback {
    public final Application app = RuntimeEnvironment.getApplication();
    public final HZUpload module = new HZUpload(new UZWebView(app));
    /**
     * Copy-on-write lists, so a test can read sizes or iterate while a callback adds to them.
     */
    public final List<JSONObject> successes = new CopyOnWriteArrayList<>();
    public final List<JSONObject> errors = new CopyOnWriteArrayList<>();
    private ServiceController<HZUploadService> service;

    public UZModuleContext call(String args) throws JSONException {
        return new UZModuleContext(new JSONObject(args), app, this);
    }

    @Override
    public void onResult(JSONObject ret, JSONObject err, boolean delete) {
        (err == null ? successes : errors).add(ret);
    }

    /**
     * Takes a token and sk from the back end's api/init, as the app's sign-in does, and calls init
     * with them and basePath.
     */
    public void signInAndInit(String basePath) throws Exception {
        JSONObject token = new JSONObject(new OkHttpClient().newCall(new Request.Builder()
                .url(basePath + "/api/init").build()).execute().body().string());
        module.jsmethod_init(call(new JSONObject().put("basePath", basePath)
                .put("sk", token.getString("sk")).put("token", token.getString("token")).toString()));
    }

    /** Starts, or starts again, the service with the intent the module handed to Android. */
    public HZUploadService startRequestedService() {
        // getNextStartedService takes the oldest started-service intent not yet taken, so each
        // call consumes one request from the module.
        Intent intent = shadowOf(app).getNextStartedService();
        // The controller is kept after the first call, so later uploads restart the same service
        // instance with the new intent rather than creating another.
        service = service == null ? Robolectric.buildService(HZUploadService.class, intent).create()
                : service.withIntent(intent);
        // Every start uses flags 0 and start id 1; get returns the service object the controller
        // holds.
        return service.startCommand(0, 1).get();
    }
}
