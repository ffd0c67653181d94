/*
 * Robolectric tests that drive the crop-and-rotate screen the way the app reaches it. Each test
 * first builds the photo chooser with template extras, taps sample thumbnails and captures the
 * intent the chooser would start. It then builds the crop activity from that intent and waits
 * until the crop view holds an image. Next it works the view through aspect buttons, a synthetic
 * pinch, rotation, stack taps or recreation. The helpers share one pattern: act on the main
 * thread, then poll with idleUntil while background loading finishes, and read results from the
 * intents the shadow activity records.
 */
package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.CropNRotateActivity;
import com.norvenia.photolab.activities.PhotoChooserActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.controls.CropImageView;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.utils.AsyncTask;

import it.sephiroth.android.library.widget.HListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Crop and rotate: one photo, several photos, and Done through the licence check. */
@RunWith(RobolectricTestRunner.class)
public class CropTest {
    /** Single photo, aspects 1.0|0.75|1.5. */
    private static final long ONE_PHOTO = 403;
    /** Two photos, aspects 0.5,0.5. */
    private static final long TWO_PHOTOS = 202;

    /**
     * Polls the condition until it holds, failing after ten seconds of wall-clock time. The
     * deadline uses System time rather than SystemClock because idleMainLooper advances the shadow
     * clock on every pass.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Advances the clock a frame, so the action bar builds its menu too.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // A real sleep gives worker threads, such as image decoding, time to progress between
            // looper passes.
            Thread.sleep(5);
        }
    }

    /** The chooser, started as a template click starts it; samples picked, and Done for several. */
    private static Intent cropIntentFromChooser(long templateId, int max, int... samples) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoChooserActivity.class);
        intent.putExtra(Intent.EXTRA_UID, templateId);
        intent.putExtra(Intent.EXTRA_TITLE, "Template");
        intent.putExtra("max", max);
        // setup() runs the create-start-resume cycle, and the idle that follows runs posted work
        // so the sample thumbnails exist before they are searched.
        Activity chooser = Robolectric.buildActivity(PhotoChooserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View group = chooser.findViewById(R.id.sampleGroup);
        for (int sample : samples) {
            // Thumbnails are found by a tag equal to their URL; an unknown sample number makes
            // findViewWithTag return null and the click throws.
            group.findViewWithTag("http://uploads.example/samples/" + sample + ".jpg").performClick();
        }
        // With max 1 a single tap already starts the crop screen; only multi-photo choosers need
        // the Done menu item.
        if (max > 1) {
            assertTrue(shadowOf(chooser).clickMenuItem(R.id.done));
        }
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent can be read once.
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(CropNRotateActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    static ActivityController<CropNRotateActivity> startCrop(Intent intent) throws InterruptedException {
        ActivityController<CropNRotateActivity> controller =
                Robolectric.buildActivity(CropNRotateActivity.class, intent).setup();
        CropImageView view = cropView(controller.get());
        idleUntil(view::hasImage);
        return controller;
    }

    static CropImageView cropView(Activity activity) {
        // The crop view is the layout's android.R.id.primary view.
        return (CropImageView) activity.findViewById(android.R.id.primary);
    }

    /** The menu's crop_panel item shows the panel in the action bar. */
    private static View panel(Activity activity) {
        // Searched from the decor view because the panel lives in the action bar, outside the
        // content view.
        return activity.getWindow().getDecorView().findViewById(R.id.crop_n_rotate_root);
    }

    /** Width / height of a crop in pixels of the rotated sample. */
    private static float pixelAspect(CropNRotateBase crop, int sample) {
        // Decodes only the bounds, so the image size is known without allocating a bitmap.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        int res = sample == 1 ? R.drawable.sample1 : R.drawable.sample2;
        BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), res, o);
        // A 90 or 270 degree rotation swaps width and height. Example: a rect 0.5 wide and 1.0
        // high on an image decoded 300x400 and rotated 90 gives 0.5*400/(1.0*300) ≈ 0.67.
        boolean swapped = crop.rotation % 180 != 0;
        float w = swapped ? o.outHeight : o.outWidth;
        float h = swapped ? o.outWidth : o.outHeight;
        // cropRect is treated as fractions of the rotated image's width and height, so scaling
        // each side by the pixel size gives the pixel aspect.
        return crop.cropRect.width() * w / (crop.cropRect.height() * h);
    }

    /**
     * The click must be handled; the wait uses peek so the intent stays queued for the final get,
     * which consumes it.
     */
    static Intent pressDoneUntilStarted(Activity activity) throws InterruptedException {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.done));
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Builds a two-finger event with both pointers on one horizontal line, span/2 either side of
     * the centre; with cx 540 and span 400, x is 340 and 740.
     */
    private static MotionEvent pinchEvent(long down, int action, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -span : span) / 2f;
            coords[i].y = cy;
        }
        // The trailing arguments give zero meta and button state, unit precision and zero device,
        // edge flags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers on the middle of the frame move together to half their distance. */
    private static void pinchIn(View view) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx - 10, cy, 0));
        // Pointer index 1 goes down, encoded into the action's pointer-index bits.
        view.dispatchTouchEvent(pinchEvent(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 400));
        // Moves through spans 380, 360, … 200: ten moves 20 ms apart, ending at half the starting
        // 400.
        for (float span = 380; span >= 200; span -= 20) {
            SystemClock.sleep(20);
            view.dispatchTouchEvent(pinchEvent(down, MotionEvent.ACTION_MOVE, cx, cy, span));
        }
        // The second finger lifts first, then the final ACTION_UP ends the gesture.
        view.dispatchTouchEvent(pinchEvent(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 200));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, cx - 100, cy, 0));
    }

    @Test
    public void onePhoto_aspectPinchAndRotate_goToResultThroughRefusedLicence() throws Exception {
        // Template with one photo, max 1 and sample 1, so the chooser starts cropping without
        // Done.
        Intent intent = cropIntentFromChooser(ONE_PHOTO, 1, 1);
        CropNRotateActivity activity = startCrop(intent).get();
        CropImageView view = cropView(activity);

        // The nearest aspect to the sample's own shape was picked at load.
        View panel = panel(activity);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.asp3).getVisibility());

        // asp2 is the 0.75 aspect, checked in pixels of sample 1 rather than in crop-rect
        // fractions.
        panel.findViewById(R.id.asp2).performClick();
        assertEquals(0.75f, pixelAspect(view.getCropNRotate(), 1), 0.01f);

        float before = view.getCropNRotate().cropRect.width();
        pinchIn(view);
        CropNRotateBase pinched = view.getCropNRotate();
        // A pinch-in must shrink the crop by more than a fifth while keeping the chosen aspect.
        assertTrue(pinched.cropRect.width() < before * 0.8f);
        assertEquals(0.75f, pixelAspect(pinched, 1), 0.01f);

        // One right turn, which the result later reports as rotation 90.
        panel.findViewById(R.id.rotateRight).performClick();

        // The stand-in licence server refuses; LicenseCallback answers a refusal of the non-stored
        // check with postResult(true), so CropCallback opens the result screen.
        Intent result = pressDoneUntilStarted(activity);
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        Parcelable[] models = result.getParcelableArrayExtra("CropNRotateModel");
        assertEquals(1, models.length);
        CropNRotateBase crop = ((CropNRotateModel) models[0]).cropNRotate;
        assertEquals(Integer.valueOf(90), crop.rotation);
        assertEquals(0.75f, pixelAspect(crop, 1), 0.01f);
        // The defaults 0 and -1 differ, so a session id missing from the result intent fails the
        // check.
        assertEquals(intent.getDoubleExtra("session_id", 0), result.getDoubleExtra("session_id", -1), 0);
        assertNotNull(result.getParcelableExtra("template"));
        // The crop screen then moves on to a new upload session.
        assertTrue(activity.getSessionId() != intent.getDoubleExtra("session_id", 0));
    }

    @Test
    public void severalPhotos_eachKeepsItsOwnCrop() throws Exception {
        Intent intent = cropIntentFromChooser(TWO_PHOTOS, 2, 1, 2);
        // The chooser reports how many photos were picked.
        assertEquals(2, intent.getIntExtra("count", 0));
        CropNRotateActivity activity = startCrop(intent).get();
        CropImageView view = cropView(activity);
        HListView stack = (HListView) activity.findViewById(R.id.imageStack);

        // Only the first photo, the one shown on entry, is rotated.
        panel(activity).findViewById(R.id.rotateRight).performClick();
        // Kept for comparison, since RectF equality compares all four edges.
        RectF first = view.getCropNRotate().cropRect;

        // The view still shows the old photo until the load ends, so the wait also requires the
        // new photo's rotation 0.
        stack.performItemClick(stack.getChildAt(1), 1, 1);
        idleUntil(() -> view.hasImage() && view.getCropNRotate().rotation == 0);
        assertEquals(0.5f, pixelAspect(view.getCropNRotate(), 2), 0.01f);

        // Returning to the first photo must bring back its rotation 90 and its exact rect, which
        // shows that each photo keeps its own state.
        stack.performItemClick(stack.getChildAt(0), 0, 0);
        idleUntil(() -> view.hasImage() && view.getCropNRotate().rotation == 90);
        assertEquals(first, view.getCropNRotate().cropRect);

        Parcelable[] models = pressDoneUntilStarted(activity).getParcelableArrayExtra("CropNRotateModel");
        CropNRotateBase one = ((CropNRotateModel) models[0]).cropNRotate;
        CropNRotateBase two = ((CropNRotateModel) models[1]).cropNRotate;
        // Models come back in stack order.
        assertEquals(Uri.parse("http://uploads.example/samples/1.jpg"), ((CropNRotateModel) models[0]).getUri());
        assertEquals(Integer.valueOf(90), one.rotation);
        assertEquals(Integer.valueOf(0), two.rotation);
        // The rotated first photo still meets the 0.5 template aspect, measured on its rotated
        // pixels.
        assertEquals(0.5f, pixelAspect(one, 1), 0.01f);
        assertEquals(0.5f, pixelAspect(two, 2), 0.01f);
    }

    @Test
    public void tapBeforeTheFirstPhotoLoaded_keepsItsTemplateAspect() throws Exception {
        Intent intent = cropIntentFromChooser(TWO_PHOTOS, 2, 1, 2);
        // A slow first load: the second photo is tapped while the crop view is still empty.
        CountDownLatch gate = new CountDownLatch(1);
        // Queues a task that blocks until the gate opens; the test relies on work queued after it
        // on SERIAL_EXECUTOR, such as the first photo's load, waiting behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        CropNRotateActivity activity;
        HListView stack;
        try {
            activity = Robolectric.buildActivity(CropNRotateActivity.class, intent).setup().get();
            stack = (HListView) activity.findViewById(R.id.imageStack);
            stack.performItemClick(stack.getChildAt(1), 1, 1);
        } finally {
            gate.countDown();
        }
        AtomicBoolean loaded = new AtomicBoolean();
        // A marker task; once it has run, the test treats the earlier queued loads as done, and
        // the idle then delivers the results they posted to the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
        idleUntil(loaded::get);
        ShadowLooper.idleMainLooper();

        CropImageView view = cropView(activity);
        // Back on the first photo, its crop must still have the template aspect despite the tap
        // during its load.
        stack.performItemClick(stack.getChildAt(0), 0, 0);
        idleUntil(view::hasImage);
        assertEquals(0.5f, pixelAspect(view.getCropNRotate(), 1), 0.01f);
    }

    @Test
    public void recreatedScreen_keepsCropAndRotation() throws Exception {
        // One-photo template with sample 2 this time.
        ActivityController<CropNRotateActivity> controller = startCrop(cropIntentFromChooser(ONE_PHOTO, 1, 2));
        CropImageView view = cropView(controller.get());
        // Rotates through the view directly rather than the panel button.
        view.rotate(90);
        CropNRotateBase before = view.getCropNRotate();

        // recreate() destroys the activity and rebuilds it from saved state, so the new crop view
        // must be fetched again.
        controller.recreate();
        CropImageView restored = cropView(controller.get());
        idleUntil(restored::hasImage);
        CropNRotateBase after = restored.getCropNRotate();
        assertEquals(before.rotation, after.rotation);
        assertEquals(before.cropRect, after.cropRect);
    }

    @Test
    public void unreadablePhoto_showsErrorAndDoneDoesNothing() throws Exception {
        Intent intent = cropIntentFromChooser(ONE_PHOTO, 1, 1);
        Uri missing = Uri.parse("file:///no/such/photo.jpg");
        // Replaces the picked URIs with a pair that points at a file that does not exist.
        intent.putExtra("uris", new ImageUriPair[] {new ImageUriPair(missing, missing)});
        CropNRotateActivity activity = Robolectric.buildActivity(CropNRotateActivity.class, intent).setup().get();
        idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.error_no_image), ShadowToast.getTextOfLatestToast());
        assertFalse(cropView(activity).hasImage());
        // The click result is not checked; the sleep and idle give any background work the chance
        // to start an activity, and none may be queued.
        shadowOf(activity).clickMenuItem(R.id.done);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
