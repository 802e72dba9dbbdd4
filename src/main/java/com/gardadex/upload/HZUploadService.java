/*
 * Uploads a queue of files one after another as a background service, sending each file in parts.
 * For each file it first posts the file's metadata and gets back an upload record and a list of
 * per-part credentials. It then cuts each part on a small thread pool and posts it to the server's
 * own endpoint or to a storage host with aliyun-style or x-amz form fields, depending on the
 * returned cloud type. After the last part it sends a PUT to a completion URL and moves on to the
 * next file. Progress lives in shared fields (the file index, the count of confirmed parts and the
 * list of finished part numbers), so each step continues where the last one stopped and a part is
 * cut only after the previous one is confirmed. Results and errors go out through RxBus in one
 * reused UploadEvent.
 */
package com.gardadex.upload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.gardadex.retrofit.BaseApplication;
import com.gardadex.retrofit.RetrofitManager;
import com.gardadex.retrofit.RetrofitUtils;
import com.gardadex.retrofit.utils.CutFileAndGetPartThread;
import com.gardadex.retrofit.utils.FileTool;
import com.gardadex.retrofit.utils.RxBus;
import com.gardadex.retrofit.utils.RxUtil;
import com.gardadex.upload.bean.CloudCompleteBean;
import com.gardadex.upload.bean.FilesCloudBean;
import com.gardadex.upload.bean.TaskResultBean;
import com.gardadex.upload.bean.UploadEvent;
import com.gardadex.upload.bean.UploadInfoBean;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.EOFException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * 分割文件流
 */
public class HZUploadService extends Service {

    private static final String TAG = "UploadCloudService";

    /**
     * Server root. Every request URL except the per-part hosts is built by appending a path to it.
     */
    private static final String BASEURL = BaseApplication.SERVER_PATH;

    /**
     * Path of the start-upload request, appended to BASEURL in getPartSizeAndPartSum.
     */
    private static final String INFOURL = BaseApplication.URL_PATH;


    /**
     * Files to upload, taken in order through currentFilePosition. onStartCommand refills this
     * list, while the binder replaces it with the caller's own list object.
     */
    private List<String> mFilePathList = new ArrayList<>();
    private String mUploadType;//上传类型
    /**
     * Index into mFilePathList of the file in progress. completeUpload advances it and starts the
     * next file until the list runs out.
     */
    private int currentFilePosition;//用于标记当前上传的文件
    /**
     * Per-part host and credentials from the start reply, indexed from zero, so part n uses entry
     * n - 1.
     */
    private List<TaskResultBean.ListBean> upload_part_list = new ArrayList<>();// 上传signature
    /**
     * Number of parts confirmed for the current file. It is also the zero-based index of the entry
     * for the part being sent, and one less than the part number the local endpoint receives.
     */
    private int uploadSuccessPart = 0;//上传成功的part's
    private Context context;
    /**
     * Runs the part-cutting tasks. Parts are still cut one at a time, because each cut starts only
     * from the confirmation of the part before it.
     */
    ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3);
    /**
     * Server record for the current file, with the local size and path added. It is set by
     * getPartSizeAndPartSum and cleared once completion succeeds.
     */
    private TaskResultBean.DataBean uploadInfo;// 上传的文件相关信息
    /**
     * Guards the read of uploaded_part's size in cutFile.
     */
    private final Object uploadPartLock = new Object();//锁
    /**
     * One-based numbers of the parts confirmed for the current file. Its size is the index of the
     * next part to cut.
     */
    private List<Integer> uploaded_part = new ArrayList<>();
    /**
     * Subscription of the start request.
     */
    private Disposable disposable_params;
    /**
     * Shared by the aliyun and AWS part uploads, so it holds whichever of them was started last.
     */
    private Disposable disposable_cloudUpload;
    private Disposable disposable_localUpload;
    private Disposable disposable_success;
    /**
     * Failures counted across the start and part steps. A successful start or part request resets
     * it, and several error paths stop the service once it passes 3.
     */
    private int tryNum = 0;
    /**
     * Last intent from onBind or onStartCommand, used by stop to end a started service as well.
     */
    private Intent intent;

    /**
     * One object reused for every RxBus post, so a field a post does not set keeps its earlier
     * value. For example, an error event still carries the url and origin_filename of the last
     * completed file.
     */
    private UploadEvent event = new UploadEvent();

    public interface Api {
        /**
         * Sends the file's metadata and returns the record (upload id, part count, part size,
         * cloud type, completion path) plus the per-part list.
         */
        @POST
        Flowable<TaskResultBean> startUploadFile(@Url String serverUrl, @Body UploadInfoBean body);

        /**
         * 上传本地存储的文件分片
         */
        @Multipart
        @POST
        Flowable<Object> uploadLocalFile(@Url String url,
                                         @Part MultipartBody.Part file,
                                         @Query("upload_id") String id,
                                         @Query("part_now") String part_now,
                                         @Part("upload_id") RequestBody upload_id,
                                         @Part("part_now") RequestBody part);

        /**
         * Form POST of one part in aliyun-style fields. The text fields come from one entry of
         * upload_part_list, and the file part goes last.
         */
        @Multipart
        @POST
        Flowable<FilesCloudBean> uploadCloudFile(@Url String url,
                                                 @Part("OSSAccessKeyId") RequestBody accessKeyId,
                                                 @Part("Signature") RequestBody signature,
                                                 @Part("callback") RequestBody callback,
                                                 @Part("key") RequestBody key,
                                                 @Part("policy") RequestBody policy,
                                                 @Part("success_action_status") RequestBody success,
                                                 @Part MultipartBody.Part file);

        /**
         * The same form POST with x-amz fields, used when the cloud type contains aws.
         */
        @Multipart
        @POST
        Flowable<FilesCloudBean> uploadAWSFile(@Url String url,
                                               @Part("key") RequestBody key,
                                               @Part("policy") RequestBody policy,
                                               @Part("x-amz-algorithm") RequestBody algorithm,
                                               @Part("x-amz-date") RequestBody date,
                                               @Part("x-amz-Signature") RequestBody signature,
                                               @Part("x-amz-credential") RequestBody credential,
                                               @Part("success_action_status") RequestBody success,
                                               @Part MultipartBody.Part file);

        /**
         * PUT with no body to the completion URL, which ends in the upload id.
         */
        @PUT
        Flowable<CloudCompleteBean> completeUploadFile(@Url String url);
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder. The intent is kept so stop can also end a started
        // service.
        this.intent = intent;
        return new UploadFileBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.intent = intent;
        // A restart of the sticky service brings no intent, and starts nothing.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Paths arrive in the "paths" extra and the type in "uploadType". An empty list or empty
        // type, or none, starts nothing.
        ArrayList<String> filePathList = intent.getStringArrayListExtra("paths");
        String upload_type = intent.getStringExtra("uploadType");
        if (filePathList == null || filePathList.size() == 0 || TextUtils.isEmpty(upload_type)) {
            return super.onStartCommand(intent, flags, startId);
        }
        context = this;

        // A new start replaces any queue in progress and begins again at the first file.
        mFilePathList.clear();
        mFilePathList.addAll(filePathList);
        mUploadType = upload_type;
        currentFilePosition = 0;
        getPartSizeAndPartSum();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 绑定服务后，通过 onServiceConnected() 得到的 Binder 可直接调用 startUpload() 开始上传
     */
    public class UploadFileBinder extends Binder {
        /**
         * The caller's list is kept by reference, not copied, so later changes to it change the
         * queue. No emptiness check is made here, and getPartSizeAndPartSum reads element 0 at
         * once, so an empty list throws IndexOutOfBoundsException.
         */
        public void startUpload(final List<String> filePathList, final String uploadType) {
            mFilePathList = filePathList;
            mUploadType = uploadType;
            currentFilePosition = 0;
            getPartSizeAndPartSum();
        }
    }

    /**
     * Ends the service and disposes the part-upload and completion subscriptions. A cut already
     * running on the pool is not touched here.
     */
    public void stop() {
        stopSelf();
        if (intent != null) {
            stopService(intent);
        }
        if (disposable_localUpload != null)
            disposable_localUpload.dispose();
        if (disposable_cloudUpload != null)
            disposable_cloudUpload.dispose();
        if (disposable_success != null)
            disposable_success.dispose();
    }

    @Override
    public void onDestroy() {
        // shutdown lets a queued or running cut finish but accepts no new task, so a cutFile call
        // after this throws RejectedExecutionException.
        fixedThreadPool.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding ends the whole upload, so a bound client has to stay bound until the queue is
        // done.
        stop();
        return super.onUnbind(intent);
    }

    /**
     * 1、请求分片大小 和 文件id
     */
    private void getPartSizeAndPartSum() {
        // Each file counts its parts from the start.
        uploadSuccessPart = 0;
        uploaded_part.clear();
        final File file = new File(mFilePathList.get(currentFilePosition));

        final UploadInfoBean requestStartBody = new UploadInfoBean();

        // The size is read once and captured, so the success handler can store the same value as a
        // long.
        final String file_size = String.valueOf(FileTool.getFileSize(file));

        requestStartBody.file_type = FileTool.getMimeTypeFromFile(file);
        requestStartBody.upload_type = mUploadType;
        requestStartBody.total_size = file_size;
        requestStartBody.filename = file.getName();
        // Requested part size in bytes (200 × 1024). The reply's part size and part count are what
        // the cutting and completion steps actually use.
        requestStartBody.part_size = "204800";
        requestStartBody.upload_setting = "cloud";

        // Only this request's subscription is kept in disposable_params.
        disposable_params = RetrofitManager.getInstance(getApplicationContext())
                .getApiService(Api.class)
                .startUploadFile(BASEURL + INFOURL, requestStartBody)//分片参数请求
                .compose(RxUtil.rxSchedulerHelper())
                .subscribe(new Consumer<TaskResultBean>() {
                    @Override
                    public void accept(TaskResultBean taskResultBean) throws Exception {
                        // The reply becomes the file's upload record, with the local size and path
                        // added for the cutting and completion steps.
                        TaskResultBean.DataBean body = taskResultBean.getData();
                        body.setFile_size(Long.valueOf(file_size));
                        body.setFilePath(mFilePathList.get(currentFilePosition));
                        uploadInfo = body;

                        upload_part_list = taskResultBean.getList();
                        // A one-part file is sent whole without cutting. Any other count goes
                        // through cutFile, starting with part 1 since uploaded_part was just
                        // emptied.
                        if (body.getPart_num() == 1) {
                            uploadFilePart(uploadInfo, file.getAbsolutePath());
                        } else {
                            cutFile();
                        }
                        // Reset once the first part step has been started.
                        tryNum = 0;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The error is only reported and no new request is made here. The failure
                        // that brings tryNum to 4 stops the service.
                        tryNum++;
                        event.error = "上传失败";
                        event.path = "";
                        event.id = "";
                        RxBus.getInstance().post(event);

                        if (tryNum > 3) {
                            stop();
                        }
                    }
                });
    }

    /**
     * 2、切割文件，获取分片，上传文件分片
     */
    private void cutFile() {
        int cutIndex;

        //取锁
        synchronized (uploadPartLock) {
            // The count of finished parts, used as a zero-based index into upload_part_list. With
            // parts 1 and 2 done it is 2, so part 3 is cut using the size in entry 2.
            cutIndex = uploaded_part.size();
            if (cutIndex > uploadInfo.getPart_num()) {
                return;
            }
        }

        //已上传的分片中包含最后一片时重新进入切割
        for (int donePart : uploaded_part) {
            if (donePart == uploadInfo.getPart_num()) {
                cutFile();
                return;
            }
        }

        // Passes the one-based part number, the server's part size, the size stored in this part's
        // list entry and the source file path.
        CutFileAndGetPartThread cutFileAndGetPartThread = new CutFileAndGetPartThread(
                HZUploadService.this,
                uploaded_part.size() + 1,
                uploadInfo.getPart_size(),
                upload_part_list.get(cutIndex).getSize(),
                uploadInfo.getFilePath(),
                new CutFileAndGetPartThread.CutFileListener() {
                    @Override
                    public void onSuccess(CutFileAndGetPartThread.CutPartResult cutPartResult) {
                        // The cut part's file path goes on to uploadFilePart.
                        judgeCutComplete(cutPartResult);
                    }

                    @Override
                    public void onFail(Exception e) {
                        // A cut failure is only reported. It does not count in tryNum and does not
                        // stop the service, and nothing further is started for this file.
                        event.error = e.getMessage();
                        event.path = "";
                        event.id = "";
                        RxBus.getInstance().post(event);
                    }

                    @Override
                    public void onProgress(int percent) {
                    }
                });
        // Runs the cut on the pool, so cutFile returns at once and the upload starts from the
        // listener.
        fixedThreadPool.execute(cutFileAndGetPartThread);
    }

    /**
     * Synchronized on the service, so two cut results can't start their uploads at the same
     * moment.
     */
    private synchronized void judgeCutComplete(CutFileAndGetPartThread.CutPartResult cutPartResult) {
        uploadFilePart(uploadInfo, cutPartResult.getPartFilePath());
    }

    /**
     * 3、上传文件分片
     *
     * @param uploadInfo
     * @param filePath
     */
    private void uploadFilePart(TaskResultBean.DataBean uploadInfo, String filePath) {
        // The first match wins: a type containing aliyun uses the aliyun form, one containing aws
        // uses the x-amz form, and any other goes to the server's own endpoint.
        if (uploadInfo.getCloud_type().contains("aliyun"))
            uploadCloudFilePart(uploadInfo, filePath);
        else if (uploadInfo.getCloud_type().contains("aws"))
            uploadAwsFilePart(uploadInfo, filePath);
        else
            uploadLocalFilePart(uploadInfo, filePath);
    }

    /**
     * 3、上传阿里文件
     *
     * @param uploadInfo
     * @param filePath
     */
    private void uploadCloudFilePart(final TaskResultBean.DataBean uploadInfo, String filePath) {
        // The request is built inside try, so a failure while reading the part file's type or its
        // credentials reports an error and stops the service.
        MultipartBody.Part parts = null;
        RequestBody parAccessid = null, parSignature = null, parCallback = null, parKey = null, parPolicy = null, parStatus = null;
        try {
            File file = new File(filePath);

            String file_type = FileTool.getMimeTypeFromFile(file);
            RequestBody
                    requestBody = RequestBody.create(MediaType.parse(file_type), file);
            parts = MultipartBody.Part.createFormData("file", file.getName(), requestBody);


            // Every field comes from the entry at uploadSuccessPart, the part being sent. For the
            // first part that is entry 0.
            parAccessid = RequestBody.create(MediaType.parse("multipart/form-data"), upload_part_list.get(uploadSuccessPart).getAccessid());
            parSignature = RequestBody.create(MediaType.parse("multipart/form-data"), upload_part_list.get(uploadSuccessPart).getSignature());
            parCallback = RequestBody.create(MediaType.parse("multipart/form-data"), upload_part_list.get(uploadSuccessPart).getCallback());
            // The object key is the entry's directory followed by its file name.
            parKey = RequestBody.create(MediaType.parse("multipart/form-data"), upload_part_list.get(uploadSuccessPart).getDir() + upload_part_list.get(uploadSuccessPart).getFilename());
            parPolicy = RequestBody.create(MediaType.parse("multipart/form-data"), upload_part_list.get(uploadSuccessPart).getPolicy());
            // Form value asking the storage host to answer with status 200.
            parStatus = RequestBody.create(MediaType.parse("multipart/form-data"), "200");
        } catch (Exception e) {
            event.error = "上传失败";
            event.path = "";
            event.id = "";
            RxBus.getInstance().post(event);
            stop();
            return;
        }

        // Uses RetrofitUtils, while the start, local and completion calls use RetrofitManager. The
        // request posts to the host named in this part's entry.
        disposable_cloudUpload = RetrofitUtils.getInstance(HZUploadService.this)
                .getApiService(Api.class)
                .uploadCloudFile(upload_part_list.get(uploadSuccessPart).getHost(),
                        parAccessid,
                        parSignature,
                        parCallback,
                        parKey,
                        parPolicy,
                        parStatus,
                        parts)
                .compose(RxUtil.<FilesCloudBean>rxSchedulerHelper())
                .subscribe(new Consumer<FilesCloudBean>() {
                    @Override
                    public void accept(FilesCloudBean filesBean) throws Exception {
                        // A confirmed part clears the failure count.
                        tryNum = 0;

                        // Counting first makes uploadSuccessPart the one-based number of the part
                        // just sent, which is what uploaded_part records. After part 3 of 5 both
                        // read 3, and cutFile then cuts part 4.
                        uploadSuccessPart++;

                        uploaded_part.add(uploadSuccessPart);
                        // After the last part the server is asked to complete the file.
                        if (uploadSuccessPart == uploadInfo.getPart_num()) {
                            completeUpload(1);
                        } else {
                            cutFile();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An EOFException (a 200 with an empty body) is handled like a delivered
                        // part, so the count moves on and the next part or the completion call
                        // follows. Any other error empties the record of finished parts, counts a
                        // failed try, only reports through RxBus and starts nothing new.
                        if (throwable instanceof EOFException) {
                            uploadSuccessPart++;

                            uploaded_part.add(uploadSuccessPart);
                            if (uploadSuccessPart == uploadInfo.getPart_num()) {
                                completeUpload(1);
                            } else if (tryNum < 4) {
                                cutFile();
                            } else {
                                stop();
                            }

                        } else {
                            uploaded_part.clear();
                            // Only reported; no new request is made here, and the failure that
                            // brings tryNum to 4 stops the service.
                            tryNum++;
                            event.error = throwable.getMessage();
                            event.path = "";
                            event.id = "";
                            RxBus.getInstance().post(event);

                            if (tryNum > 3) {
                                stop();
                            }
                        }
                    }
                });
    }

    /**
     * 3、上传本地存储文件分片
     *
     * @param uploadInfo
     * @param filePath
     */
    private void uploadLocalFilePart(final TaskResultBean.DataBean uploadInfo, String filePath) {
        File file = new File(filePath);
        String file_type = FileTool.getMimeTypeFromFile(file);
        RequestBody
                requestBody = RequestBody.create(MediaType.parse(file_type), file);
        MultipartBody.Part parts = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

        RequestBody upload_id = RequestBody.create(MediaType.parse("multipart/form-data"), uploadInfo.getUpload_id());
        // The part number is sent one-based, as uploadSuccessPart + 1. Like upload_id, it goes
        // both as a query parameter and as a form field, so the first part sends 1 in both places.
        RequestBody part_now = RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(uploadSuccessPart + 1));


        // The host still comes from the part's list entry, so the start reply has to hold one
        // entry per part even for local storage.
        disposable_localUpload = RetrofitManager.getInstance(BaseApplication.getInstance())
                .getApiService(Api.class)
                .uploadLocalFile(upload_part_list.get(uploadSuccessPart).getHost(),
                        parts,
                        uploadInfo.getUpload_id(),
                        String.valueOf(uploadSuccessPart + 1),
                        upload_id,
                        part_now)
                .compose(RxUtil.rxSchedulerHelper())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        uploadSuccessPart++;
                        uploaded_part.add(uploadSuccessPart);
                        if (uploadSuccessPart == uploadInfo.getPart_num()) {
                            // The local success path requests completion with 0, while its EOF
                            // path and the cloud paths pass 1.
                            completeUpload(0);
                        } else {
                            cutFile();
                        }
                        // Cleared after the next step has been started, whereas the cloud handlers
                        // clear it first.
                        tryNum = 0;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Same rules as the cloud paths: an empty reply counts as a delivered
                        // part, and any other error is reported and counted.
                        if (throwable instanceof EOFException) {
                            uploadSuccessPart++;

                            uploaded_part.add(uploadSuccessPart);
                            if (uploadSuccessPart == uploadInfo.getPart_num()) {
                                completeUpload(1);
                            } else if (tryNum < 4) {
                                cutFile();
                            } else {
                                stop();
                            }

                        } else {
                            uploaded_part.clear();
                            tryNum++;
                            event.error = throwable.getMessage();
                            event.path = "";
                            event.id = "";
                            RxBus.getInstance().post(event);

                            if (tryNum > 3) {
                                stop();
                            }
                        }
                    }
                });
    }

    /**
     * 3、上传AWS文件
     *
     * @param uploadInfo
     * @param filePath
     */
    private void uploadAwsFilePart(final TaskResultBean.DataBean uploadInfo, String filePath) {
        MultipartBody.Part parts = null;
        RequestBody parKey = null, parPolicy = null, parAlgorithm = null, parDate = null,
                parSignature = null, parCredential = null, parStatus = null;
        try {
            File file = new File(filePath);

            String file_type = FileTool.getMimeTypeFromFile(file);
            RequestBody
                    requestBody = RequestBody.create(MediaType.parse(file_type), file);
            parts = MultipartBody.Part.createFormData("file", file.getName(), requestBody);


            // Same key as the aliyun path. The remaining fields are the x-amz values from this
            // part's entry.
            parKey = RequestBody.create(MediaType.parse("multipart/form-data"), upload_part_list.get(uploadSuccessPart).getDir() + upload_part_list.get(uploadSuccessPart).getFilename());
            parPolicy = RequestBody.create(MediaType.parse("multipart/form-data"), upload_part_list.get(uploadSuccessPart).getPolicy());
            parAlgorithm = RequestBody.create(MediaType.parse("multipart/form-data"), upload_part_list.get(uploadSuccessPart).getXamzalgorithm());
            parDate = RequestBody.create(MediaType.parse("multipart/form-data"), upload_part_list.get(uploadSuccessPart).getXamzdate());
            parSignature = RequestBody.create(MediaType.parse("multipart/form-data"), upload_part_list.get(uploadSuccessPart).getXamzSignature());
            parCredential = RequestBody.create(MediaType.parse("multipart/form-data"), upload_part_list.get(uploadSuccessPart).getXamzcredential());
            parStatus = RequestBody.create(MediaType.parse("multipart/form-data"), "200");
        } catch (Exception e) {
            event.error = "上传失败";
            event.path = "";
            event.id = "";
            RxBus.getInstance().post(event);
            stop();
            return;
        }

        // Shares disposable_cloudUpload with the aliyun path, so stop disposes whichever of the
        // two is current.
        disposable_cloudUpload = RetrofitUtils.getInstance(HZUploadService.this)
                .getApiService(Api.class)
                .uploadAWSFile(upload_part_list.get(uploadSuccessPart).getHost(),
                        parKey,
                        parPolicy,
                        parAlgorithm,
                        parDate,
                        parSignature,
                        parCredential,
                        parStatus,
                        parts)
                .compose(RxUtil.<FilesCloudBean>rxSchedulerHelper())
                .subscribe(new Consumer<FilesCloudBean>() {
                    @Override
                    public void accept(FilesCloudBean filesBean) throws Exception {
                        tryNum = 0;

                        uploadSuccessPart++;

                        uploaded_part.add(uploadSuccessPart);
                        if (uploadSuccessPart == uploadInfo.getPart_num()) {
                            completeUpload(1);
                        } else {
                            cutFile();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Handled exactly as in the aliyun path, including the move on to the next
                        // part after an empty reply.
                        if (throwable instanceof EOFException) {
                            uploadSuccessPart++;

                            uploaded_part.add(uploadSuccessPart);
                            if (uploadSuccessPart == uploadInfo.getPart_num()) {
                                completeUpload(1);
                            } else if (tryNum < 4) {
                                cutFile();
                            } else {
                                stop();
                            }

                        } else {
                            uploaded_part.clear();
                            tryNum++;
                            event.error = throwable.getMessage();
                            event.path = "";
                            event.id = "";
                            RxBus.getInstance().post(event);

                            if (tryNum > 3) {
                                stop();
                            }
                        }
                    }
                });
    }

    /**
     * 4、通知服务器所有分片已经上传完成(合并分片)
     */
    private void completeUpload(int type) {
        // BASEURL, the server's complete_url and the upload id are joined with no separator added,
        // so any slash has to be part of complete_url already.
        String url = BASEURL + uploadInfo.getComplete_url() + uploadInfo.getUpload_id();

        disposable_success = RetrofitManager.getInstance(getApplicationContext())
                .getApiService(Api.class)
                .completeUploadFile(url).compose(RxUtil.rxSchedulerHelper())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object localCompleteBean) throws Exception {
                        uploadInfo = null;//文件已在服务器合并完成，置空上传信息
                        Log.e("------>", localCompleteBean.toString());
                        // Only a CloudCompleteBean fills in path, url, origin_filename and id and
                        // clears error. Any other reply posts the event with whatever it last
                        // held.
                        if (localCompleteBean instanceof CloudCompleteBean) {
                            tryNum = 0;
                            CloudCompleteBean bean = (CloudCompleteBean) localCompleteBean;
                            event.path = bean.getData().getPath();
                            event.url = bean.getData().getUrl();
                            event.origin_filename = bean.getData().getOrigin_filename();
                            event.error = "";
                            event.id = bean.getData().getUpload_id();
                        }
                        // The event is posted before the next file starts; that file's steps reuse
                        // and overwrite the same object.
                        RxBus.getInstance().post(event);
                        // Then the next file of the list goes up.
                        if (++currentFilePosition < mFilePathList.size()) {
                            getPartSizeAndPartSum();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Reported only. tryNum is checked here but not raised, so this stops the
                        // service only when earlier failures have already pushed it past 3.
                        event.error = throwable.getMessage();
                        event.path = "";
                        event.id = "";
                        RxBus.getInstance().post(event);

                        if (tryNum > 3) {
                            stop();
                        }
                    }
                });


    }


}
