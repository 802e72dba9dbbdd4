/*
 * Resets state that would otherwise carry from one test to the next in the same JVM, and lets a
 * test wait for work that finishes on the main thread.
 */
package com.gardadex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardadex.retrofit.RetrofitManager;
import com.gardadex.retrofit.RetrofitUtils;
import com.gardadex.retrofit.TokenHelper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Each test stands for a new process: the library's process-wide holders start empty.
 */
public class TestSupport {

    public static void newProcess() throws Exception {
        // Each named static field is set back to null so the next getInstance builds a new holder.
        // A renamed field makes getDeclaredField throw NoSuchFieldException, which fails the test
        // during setup.
        clear(TokenHelper.class, "tokenHelper");
        clear(RetrofitManager.class, "retrofitManager");
        clear(RetrofitUtils.class, "retrofitUtils");
    }

    private static void clear(Class<?> holder, String name) throws Exception {
        Field field = holder.getDeclaredField(name);
        // setAccessible allows writing the private field; null is passed as the target because the
        // field is static.
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper until done says so, for at most thirty seconds.
     */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // The deadline is fixed once, before the first check.
        long end = System.currentTimeMillis() + 30000;
        // done is checked before any idling, so a condition that is already true returns at once.
        // The timeout is checked only after a false result.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks queued on Robolectric's main looper, such as results sent with
            // observeOn(mainThread), which otherwise do not run.
            shadowOf(Looper.getMainLooper()).idle();
            // The pause lets work on other threads, such as the io scheduler, progress between
            // checks.
            Thread.sleep(10);
        }
    }
}
