/*
 * Stores the application object and server paths in static fields, then points both Retrofit
 * holders at the same base URL. initApplication must run first, since getInstance returns null
 * until then and saveToke passes that instance to TokenHelper.
 */
package com.gardadex.retrofit;

import android.app.Application;

import com.gardadex.retrofit.bean.TokenBean;

public class BaseApplication extends Application {

    private static Application instance;
    public static String SERVER_PATH;
    public static String URL_PATH;

    public static synchronized Application getInstance() {
        return instance;
    }

    public static void initApplication(Application app, String server_path,String header_path) {
        instance = app;
        SERVER_PATH = server_path;
        URL_PATH = header_path;
        RetrofitManager.getInstance(getInstance()).initOkHttp().init().initRetrofit(server_path);
        // initOkHttp has to come before initRetrofit here, because initRetrofit hands the client
        // built by initOkHttp to the Retrofit builder.
        RetrofitUtils.getInstance(getInstance()).initOkHttp().initRetrofit(server_path);
    }

    public static void saveToke(TokenBean tokenBean){
        TokenHelper helper = TokenHelper.getInstance(BaseApplication.getInstance());
        helper.putTokenBean(tokenBean);
    }

}
