/*
 * Helpers for handling a file before it is uploaded: where its cut parts are written, its size and
 * the MIME type to send with it.
 */
package com.gardadex.retrofit.utils;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileTool {

    /**
     * The folder that cut parts are written to; created if missing.
     */
    public static File getAppTempFileDefaultDir(Context context) {
        // The folder sits under the app's cache dir, which Android may clear when storage runs
        // low.
        File dir = new File(context.getCacheDir(), "upload_parts");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static long getFileSize(File file) {
        // File.length gives 0 for a file that does not exist; it does not throw.
        return file.length();
    }

    /**
     * From the name's extension; "application/octet-stream" when the type is unknown.
     */
    public static String getMimeTypeFromFile(File file) {
        String name = file.getName();
        // lastIndexOf takes only the last extension, so "a.tar.gz" looks up "gz". A name ending in
        // "." looks up "", and a name without a dot skips the lookup.
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }
}
