/*
 * Plain public fields with no defaults. Any field the sender does not set stays null, so a
 * listener can only tell set from unset by checking for null.
 */
package com.gardadex.upload.bean;

/**
 * What HZUploadService posts on RxBus for each finished or failed upload.
 */
public class UploadEvent {
    public String error;
    public String path;
    public String id;
    public String url;
    public String origin_filename;
}
