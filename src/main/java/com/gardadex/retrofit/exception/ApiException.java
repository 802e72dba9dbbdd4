package com.gardadex.retrofit.exception;

import java.util.List;

/**
 * 自定义异常处理
 */

public class ApiException extends Exception {

    /*请求响应状态  true 或者 false*/
    public  boolean status;
    /*请求响应错误码*/
    public  String error_code;
    /*请求响应错误信息*/
    public  String error_msg;
    /*请求响应信息对象*/
    public List<?> data;
    /*请求响应信息数组*/
    public List<?> list;

    public ApiException(String msg) {
        super(msg);
    }
}
