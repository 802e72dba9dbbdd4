/*
 * Every field is a String, sizes included, so Gson writes them all as JSON strings. By Gson's
 * default, fields left null are omitted from the body.
 */
package com.gardadex.upload.bean;

/**
 * The JSON body of the upload-info request.
 */
public class UploadInfoBean {
    public String file_type;
    public String upload_type;
    public String total_size;
    public String filename;
    public String part_size;
    public String upload_setting;
}
