/*
 * Exercises the app's AsyncTask and its thumbnail job under Robolectric, along with the error
 * texts and toast that ErrorDisplay builds. Tasks do their work on other threads and deliver
 * results through the main looper. Each test therefore polls with idleUntil, which drains the main
 * looper until a condition set by the callbacks holds. The executor test queues tasks behind one
 * that is held on a latch, then reads back from a shared log the order in which they ran.
 */
package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.loader.LoadCallback;
import com.norvenia.photolab.loader.MediaThumbnailTask;
import com.norvenia.photolab.utils.AsyncTask;
import com.norvenia.photolab.utils.BitmapMemoryCache;
import com.norvenia.photolab.utils.BitmapUtils;
import com.norvenia.photolab.utils.ErrorDisplay;
import com.norvenia.photolab.utils.ExternalStorageAbsent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The AsyncTask machinery, ErrorDisplay and the small rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SharedMachineryTest {

    /** Idles the main looper until done is true, for at most 10 s. */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Each pass runs whatever is queued on the main looper, then sleeps 5 ms so worker threads
        // can progress; the test fails once 10000 ms have passed since the call.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    @Test
    public void thumbnailTaskRunsToItsResultOnTheMainLooper() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BitmapMemoryCache<Uri> cache = BitmapMemoryCache.getInstance(context);
        // getInstance hands out a shared cache, so an entry left by another test could let
        // cache.get(uri) pass even though this task stored nothing.
        cache.evictAll();
        ImageView view = new ImageView(context);
        // A bundled sample as the photo chooser lists it: decoded from R.drawable.sample1.
        Uri uri = Uri.parse("http://samples.example/1.jpg");
        // These are synchronized and held in a one-slot array because the callback writes them
        // while the polling loop reads them, and an anonymous class cannot assign a local.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final Thread[] deliveredOn = new Thread[1];
        MediaThumbnailTask<Uri> task = new MediaThumbnailTask<Uri>(context, cache, view, uri, null, null);
        task.setListener(new LoadCallback() {
            public void onLoaded(Object key) {
                events.add("loaded " + key);
                deliveredOn[0] = Thread.currentThread();
            }

            public void onFailed(Object key) {
                events.add("failed " + key);
            }

            public void onCancelled(Object key) {
                events.add("cancelled " + key);
            }
        });
        task.execute();
        // Waiting for any callback means a failure or cancel also ends the wait, and the list
        // check below then fails instead of the test timing out.
        idleUntil(() -> !events.isEmpty());

        assertEquals(Arrays.asList("loaded " + uri), events);
        // onLoaded must run on the main looper thread, where the listener may touch views.
        assertEquals(Looper.getMainLooper().getThread(), deliveredOn[0]);
        Bitmap bitmap = cache.get(uri);
        assertNotNull(bitmap);
        // 320x240 scaled toward the thumbnail side, never above the source size.
        int side = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_side_size);
        assertTrue(bitmap.getWidth() >= side && bitmap.getWidth() <= 320);
        // A TransitionDrawable shows the task put its result into the view as a transition rather
        // than as a plain bitmap.
        assertTrue(view.getDrawable() instanceof TransitionDrawable);
        // A finished task cannot run again.
        try {
            task.execute();
            fail("second execute");
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * This task blocks in the background on its latch, then logs "run name"; the main-thread
     * callbacks log "done" or "cancelled". The boolean goes to AsyncTask's constructor and sorts
     * the task as background for the executor.
     */
    static class Recorded extends AsyncTask<Void, Void, String> {
        final String name;
        final List<String> log;
        final CountDownLatch hold;

        Recorded(String name, boolean background, List<String> log, CountDownLatch hold) {
            super(background);
            this.name = name;
            this.log = log;
            this.hold = hold;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The wait is capped at 10 s so an uncounted latch cannot hang the test; on
                // timeout the task still logs its run.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // await clears the interrupt flag, so it is set again and stays visible after this
                // method returns.
                Thread.currentThread().interrupt();
            }
            log.add("run " + name);
            return name;
        }

        @Override
        protected void onPostExecute(String result) {
            log.add("done " + result);
        }

        @Override
        protected void onCancelled() {
            log.add("cancelled " + name);
        }
    }

    @Test
    public void serialExecutorRunsRegularTasksBeforeBackgroundOnesAndSkipsCancelled() throws Exception {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        // hold keeps "first" running, so the other three are all queued before the executor picks
        // its next task; free has a count of zero and never blocks.
        CountDownLatch hold = new CountDownLatch(1);
        CountDownLatch free = new CountDownLatch(0);
        new Recorded("first", false, log, hold).execute();
        new Recorded("background", true, log, free).execute();
        new Recorded("regular", false, log, free).execute();
        Recorded dropped = new Recorded("dropped", false, log, free);
        dropped.execute();
        // The task is cancelled while still queued behind "first", so its doInBackground must
        // never run and only onCancelled is expected.
        dropped.cancel(false);
        hold.countDown();
        // "done background" is the last result expected; the extra idle then delivers any callback
        // still posted.
        idleUntil(() -> log.contains("done background"));
        ShadowLooper.idleMainLooper();

        List<String> runs = new ArrayList<String>();
        // Only run entries are compared, because when done and cancelled entries land depends on
        // looper idling. The expected order is first, then regular although it was queued after
        // background, then background; dropped never runs.
        for (String entry : log) {
            if (entry.startsWith("run ")) {
                runs.add(entry);
            }
        }
        assertEquals(Arrays.asList("run first", "run regular", "run background"), runs);
        assertTrue(log.contains("cancelled dropped"));
        assertFalse(log.contains("done dropped"));
    }

    @Test
    public void errorToastShowsTheMessageForAnIOException() {
        Context context = RuntimeEnvironment.getApplication();
        // The exception text fills the error_io format string; the toast's message view must carry
        // a drawable at compound index 0 and be shown long.
        ErrorDisplay.showErrorToast(context, "test", new IOException("disk full"));

        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast);
        TextView message = toast.getView().findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.error_io, "disk full"), message.getText().toString());
        assertNotNull(message.getCompoundDrawables()[0]);
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
    }

    @Test
    public void errorMessagesPickTheMostSpecificKind() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each exception type maps to its own string, and any other kind, here
        // IllegalStateException("boom"), falls back to error_unknown formatted with its message.
        assertEquals(res.getString(R.string.error_io_absent_external),
                ErrorDisplay.getErrorMessage(res, new ExternalStorageAbsent()));
        assertEquals(res.getString(R.string.error_io_could_not_open_photo),
                ErrorDisplay.getErrorMessage(res, new BitmapUtils.CouldNotOpenImageException()));
        assertEquals(res.getString(R.string.error_no_image),
                ErrorDisplay.getErrorMessage(res, new BitmapUtils.InvalidImageException()));
        assertEquals(res.getString(R.string.error_unknown, "boom"),
                ErrorDisplay.getErrorMessage(res, new IllegalStateException("boom")));
    }
}
