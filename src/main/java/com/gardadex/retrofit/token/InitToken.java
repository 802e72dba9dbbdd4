/*
 * Fetches a token from the server when no complete token is stored. Constructing it starts the
 * work: getToken checks the stored TokenBean and, if its token or sk is empty, runs a blocking GET
 * to path + "api/init" on an RxJava io thread, then stores the parsed bean through TokenHelper.
 * Failures retry by calling getToken again, up to three times.
 */
package com.gardadex.retrofit.token;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gardadex.retrofit.BaseApplication;
import com.gardadex.retrofit.TokenHelper;
import com.gardadex.retrofit.bean.TokenBean;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * token获取类
 */


public class InitToken {

    /**
     * Count of retries made after exceptions, shared across the recursive getToken calls.
     */
    private int num=0;

    private String path;

    CompositeDisposable mDisposable;

    public InitToken(String path) {
         this.path = path;
         mDisposable=new CompositeDisposable();
        getToken();
    }


    private void getToken() {
        TokenBean tokenBean = TokenHelper.getInstance(BaseApplication.getInstance()).getTokenBean();

        // A stored bean with both token and sk present skips the request entirely, including on
        // retries.
        if (tokenBean==null||TextUtils.isEmpty(tokenBean.getToken())||TextUtils.isEmpty(tokenBean.getSk())){

            mDisposable.add(Flowable.just("")
                    .observeOn(Schedulers.io())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) {
                            // An empty path makes the subscription do nothing.
                            if (!TextUtils.isEmpty(path)) {
                                try {
                                    OkHttpClient client = new OkHttpClient();
                                    Request request = new Request.Builder().url(path + "api/init")
                                            .addHeader("X-ISAPP", "1")
                                            .addHeader("X-ISAPI", "1")
                                            .addHeader("Connection", "close")
                                            .build();
                                    // The call blocks the io thread; the response body is parsed
                                    // whatever the HTTP status.
                                    Response response = client.newCall(request).execute();

                                    Gson gson = new GsonBuilder().create();
                                    TokenBean bean = gson.fromJson(response.body().string(), TokenBean.class);
                                    // A reply without a token ends here without a retry; only
                                    // exceptions retry.
                                    if (bean == null || TextUtils.isEmpty(bean.getToken())) {
                                        return;
                                    }
                                    TokenHelper tokenHelper = TokenHelper.getInstance(BaseApplication.getInstance());
                                    tokenHelper.putTokenBean(bean);

                                } catch (Exception e) {
                                    // With num starting at 0, up to three retries follow the first
                                    // attempt, four requests in all; each retry schedules a new
                                    // subscription into mDisposable.
                                    if (num < 3) {
                                        num++;
                                        getToken();
                                    } else {
                                        e.printStackTrace();
                                    }
                                }

                                if (mDisposable.isDisposed()) {
                                    mDisposable.clear();
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            if (mDisposable.isDisposed()) {
                                mDisposable.clear();
                            }
                        }
                    })
            );

        }

    }
}
