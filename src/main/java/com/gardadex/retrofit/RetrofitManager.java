/*
 * Keeps one Retrofit per process whose OkHttp client passes every request through UrlInterceptor.
 * Setup is a chain that must run in this order: initOkHttp makes the interceptor and hands it the
 * kept context, init builds the client around that interceptor, and initRetrofit builds Retrofit
 * with that client, AppOperator's lenient Gson and RxJava2 call adapters. getApiService works only
 * after the whole chain has run.
 */
package com.gardadex.retrofit;

import android.content.Context;

import com.gardadex.retrofit.interceptor.UrlInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Process-wide holder of the Retrofit instance for the back end: like RetrofitUtils, but every call
 * is signed by UrlInterceptor.
 */
public class RetrofitManager {

    private Retrofit retrofit;
    /**
     * The single instance. TestSupport sets it back to null by reflection so that each test starts
     * as a new process.
     */
    private static RetrofitManager retrofitManager;
    private OkHttpClient okHttpClient;
    private UrlInterceptor urlInterceptor;
    public Context context;

    private RetrofitManager(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept, and contexts passed later are ignored.
     */
    public static RetrofitManager getInstance(Context context) {
        // The outer check skips the lock once the instance exists; the inner check stops two first
        // callers that race past the outer check from building two instances.
        if (retrofitManager == null) {
            synchronized (RetrofitManager.class) {
                if (retrofitManager == null) {
                    retrofitManager = new RetrofitManager(context);
                }
            }
        }

        return retrofitManager;
    }

    /**
     * retrofit is null until initRetrofit has run, so calling this earlier throws
     * NullPointerException.
     */
    public <T> T getApiService(Class<T> mClass) {
        return retrofit.create(mClass);
    }

    /**
     * Call initOkHttp and init first, because the client is taken as it is at build time.
     */
    public void initRetrofit(String server_path) {
        // server_path must end in "/", because Retrofit's builder rejects a base URL that does
        // not.
        retrofit = new Retrofit.Builder()
                .baseUrl(server_path)
                .addConverterFactory(GsonConverterFactory.create(AppOperator.getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build();
    }

    /**
     * Makes the signing interceptor.
     */
    public RetrofitManager initOkHttp() {
        urlInterceptor = new UrlInterceptor();
        // Passes on the context kept from the first getInstance call.
        urlInterceptor.context = context;
        return this;
    }

    /**
     * Builds the client around the signing interceptor.
     */
    public RetrofitManager init() {
        // One 30-second limit covers connecting, writing and reading. retryOnConnectionFailure
        // lets OkHttp try a request again when the connection fails.
        okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(urlInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        return this;
    }
}
