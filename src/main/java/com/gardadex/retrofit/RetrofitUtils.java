/*
 * Lazily created singleton holding an OkHttp client with 30-second connect, write and read
 * timeouts that retries on connection failure. It also holds a Retrofit instance that uses
 * AppOperator's Gson and RxJava2 call adapters. Callers must call initOkHttp, then initRetrofit,
 * before getApiService; otherwise retrofit is still null.
 */
package com.gardadex.retrofit;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtils {

    private Retrofit retrofit;
    private static RetrofitUtils retrofitUtils;
    private OkHttpClient okHttpClient;
    public Context context;

    private RetrofitUtils(Context context) {
        this.context = context;
    }

    /**
     * Double-checked creation: only the context from the first call is kept, and contexts passed
     * later are ignored.
     */
    public static RetrofitUtils getInstance(Context context) {
        if (retrofitUtils == null) {
            synchronized (RetrofitUtils.class) {
                if (retrofitUtils == null) {
                    retrofitUtils = new RetrofitUtils(context);
                }
            }
        }

        return retrofitUtils;
    }

    public <T>T getApiService(Class<T> mClass) {
        return retrofit.create(mClass);
    }

    /**
     * Retrofit's builder rejects a base URL whose path does not end in "/", so server_path must
     * end that way.
     */
    public void initRetrofit(String server_path) {
        retrofit = new Retrofit.Builder()
                .baseUrl(server_path)
                .addConverterFactory(GsonConverterFactory.create(AppOperator.getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build();
    }

    public RetrofitUtils initOkHttp() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        okHttpClient = builder.connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        return this;
    }
}
