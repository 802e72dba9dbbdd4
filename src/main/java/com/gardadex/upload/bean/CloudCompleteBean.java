/*
 * Gson fills the private fields by reflection under their own names, so origin_filename and
 * upload_id match JSON keys spelled exactly that way; no code here sets them.
 */
package com.gardadex.upload.bean;

/**
 * The back end's reply once it has merged the parts.
 */
public class CloudCompleteBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String path;
        private String url;
        private String origin_filename;
        private String upload_id;

        public String getPath() {
            return path;
        }

        public String getUrl() {
            return url;
        }

        public String getOrigin_filename() {
            return origin_filename;
        }

        public String getUpload_id() {
            return upload_id;
        }
    }
}
