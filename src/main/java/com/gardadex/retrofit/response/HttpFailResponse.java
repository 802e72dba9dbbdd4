/*
 * Turns a failed request's Throwable into a message string for display. exceptionInfo unwraps to
 * the root cause, then maps HTTP status codes to a fixed message or to text that getErrorBody
 * takes from the error body, and parse failures to a fixed parse message; 404 and every other
 * exception type yield null.
 */
package com.gardadex.retrofit.response;

import android.content.Context;
import android.net.ParseException;

import com.google.gson.JsonParseException;

import io.reactivex.annotations.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

/**
 * 异常信息返回
 */


public enum HttpFailResponse {
    /**
     * Single enum constant, used as a stateless singleton.
     */
    INSTANCE;

    // 对应HTTP的状态码
    private static final int BADREQUEST = 400;
    private static final int INTERNAL_SERVER_ERROR = 500;
    private static final int FORBIDDEN = 403;
    // 解析数据失败
    private static final int PARSE_ERROR = 1001;
    private static final int NOT_FOUND = 404;
    // 身份验证失败
    private static final int UNAUTHORIZED = 401;

    private final String parseMsg = "parse Error";

    HttpFailResponse() {
    }


    /**
     * http Fail 提示语
     *
     * @param error
     * @param mContext
     */
    public String exceptionInfo(Throwable error, Context mContext) {
        // Unwraps to the root cause, so an HttpException wrapped by another exception is still
        // matched. A parse exception is kept as it is, not replaced by its own cause.
        while (error.getCause() != null && !(error instanceof JsonParseException)) {
            error = error.getCause();
        }
        String errorStr = null;

        if (error instanceof HttpException) {
            HttpException httpException = (HttpException) error;
            // Read before the switch for every HTTP code, even those that ignore it; an OkHttp
            // error body can be read only once.
            String errorBody = getErrorBody(httpException, mContext);
            switch (httpException.code()) {
                case UNAUTHORIZED:
                    errorStr = displayMessage(UNAUTHORIZED, "身份认证失败，请重新登录");
                    break;
                case FORBIDDEN:
                case BADREQUEST:
                case INTERNAL_SERVER_ERROR:
                    // These codes show the server's own text, e.g. a 400 with body
                    // {"error_msg":"x"} shows "x"; null if nothing could be read.
                    errorStr = displayMessage(httpException.code(),errorBody);
                    break;
                case NOT_FOUND:
                    break;
                default:
                    errorStr = displayMessage(httpException.code(), "网络错误");  //均视为网络错误

                    break;
            }
        } else if (
                error instanceof JsonParseException
                        || error instanceof JSONException
                        || error instanceof ParseException) {
            errorStr = displayMessage(PARSE_ERROR, parseMsg); //均视为解析错误
        }
        // Exceptions of any other type give null.
        return errorStr;
    }


    @Nullable
    private String getErrorBody(HttpException httpException, Context mContext) {
        String errorStr = null;
        try {
            // A body wrapped in braces is parsed as JSON, preferring error_msg over error_code;
            // any other text is returned as is. Malformed JSON or a read failure returns null.
            String errData = httpException.response().errorBody().string();
            JSONObject jsonObject=null;
            if(errData.startsWith("{")&&errData.endsWith("}")){
                jsonObject = new JSONObject(errData);
            }else {
                errorStr=errData;
            }
            if (jsonObject != null) {
                if (jsonObject.has("error_msg")) {
                    errorStr = jsonObject.getString("error_msg");
                } else if (jsonObject.has("error_code")) {
                    errorStr = jsonObject.getString("error_code");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return errorStr;
    }


    /**
     * 请求异常或错误的信息提示
     */
    private String displayMessage(int code, String msg) {
        // The code is ignored; the message is returned unchanged.
        return msg;
    }

}
