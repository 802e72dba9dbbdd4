/*
 * Runs one upload by hand and prints what happens instead of asserting. It starts the back end
 * with storage under target/example-storage and picks the storage from -Dcloud. It then signs in,
 * runs init and uploads the comma-separated -Dfiles in one call. It waits for one answer per file,
 * stops the module and compares each merged file with its source byte for byte.
 */
package com.gardadex.upload;

import static com.gardadex.TestSupport.idleUntil;

import com.gardadex.backend.UploadBackend;
import com.uzmap.pkg.uzapp.UZApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Uploads the files of -Dfiles to the back-end stand-in, with -Dcloud (local, aliyun or aws) as
 * its storage, the way the engine's page does: init, upload, stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UZApplication.class)
public class UploadExample {

    @Test
    public void run() throws Exception {
        UploadBackend backend = new UploadBackend(new File("target/example-storage").getAbsoluteFile());
        backend.cloudType = System.getProperty("cloud", "local");
        // With -Dfiles unset, split yields one empty string, so one answer is still awaited for
        // it.
        String[] files = System.getProperty("files", "").split(",");

        EnginePage page = new EnginePage();
        page.signInAndInit(backend.url());
        // Removing init's result leaves successes lined up with files by index for the loop at the
        // end.
        System.out.println("init -> " + page.successes.remove(0));

        page.module.jsmethod_upload(page.call(new JSONObject().put("file_paths", new JSONArray(Arrays.asList(files)))
                .put("uploadType", System.getProperty("uploadType", "headimg")).toString()));
        page.startRequestedService();
        try {
            idleUntil(() -> page.successes.size() + page.errors.size() >= files.length);
        } catch (AssertionError timedOut) {
            System.out.println("not every file answered in time");
        }
        for (JSONObject success : page.successes) {
            System.out.println("upload success -> " + success);
        }
        for (JSONObject error : page.errors) {
            System.out.println("upload error -> " + error);
        }

        page.module.jsmethod_stop(page.call("{}"));
        // stop's success is appended last, which is why the merge loop stops at size - 1.
        System.out.println("stop -> " + page.successes.get(page.successes.size() - 1));

        System.out.println("merged files under " + backend.storage + ":");
        // The i-th success is paired with files[i], so this expects every file to have succeeded
        // in the order given.
        for (int i = 0; i < page.successes.size() - 1; i++) {
            File merged = new File(backend.storage, page.successes.get(i).getString("path"));
            boolean same = Arrays.equals(Files.readAllBytes(merged.toPath()), Files.readAllBytes(new File(files[i]).toPath()));
            System.out.println("  " + merged + " (" + merged.length() + " bytes, same as " + files[i] + ": " + same + ")");
        }
        backend.close();
    }
}
