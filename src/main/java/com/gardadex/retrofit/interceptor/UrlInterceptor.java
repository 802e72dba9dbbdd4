/*
 * Signs outgoing OkHttp requests. intercept picks the parameters to sign from either the URL query
 * or the body, based on the method and content type. requestBuild then joins the method, a key
 * made of the stored headers and the current time, the host and path, and those sorted parameters.
 * It digests the result with StringUtils.md5, Base64-encodes it, and adds it with the timestamp
 * and token as headers on a copy of the request, which goes down the chain.
 */
package com.gardadex.retrofit.interceptor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.gardadex.retrofit.TokenHelper;
import com.gardadex.retrofit.utils.ASCIISortUtil;
import com.gardadex.retrofit.utils.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * 拦截器
 */
public class UrlInterceptor implements Interceptor {

    public TokenHelper tokenHelper;

    public String hostInit = "";

    public Context context;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        String sortedParams;
        // Multipart POST bodies are not parsed, so their signature covers only the URL query;
        // other POST bodies and all PUT bodies are signed by their content.
        if (request.method().equals("POST")){
            RequestBody body = request.body();
            if(body!=null && body.contentType()!=null){
                String contentTypeStr = body.contentType().type();
                if(contentTypeStr.contains("multipart")){
                    sortedParams = getASCIISortString(url);
                }else{
                    sortedParams = postASCIISortString(request);
                }
            }else{
                sortedParams = postASCIISortString(request);
            }
        }else if(request.method().equals("PUT")){
            sortedParams = postASCIISortString(request);
        }else if(request.method().equals("DELETE")){
            sortedParams = getASCIISortString(url);
        }else{
            sortedParams = getASCIISortString(url);
        }
        Request r = requestBuild(request, sortedParams,context).build();

        return chain.proceed(r);
    }

    private static Request.Builder requestBuild(Request request, String sortedParams,Context context){
        Request.Builder builder = request.newBuilder();
        TokenHelper tokenHelper=TokenHelper.getInstance(context);
        String timestamp=String.valueOf(System.currentTimeMillis());//时间戳
        // The same timestamp goes into the signed string and the X-Hztimestmps header, so the two
        // match for a request.
        String sk=tokenHelper.getHeaders()+"/"+timestamp;

        StringBuilder urlBuilder=new StringBuilder();
        String u=request.url().toString();//完整地址
        String hostName;
        // Cuts the scheme and "://", e.g. 5 + 3 = 8 characters for https. With no sorted
        // parameters the rest of the URL is kept whole, any query included; otherwise the query is
        // cut, since the sorted parameters take its place.
        if(TextUtils.isEmpty(sortedParams)){
            //不带参数的
            hostName=u.substring(request.url().scheme().length()+3,  u.length());
        }else if(u.indexOf("?")==-1){
            //地址中没有查询串
            hostName=u.substring(request.url().scheme().length()+3,  u.length());
        }else{
            //截去查询串
            hostName=u.substring(request.url().scheme().length()+3,  u.indexOf("?"));
        }
        String params = TextUtils.isEmpty(sortedParams)?"?":"?"+sortedParams;
        // The signed string has the shape GET/<headers>/<timestamp>/host/path?<sorted>, with "?"
        // alone when there are no parameters.
        String md5_str = StringUtils.md5(urlBuilder.append(request.method())
                .append("/")
                .append(TextUtils.isEmpty(sk)?"":sk+"/")
                .append(hostName)
                .append(params).toString());
        // The digest string's bytes are Base64-encoded without line breaks so the value fits in
        // one header.
        String signingKey = Base64.encodeToString(md5_str.getBytes(), Base64.NO_WRAP);

        if (!TextUtils.isEmpty(sk)){
            builder.addHeader("X-Hztimestmps",timestamp);
            builder.addHeader("X-ISAPP","1");
            builder.addHeader("X-ISAPI","1");
            builder.addHeader("X-Signingkey",TextUtils.isEmpty(signingKey)?"":signingKey);
            builder.addHeader("Authorization",TextUtils.isEmpty(tokenHelper.getTokenBean().getToken())?"":tokenHelper.getTokenBean().getToken());
        }
        return builder;
    }

    /**
     * get方式请求签名
     */
    private static String getASCIISortString(HttpUrl url) {
        // Query parameters go into a HashMap, so a repeated name keeps only its last value;
        // ordering is left to ASCIISortUtil.
        int urlQuerySize=url.querySize();
        Map<String,Object> map=new HashMap<>();
        for(int i=0;i<urlQuerySize;i++){
            map.put(url.queryParameterName(i),url.queryParameterValue(i));
        }
        return ASCIISortUtil.formatQueryParaMap(map, false);
    }

    /**
     * post方式请求签名
     */
    private static String postASCIISortString(Request request) {
        Map<String,Object> map=new HashMap<>();
        //表单提交的方式
        if (request.body() instanceof FormBody) {
            FormBody body = (FormBody) request.body();
            for (int i = 0; i < body.size(); i++) {
                map.put(body.name(i),body.value(i));
            }
        }else{
            Buffer buffer = new Buffer();
            try {
                request.body().writeTo(buffer);
                String oldParams = buffer.readUtf8();
                Gson gson = new GsonBuilder().create();
                // Any other body is read as UTF-8 and parsed by Gson into a map, where JSON
                // numbers arrive as Double. On a read or parse failure the map stays empty.
                map = gson.fromJson(oldParams, HashMap.class);
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
            }
        }

        // An empty body, or one that is not a JSON object (plain text, an array), signs as "", which
        // gives just "?" in the signed string.
        return map!= null && !map.isEmpty() ?ASCIISortUtil.formatQueryParaMap(map, false):"";
    }
}
