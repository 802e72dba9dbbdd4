/*
 * Holds what Gson reads from the upload-info reply: data describes the whole upload, and list
 * gives one ListBean per part, in reply order. All values come from the JSON keys of the same
 * names. The only fields with setters are file_size and filePath, so those two can be filled in
 * after parsing.
 */
package com.gardadex.upload.bean;

import java.util.List;

/**
 * The back end's reply to the upload-info request: the upload as a whole, and one entry per part.
 */
public class TaskResultBean {
    /**
     * Stays null when the reply has no "data" key, because Gson leaves fields that are absent at
     * their defaults.
     */
    private DataBean data;
    /**
     * Also null when the reply has no "list" key; callers must check before iterating.
     */
    private List<ListBean> list;

    public DataBean getData() {
        return data;
    }

    public List<ListBean> getList() {
        return list;
    }

    public static class DataBean {
        /**
         * part_num and part_size are primitive ints, so a missing key reads as 0. Under
         * AppOperator's Gson, "" or text also reads as 0.
         */
        private int part_num;
        private int part_size;
        private String cloud_type;
        private String upload_id;
        private String complete_url;
        /**
         * A Long rather than a long, so it stays null until setFile_size is called or the reply
         * carries the key. It has no getter.
         */
        private Long file_size;
        /**
         * Named in camelCase, unlike its neighbours; it is matched only by a "filePath" key and
         * otherwise stays null until setFilePath is called.
         */
        private String filePath;

        public int getPart_num() {
            return part_num;
        }

        public int getPart_size() {
            return part_size;
        }

        public String getCloud_type() {
            return cloud_type;
        }

        public String getUpload_id() {
            return upload_id;
        }

        public String getComplete_url() {
            return complete_url;
        }

        public void setFile_size(Long file_size) {
            this.file_size = file_size;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }

    /**
     * Where one part goes, and the fields the storage wants signed with it.
     */
    public static class ListBean {
        /**
         * An int, so a missing key gives 0.
         */
        private int size;
        private String host;
        private String dir;
        private String filename;
        /**
         * policy through callback are kept exactly as the reply gives them; nothing here reads or
         * checks them.
         */
        private String policy;
        private String accessid;
        private String signature;
        private String callback;
        /**
         * xamzalgorithm through xamzcredential are used as they stand; Gson fills each one only
         * from a JSON key spelled exactly the same.
         */
        private String xamzalgorithm;
        private String xamzdate;
        private String xamzSignature;
        private String xamzcredential;

        public int getSize() {
            return size;
        }

        public String getHost() {
            return host;
        }

        public String getDir() {
            return dir;
        }

        public String getFilename() {
            return filename;
        }

        public String getPolicy() {
            return policy;
        }

        public String getAccessid() {
            return accessid;
        }

        public String getSignature() {
            return signature;
        }

        public String getCallback() {
            return callback;
        }

        public String getXamzalgorithm() {
            return xamzalgorithm;
        }

        public String getXamzdate() {
            return xamzdate;
        }

        public String getXamzSignature() {
            return xamzSignature;
        }

        public String getXamzcredential() {
            return xamzcredential;
        }
    }
}
