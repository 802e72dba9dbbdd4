/*
 * Connects JavaScript calls to a background upload service: init configures the shared application
 * with a base path, an upload-info URL and a token, upload starts HZUploadService with file paths
 * and a type, and stop tears both down. Upload results come back through RxBus as UploadEvent
 * objects, which the module turns into JSON callbacks. The paths list, uploadType and the upload
 * subscription are fields shared between calls, so a later upload replaces the earlier one's list
 * and subscription.
 */
package com.gardadex.upload;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.gardadex.retrofit.BaseApplication;
import com.gardadex.retrofit.bean.TokenBean;
import com.gardadex.retrofit.utils.RxBus;
import com.gardadex.retrofit.utils.RxUtil;
import com.gardadex.upload.bean.UploadEvent;
import com.uzmap.pkg.uzapp.UZApplication;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HZUpload extends UZModule {
    /**
     * The same list object is reused on every upload: it is cleared and refilled, then passed to
     * the service intent and read by the binder callback.
     */
    private ArrayList<String> paths = new ArrayList<>();
    private String uploadType = "headimg";
    /**
     * Shared by init's and stop's callbacks; each upload event gets its own object.
     */
    private JSONObject jsonObject = new JSONObject();
    private Disposable disposable_upload;
    private HZUploadService hzUploadService;
    private Intent intent;

    public HZUpload(UZWebView webView) {
        super(webView);
    }

    /**
     * When uploadInfoURL is missing or empty it falls back to "/api/uploads"; sk and token travel
     * together in one TokenBean.
     */
    public void jsmethod_init(UZModuleContext uzModuleContext) {
        String basePath = uzModuleContext.optString("basePath");
        String uploadInfoURL = uzModuleContext.optString("uploadInfoURL");
        if (TextUtils.isEmpty(uploadInfoURL))
            uploadInfoURL = "/api/uploads";
        TokenBean tokenBean = new TokenBean();
        String sk = uzModuleContext.optString("sk");
        String token = uzModuleContext.optString("token");
        tokenBean.sk = sk;
        tokenBean.token = token;

        BaseApplication.initApplication(UZApplication.instance(), basePath, uploadInfoURL);
        BaseApplication.saveToke(tokenBean);
        // Passing false keeps this callback open, and the reply carries the shared object.
        uzModuleContext.success(jsonObject, false);
    }

    /**
     * If file_paths is absent nothing is started and no callback fires.
     */
    public void jsmethod_upload(final UZModuleContext moduleContext) {
        JSONArray file_paths = moduleContext.optJSONArray("file_paths");
        uploadType = moduleContext.optString("uploadType");
        if (file_paths != null) {
            paths.clear();
            for (int i = 0; i < file_paths.length(); i++) {
                try {
                    // An entry that getString cannot read is logged and skipped, so three inputs
                    // with one bad entry give a two-item list.
                    paths.add(file_paths.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The paths and uploadType extras carry this call's data to the service.
            intent = new Intent(moduleContext.getContext(), HZUploadService.class);
            intent.putStringArrayListExtra("paths", paths);
            intent.putExtra("uploadType", uploadType);
            getContext().startService(intent);
            // Subscribes to upload events from RxBus, in place of an earlier call's subscription.
            // Callbacks pass false so the JavaScript callback stays open and can fire once for each
            // event, not just once per call.
            if (disposable_upload != null)
                disposable_upload.dispose();
            disposable_upload = RxBus.getInstance().toFlowable(UploadEvent.class).compose(RxUtil.rxSchedulerHelper()).subscribe(new Consumer<UploadEvent>() {
                @Override
                public void accept(UploadEvent uploadEvent) throws Exception {
                    JSONObject jsonObject = new JSONObject();
                    // An event with an empty path is reported as an error holding only its error
                    // field. Any other event returns its path, id, original filename and URL.
                    if (TextUtils.isEmpty(uploadEvent.path)) {
                        jsonObject.put("error", uploadEvent.error);
                        moduleContext.error(jsonObject, jsonObject, false);
                    } else {
                        jsonObject.put("path", uploadEvent.path);
                        jsonObject.put("upload_id", uploadEvent.id);
                        jsonObject.put("origin_filename", uploadEvent.origin_filename);
                        jsonObject.put("url", uploadEvent.url);
                        moduleContext.success(jsonObject, false);
                    }
                }
            });
        }
    }

    /**
     * Clearing the field lets a later upload skip disposing an already disposed subscription.
     */
    public void jsmethod_stop(final UZModuleContext moduleContext) {
        if (disposable_upload!=null){
            disposable_upload.dispose();
            disposable_upload = null;
        }
        Intent uploadIntent = new Intent(getContext(), HZUploadService.class);
        // The service is stopped by class, and success is reported even when no upload was
        // running.
        getContext().stopService(uploadIntent);
        moduleContext.success(jsonObject, false);
    }


    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // On connection the binder is cast to UploadFileBinder, and the module's current paths
            // and uploadType are handed to it.
            HZUploadService.UploadFileBinder uploadFileBinder = (HZUploadService.UploadFileBinder) iBinder;
            uploadFileBinder.startUpload(paths, uploadType);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };


}
