/*
 * Exercises StickersActivity, the text-sticker editor, under Robolectric's legacy graphics,
 * starting it with an intent like ResultActivity's add_text over a black 400x300 PNG. open builds
 * the activity and bind takes the StickersImageView. open then waits for a positive layout range,
 * which pixel needs to map sticker centres to screen points before any gesture. editor and
 * enterText drive TextEntryDialog through its fragment tag, and the touch helpers send
 * MotionEvents straight into the view. TextMetrics sets text size in proportion to font size,
 * which makes hit tests predictable. The last three tests check StickerBorderDrawable,
 * TransformData and FontLoader directly.
 */
package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.StickersActivity;
import com.norvenia.photolab.controls.StickerBorderDrawable;
import com.norvenia.photolab.controls.StickersImageView;
import com.norvenia.photolab.crop.TextEntryDialog;
import com.norvenia.photolab.events.ResultEvent;
import com.norvenia.photolab.models.SizedTransformData;
import com.norvenia.photolab.models.SizedTransformView;
import com.norvenia.photolab.models.TransformData;
import com.norvenia.photolab.utils.FontLoader;
import com.norvenia.photolab.utils.TextSticker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowToast;

/**
 * The sticker editor, started with the intent ResultActivity's add_text sends over a 400x300
 * image. Robolectric's legacy graphics (the only mode with an Arm build) measure no text, so
 * TextMetrics gives text a box proportional to its size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = StickersTest.TextMetrics.class)
public class StickersTest {

    @Implements(Paint.class)
    public static class TextMetrics extends ShadowPaint {
        @Implementation
        protected float measureText(String text, int start, int end) {
            // Each character is 0.6 times the text size wide; six characters at size 50 give 180
            // px.
            return 0.6f * getTextSize() * (end - start);
        }

        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            final float size = getTextSize();
            // The box runs from 0.7 × size above the baseline to 0.2 × size below; at size 50 that
            // is top -35, bottom 10, right 180.
            bounds.set(0, Math.round(-0.7f * size), Math.round(0.6f * size * (end - start)), Math.round(0.2f * size));
        }

        @Implementation
        protected float getFontMetrics(Paint.FontMetrics metrics) {
            final float size = getTextSize();
            // A null argument skips filling the metrics, and the line spacing is still returned.
            if (metrics != null) {
                metrics.top = -0.95f * size;
                metrics.ascent = -0.8f * size;
                metrics.descent = 0.2f * size;
                metrics.bottom = 0.25f * size;
            }
            // The return value is the line spacing: 120 at size 100.
            return 1.2f * size;
        }
    }

    /**
     * Together with activity and view, reassigned by bind after recreate, since recreation
     * replaces the activity and its views.
     */
    private ActivityController<StickersActivity> controller;
    private StickersActivity activity;
    private StickersImageView view;

    private static Intent addTextIntent(String path, TextSticker[] stickers) {
        // As ResultActivity's add_text branch builds it.
        final Context context = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(context, StickersActivity.class);
        // The kind is sent as the enum ordinal under ResultEvent.Kind.EXTRA.
        intent.putExtra(ResultEvent.Kind.EXTRA, ResultEvent.Kind.IMAGE.ordinal());
        intent.putExtra("file_path", path);
        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.text_editor));
        // open passes null here when it is given no stickers, and the editor then opens by itself.
        intent.putExtra(TextSticker.NAME, stickers);
        return intent;
    }

    private static String writeImage() throws Exception {
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "result.png");
        // A 400x300 image; the zoom test later swaps in a bitmap of the same size.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getAbsolutePath();
    }

    private void open(TextSticker... stickers) throws Exception {
        controller = Robolectric.buildActivity(StickersActivity.class,
                addTextIntent(writeImage(), stickers.length == 0 ? null : stickers)).setup();
        bind();
        // The range becomes positive only after the image has loaded and been laid out; pixel
        // gives no usable point before that.
        waitFor(() -> view.getUnmodifiableSizedTransformData().getRangeX() > 0);
    }

    private void bind() {
        activity = controller.get();
        view = (StickersImageView) activity.findViewById(android.R.id.primary);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep and a looper idle, about 5 seconds, then an assertion
        // so a timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private AlertDialog editor() {
        // Idling first commits a dialog fragment shown by a posted transaction before the tag
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TextEntryDialog.TAG);
        // null when no TextEntryDialog is showing, which lets callers check that the editor is
        // closed.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private void enterText(String text) {
        final AlertDialog dialog = editor();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText(text);
        // The positive button commits the text; the idle after it lets the sticker update run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String editorText() {
        return ((EditText) editor().findViewById(android.R.id.text1)).getText().toString();
    }

    private TextSticker focused() {
        final StickerBorderDrawable drawable = view.getFocusedSticker();
        return drawable == null ? null : drawable.getSticker();
    }

    /** The on-screen pixel of a sticker centre. */
    private float[] pixel(TextSticker sticker) {
        final SizedTransformView layout = view.getUnmodifiableSizedTransformData();
        // A normalised centre becomes a screen point: offset from the image centre × scaled size +
        // the on-screen centre. For example, a centre of 0.5 on an image centred at 0.5 gives
        // exactly sizedCenterX.
        return new float[]{
                layout.getSizedCenterX() + (sticker.getCenterX() - layout.getCenterX()) * layout.getScaledWidth(),
                layout.getSizedCenterY() + (sticker.getCenterY() - layout.getCenterY()) * layout.getScaledHeight()};
    }

    private void touch(int action, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        // Single-pointer events with the same down and event time, dispatched without going
        // through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // past the double-tap timeout, so the next tap is a tap of its own
        idleFor(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    /** Two fingers around (x, y): from a horizontal span of 80 px to a vertical one of 2 * half. */
    private void pinch(float x, float y, float half) {
        // Span goes from 80 px horizontal to 2 × half vertical, so the scale changes by 2·half/80
        // and the rotation by 90°. half 20 halves the scale and half 60 gives 1.5×, as the tests
        // assert.
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_DOWN, 1, x - 40, y, x + 40, y));
        // The second finger's index, 1, is shifted into the action's pointer-index bits.
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x - 40, y, x + 40, y));
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_MOVE, 2, x, y - half, x, y + half));
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y - half, x, y + half));
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_UP, 1, x, y - half, x, y + half));
    }

    /**
     * When count is 1 only the first point is used; pointer ids equal their index.
     */
    private static MotionEvent twoFingers(long time, int action, int count, float x0, float y0, float x1, float y1) {
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        final float[][] points = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1f;
        }
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static TextSticker sticker(String text, float x) {
        // A blue sticker of text size 100; x sets its horizontal place, and 0.35 and 0.6 make B
        // overlap the right part of A.
        return new TextSticker(text, 100f, Color.BLUE, 0, 0.5f, 0f, x, 0.5f);
    }

    private static PopupWindow latestPopup() {
        // Waits 100 ms so a popup shown through posted work is on screen before it is fetched.
        idleFor(100);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Depth-first search that returns the first view of the type, root included, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                final T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void addAndEditText_emptyTextRemovesTheSticker() throws Exception {
        // No stickers were passed, so the editor is already showing when enterText looks for it.
        open();
        // The editor opens by itself on the first open.
        enterText("Hello");
        assertEquals("Hello", focused().getText());
        // The bottom menu shows once a sticker has focus.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttom_menu).getVisibility());

        // The edit button reopens the editor holding the focused sticker's current text.
        activity.findViewById(android.R.id.edit).performClick();
        assertEquals("Hello", editorText());
        enterText("Hi");
        assertEquals("Hi", focused().getText());

        // add_sticker opens an empty editor, and confirming it adds a second sticker.
        shadowOf(activity).clickMenuItem(R.id.add_sticker);
        assertEquals("", editorText());
        enterText("World");
        assertEquals(2, view.getStickersCount());

        // A double tap on the sticker opens the editor on it; blank text removes it.
        final float[] p = pixel(focused());
        // Two taps 60 ms apart fall within the double-tap timeout, so they count as one double tap
        // on the focused sticker.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            touch(action, p[0], p[1]);
            idleFor(60);
        }
        assertEquals("World", editorText());
        // Whitespace-only text counts as blank, so the sticker is removed rather than renamed.
        enterText("  ");
        assertEquals(1, view.getStickersCount());
        assertEquals("Hi", view.getStickers()[0].getText());
    }

    @Test
    public void cancellingTheFirstTextLeavesTheEditor() throws Exception {
        open();
        // Cancelling before any sticker exists finishes the activity.
        editor().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dragPinchTapAndLongPress() throws Exception {
        open();
        enterText("Hello");
        final TextSticker sticker = focused();
        float[] p = pixel(sticker);

        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_MOVE, p[0] + 40, p[1]);
        touch(MotionEvent.ACTION_UP, p[0] + 40, p[1]);
        // A 40 px drag moves the normalised centre by 40 / scaledWidth from its start at 0.5.
        assertEquals(0.5f + 40f / view.getUnmodifiableSizedTransformData().getScaledWidth(), sticker.getCenterX(), 1e-4);

        p = pixel(sticker);
        final float scale = sticker.getScale();
        // From 80 px to 40 px between the fingers: the scale halves, the turn to vertical gives
        // 90°, and the sticker keeps its focus.
        pinch(p[0], p[1], 20);
        assertEquals(scale / 2, sticker.getScale(), 1e-4);
        assertEquals(90f, sticker.getRotation(), 1e-3);
        assertEquals(TextSticker.State.FOCUSE, sticker.getState());

        // A tap near the image corner, away from the sticker, clears the focus.
        tap(10, 10);
        assertNull(view.getFocusedSticker());

        // p still holds the position after the drag; a long press there focuses the sticker again.
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        idleFor(ViewConfiguration.getLongPressTimeout() + 50);
        assertEquals(sticker, focused());
    }

    @Test
    public void tapFocusesAndBringsACoveredStickerUp() throws Exception {
        // Stickers come bottom first: B lies over the right part of A.
        final TextSticker a = sticker("AAAAAA", 0.35f);
        final TextSticker b = sticker("BBBBBB", 0.6f);
        // Stickers are given bottom first, so B starts on top and neither has focus.
        open(a, b);
        assertNull(view.getFocusedSticker());

        final float[] pb = pixel(b);
        tap(pb[0], pb[1]);
        assertEquals(b, focused());

        // Left of B's box, A shows: the tap moves it on top with the focus.
        final float[] pa = pixel(a);
        // 30 px left of A's centre is inside A but outside B, so the tap focuses A, moves it to
        // index 1 on top, and resets B to NONE.
        tap(pa[0] - 30, pa[1]);
        assertEquals(a, focused());
        assertEquals(a, view.getStickers()[1]);
        assertEquals(TextSticker.State.NONE, b.getState());
    }

    @Test
    public void fontListSetsTheFocusedStickersFont() throws Exception {
        open();
        enterText("Hello");
        activity.findViewById(R.id.font).performClick();
        final PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());

        final ListView list = find(popup.getContentView(), ListView.class);
        // The popup list has one row per FontLoader font index.
        assertEquals(FontLoader.getFontIndices(activity).length, list.getAdapter().getCount());
        // Choosing row 1 sets font id 1 on the focused sticker and closes the popup.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        assertEquals(1, focused().getFontId());
        assertFalse(popup.isShowing());
    }

    @Test
    public void colourPickersColourTheStickerAndTheSwatch() throws Exception {
        open();
        enterText("Hello");
        activity.findViewById(R.id.color).performClick();
        final View content = latestPopup().getContentView();
        final View hue = content.findViewById(R.id.hue_picker);
        final View sv = content.findViewById(R.id.sv_picker);
        final View swatch = activity.findViewById(R.id.color_view);

        // A third down the hue strip is green; the square takes it at full saturation and value.
        final long now = SystemClock.uptimeMillis();
        // A touch a third of the way down the hue strip picks hue 120, which at full saturation
        // and value is Color.GREEN.
        hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, hue.getHeight() / 3f, 0));
        assertEquals(Color.GREEN, focused().getTextColor());
        assertEquals(Color.GREEN, ((ColorDrawable) swatch.getBackground()).getColor());

        // The middle of the square is half saturation, half value.
        sv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sv.getWidth() / 2f, sv.getHeight() / 2f, 0));
        // The square keeps hue 120 and takes saturation and value from the touch point.
        final int expected = Color.HSVToColor(new float[]{120f, 0.5f, 0.5f});
        assertEquals(expected, focused().getTextColor());
        assertEquals(expected, ((ColorDrawable) swatch.getBackground()).getColor());
    }

    @Test
    public void deleteThenDoneReturnsTheStickers() throws Exception {
        final TextSticker a = sticker("AAAAAA", 0.35f);
        open(a, sticker("BBBBBB", 0.6f));
        // Index 1 is the top sticker, B, which the tap focuses so that delete removes it.
        final float[] p = pixel(view.getStickers()[1]);
        tap(p[0], p[1]);
        activity.findViewById(R.id.delete).performClick();
        assertEquals(1, view.getStickersCount());

        shadowOf(activity).clickMenuItem(R.id.done);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stickers that remain come back under TextSticker.NAME as a Parcelable array.
        final Parcelable[] result = shadowOf(activity).getResultIntent().getParcelableArrayExtra(TextSticker.NAME);
        assertEquals(1, result.length);
        assertEquals("AAAAAA", ((TextSticker) result[0]).getText());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsStickersTransformAndPopup_backClearsFocusFirst() throws Exception {
        final TextSticker a = sticker("AAAAAA", 0.35f);
        open(a);
        // A pinch without a focused sticker zooms the image.
        final SizedTransformView layout = view.getUnmodifiableSizedTransformData();
        final float fit = layout.getScale();
        // The span goes from 80 to 120, a 1.5× zoom of the whole image because no sticker has
        // focus.
        pinch(layout.getSizedCenterX(), layout.getSizedCenterY(), 60);
        final float zoom = view.getTransformData().getScale();
        assertEquals(1.5f * fit, zoom, 1e-4);
        // A new image of the same size gets its bounds, so it draws, and keeps the zoom.
        final BitmapDrawable same = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(400, 300, Bitmap.Config.RGB_565));
        // A drawable of the same size is given bounds of 400x300 and keeps the current zoom.
        view.setImageDrawable(same);
        assertEquals(new Rect(0, 0, 400, 300), same.getBounds());
        assertEquals(zoom, view.getTransformData().getScale(), 1e-4);
        activity.findViewById(R.id.font).performClick();
        final PopupWindow popup = latestPopup();

        // recreate replaces the activity, so bind must run again and the wait repeats until the
        // new view has laid out.
        controller.recreate();
        bind();
        waitFor(() -> view.getUnmodifiableSizedTransformData().getRangeX() > 0);
        assertEquals(1, view.getStickersCount());
        assertEquals("AAAAAA", view.getStickers()[0].getText());
        assertEquals(zoom, view.getTransformData().getScale(), 1e-4);
        final PopupWindow reopened = latestPopup();
        // The font popup that was open comes back as a new window after recreation.
        assertNotSame(popup, reopened);
        assertTrue(reopened.isShowing());
        reopened.dismiss();

        final float[] p = pixel(view.getStickers()[0]);
        tap(p[0], p[1]);
        assertNotNull(view.getFocusedSticker());
        // The first back only clears the focus; the second finishes the activity.
        activity.onBackPressed();
        assertNull(view.getFocusedSticker());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableImageShowsTheError() throws Exception {
        ShadowToast.reset();
        // A path that does not exist makes the image load fail and show a toast.
        controller = Robolectric.buildActivity(StickersActivity.class, addTextIntent("/nonexistent/result.png", null)).setup();
        bind();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        final TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.error_io_could_not_open_photo), message.getText().toString());
    }

    @Test
    public void hitTestFollowsTheStickersRotation() {
        final Context context = RuntimeEnvironment.getApplication();
        // A 400x400 layout at scale 1 centred at 0.5, so the sticker centre maps to pixel (200,
        // 200).
        final SizedTransformView layout = new SizedTransformData(0, 0, 400, 400, 400, 400, 1, 0, 0.5f, 0.5f).toSizedView();
        final TextSticker sticker = new TextSticker("WWWWWW", 50f, Color.RED, 0, 1f, 0f, 0.5f, 0.5f);
        final StickerBorderDrawable drawable = new StickerBorderDrawable(context, sticker, layout);
        drawable.updateTextPath();
        // six letters at size 50 make a box 180 px wide and about 60 px high around (200, 200)
        assertTrue(drawable.containsPoint(200, 200));
        assertTrue(drawable.containsPoint(280, 200));
        assertFalse(drawable.containsPoint(200, 280));

        // After a 90° turn the box stands upright, so the two checks swap.
        sticker.rotateBy(90f);
        drawable.updateTextPath();
        assertTrue(drawable.containsPoint(200, 280));
        assertFalse(drawable.containsPoint(280, 200));
    }

    @Test
    public void transformModelRules() {
        // -90° is stored as 270°, and setting 450° reads back as 90°.
        final TransformData data = new TransformData(2f, -90f, 0.25f, 1f);
        assertEquals(270f, data.getRotation(), 0f);
        data.setRotation(450f);
        assertEquals(90f, data.getRotation(), 0f);
        try {
            // A centre outside 0..1 throws IllegalArgumentException and leaves the old centre,
            // 0.25, in place.
            data.setCenter(1.01f, 0.5f);
            throw new AssertionError("centre outside 0..1");
        } catch (IllegalArgumentException expected) {
            assertEquals(0.25f, data.getCenterX(), 0f);
        }
    }

    @Test
    public void fontListPutsTheDefaultFontAtLastRuFont() {
        final Context context = RuntimeEnvironment.getApplication();
        // The index count is the asset fonts plus one; the last_ru_font index and the out-of-range
        // index 99 both give Typeface.DEFAULT, while index 0 does not.
        final int last = context.getResources().getInteger(R.integer.last_ru_font);
        assertEquals(context.getResources().getStringArray(R.array.asset_fonts).length + 1,
                FontLoader.getFontIndices(context).length);
        assertEquals(Typeface.DEFAULT, FontLoader.getTypeface(context, last));
        assertNotSame(Typeface.DEFAULT, FontLoader.getTypeface(context, 0));
        assertEquals(Typeface.DEFAULT, FontLoader.getTypeface(context, 99));
    }
}
