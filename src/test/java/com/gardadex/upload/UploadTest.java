/*
 * Drives HZUpload end to end under Robolectric against one in-process back end shared by all
 * tests. Each test gets an EnginePage that has already signed in and run init. It writes random
 * files, has the module request the upload service and starts it, then waits for the page's
 * callbacks. It compares the merged files in back-end storage with the originals. Cases cover the
 * back end's own part endpoint, the two form-post storages, a second call without stop, stop
 * itself, starts with nothing to do, and repeated refused calls.
 */
package com.gardadex.upload;

import static com.gardadex.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gardadex.TestSupport;
import com.gardadex.backend.UploadBackend;
import com.gardadex.retrofit.utils.RxBus;
import com.gardadex.upload.bean.UploadEvent;
import com.uzmap.pkg.uzapp.UZApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = UZApplication.class)
public class UploadTest {
    /**
     * Sizes below are multiples of this plus a remainder; the back end plans ceil(total /
     * part_size) parts, so 2 * PART + 1000 = 410600 bytes gives three parts, the last of 1000
     * bytes.
     */
    private static final int PART = 204800;
    // The service keeps the first server path it is given, so one back end serves every test.
    private static UploadBackend backend;
    /**
     * Temp folder for every test's files; a name written again is overwritten.
     */
    private static File files;

    private EnginePage page;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new UploadBackend(Files.createTempDirectory("storage").toFile());
        files = Files.createTempDirectory("files").toFile();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.close();
    }

    @Before
    public void initWithSignedInToken() throws Exception {
        TestSupport.newProcess();
        page = new EnginePage();
        page.signInAndInit(backend.url());
        // init answers once through success; clearing it leaves successes holding only upload and
        // stop results, index 0 being the first file.
        assertEquals(1, page.successes.size());
        page.successes.clear();
    }

    private static File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes repeatable for a given size.
        new Random(size).nextBytes(bytes);
        File file = new File(files, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private HZUploadService upload(String cloud, File... upload) throws Exception {
        backend.cloudType = cloud;
        JSONArray paths = new JSONArray();
        for (File file : upload) {
            paths.put(file.getPath());
        }
        page.module.jsmethod_upload(page.call(new JSONObject().put("file_paths", paths)
                .put("uploadType", "headimg").toString()));
        // The service is returned so a test can check whether it stopped itself.
        return page.startRequestedService();
    }

    private void assertMerged(File... originals) throws Exception {
        // Errors count too, so a failing file ends the wait instead of leaving it to time out.
        idleUntil(() -> page.successes.size() + page.errors.size() >= originals.length);
        assertEquals(0, page.errors.size());
        for (int i = 0; i < originals.length; i++) {
            JSONObject result = page.successes.get(i);
            assertEquals(originals[i].getName(), result.getString("origin_filename"));
            assertTrue(result.getString("url").endsWith(result.getString("path")));
            assertTrue(result.getString("path").startsWith(result.getString("upload_id")));
            // Reads the merged file from the back end's storage, checking the joined parts byte
            // for byte and not just the reply.
            assertArrayEquals(Files.readAllBytes(originals[i].toPath()),
                    Files.readAllBytes(new File(backend.storage, result.getString("path")).toPath()));
        }
    }

    @Test
    public void ownStorageUploadsEveryFileOfTheCallInSignedParts() throws Exception {
        // Three parts for big and one for small, so one call covers a multi-part and a single-part
        // file.
        File big = file("big.jpg", 2 * PART + 1000);
        File small = file("small.pdf", 1000);
        upload("local", big, small);
        assertMerged(big, small);

        // A second call, with no stop between, gets each of its events once.
        upload("local", small);
        // successes already holds the first call's two answers; a third means the small file
        // finished again.
        idleUntil(() -> page.successes.size() >= 3);
        // The pause and idle give a duplicate event time to arrive, so a fourth success would show
        // an earlier listener still answering.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, page.successes.size());
    }

    @Test
    public void aStartWithoutAnIntentOrPathsStartsNothing() {
        HZUploadService service = Robolectric.setupService(HZUploadService.class);
        service.onStartCommand(null, 0, 1); // a restart of the sticky service
        service.onStartCommand(new Intent(), 0, 2);
        // Idling runs anything posted to the main looper before checking that no error reached the
        // page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, page.errors.size());
    }

    @Test
    public void aliyunStorageTakesEachPartAsAFormPost() throws Exception {
        // Three parts, each posted to /oss with its own policy and HMAC-SHA1 signature; the last
        // holds 5 bytes.
        File file = file("oss.bin", 2 * PART + 5);
        upload("aliyun", file);
        assertMerged(file);
    }

    @Test
    public void awsStorageTakesEachPartAsAFormPost() throws Exception {
        // Five parts posted to /s3, the last holding 7 bytes.
        File file = file("s3.bin", 4 * PART + 7);
        upload("aws", file);
        assertMerged(file);
    }

    @Test
    public void stopEndsTheCallbacksAndTheService() throws Exception {
        File file = file("one.txt", 10);
        upload("local", file);
        assertMerged(file);

        page.module.jsmethod_stop(page.call("{}"));
        // Two successes: the file's and stop's own.
        assertEquals(2, page.successes.size());
        assertEquals(HZUploadService.class.getName(),
                shadowOf(page.app).getNextStoppedService().getComponent().getClassName());
        // An event posted on the bus after stop must not reach the page, so successes stays at
        // two.
        UploadEvent late = new UploadEvent();
        late.path = "late";
        RxBus.getInstance().post(late);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, page.successes.size());
    }

    @Test
    public void refusedCallsReachTheErrorCallbackAndTheFourthStopsTheService() throws Exception {
        // The file is never written, so every call is refused and answers through the error
        // callback.
        File missing = new File(files, "missing.jpg");
        HZUploadService service = null;
        for (int call = 1; call <= 4; call++) {
            // Before calls two to four the service must still be running; only the fourth refusal
            // may stop it.
            assertFalse(service != null && shadowOf(service).isStoppedBySelf());
            // Copied into a final local so the lambda can compare against the count before this
            // call.
            final int before = page.errors.size();
            service = upload("local", missing);
            idleUntil(() -> page.errors.size() > before);
        }
        // The message is read from ret under error, since EnginePage keeps only ret.
        assertEquals("上传失败", page.errors.get(0).getString("error"));
        // The service stopped itself, and the application recorded the stop.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(HZUploadService.class.getName(),
                shadowOf(page.app).getNextStoppedService().getComponent().getClassName());
    }
}
