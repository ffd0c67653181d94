/*
 * End-to-end tests that take a template tap through the photo chooser, the Uploader service, the
 * crop screen and ResultActivity, against the servers that TestServers starts. They then check the
 * processed image or GIF pixel by pixel. Robolectric does not start or bind services itself. So
 * launch builds the Uploader from its recorded start intent and registers its binder, and waitFor
 * runs each OpeProcessor the result screen started on every poll. Test photos are made of four
 * solid quarters, and dominant reduces a pixel to a pure colour, so scaling and lossy encoding do
 * not upset the colour checks. A separate test writes a three-frame GIF with javax.imageio and
 * compares GifDecoder's frames against it.
 */
package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.CropNRotateActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.PhotoChooserActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.controls.GifView;
import com.norvenia.photolab.controls.StickersImageView;
import com.norvenia.photolab.crop.ResultImageFragment;
import com.norvenia.photolab.crop.ResultVideoFragment;
import com.norvenia.photolab.crop.TemplateClickListener;
import com.norvenia.photolab.crop.TextEntryDialog;
import com.norvenia.photolab.db.RecentDao;
import com.norvenia.photolab.db.TemplateDao;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.Uploader;
import com.norvenia.photolab.utils.DeviceUtils;
import com.norvenia.photolab.utils.GifDecoder;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/** Processing a crop through the upload and processing stand-ins, and the result screen. */
@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {
    /**
     * These are 24-bit RGB values with no alpha, to match dominant, which only ever sets the low
     * 24 bits.
     */
    private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00, WHITE = 0xffffff;

    private StandInServer server;
    private Application app;
    /**
     * Holds the last result screen started; start overwrites it, so a test that starts another
     * screen destroys the current one first.
     */
    private ActivityController<ResultActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestServers.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Null when a test ends, or fails, before any result screen is started.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void cropOfAnUploadedPhotoIsShownProcessed() throws Exception {
        // 200x100 photo: red, green / blue, yellow quarters
        Uri local = Uri.fromFile(photo("quarters.png", 200, 100));
        // crop(90, 0.5f) turns the photo clockwise, then keeps the top half of the turned image.
        ResultActivity activity = start(tap(ProcessingTest::plain), local, crop(90, 0.5f));

        ResultImageFragment fragment = awaitFragment(activity, ResultImageFragment.TAG);
        StickersImageView view = (StickersImageView) fragment.getView().findViewById(android.R.id.primary);
        // A base width above 0 means the view has received the processed image.
        waitFor(() -> view.getUnmodifiableSizedTransformData().getBaseWidth() > 0);

        // the photo as the Uploader put it on the upload server
        Uri remote = new RecentDao(app).getUri(local);
        // The upload server stores the file under uploads/, named by the last path segment of the
        // remote URI that RecentDao recorded for the local photo.
        BufferedImage uploaded = ImageIO.read(new File(server.dataDir, "uploads/" + remote.getLastPathSegment()));
        // turned clockwise, cut to its top half, the longest side at the processing size
        BufferedImage result = ImageIO.read(new File(fragment.getFilePath()));
        // Turning clockwise swaps the sides, and the crop keeps half the height. A 200x100 upload
        // becomes 100x200 when turned, so w = 100 and h = 100.
        int w = uploaded.getHeight(), h = uploaded.getWidth() / 2;
        // The longer side is scaled to the processing size. Were that size 400, the scale would be
        // 4 and the result would be 400x400.
        double scale = (double) DeviceUtils.getImageSizeForMemory(app) / Math.max(w, h);
        assertEquals(Math.round(w * scale), result.getWidth());
        assertEquals(Math.round(h * scale), result.getHeight());
        // Samples the centres of the four quarters, at 1/4 and 3/4 of each side.
        for (int[] q : new int[][] {{1, 1}, {3, 1}, {1, 3}, {3, 3}}) {
            int x = result.getWidth() * q[0] / 4, y = result.getHeight() * q[1] / 4;
            // Undoes the scale, then undoes the clockwise turn: turned (tx, ty) came from uploaded
            // (ty, H-1-tx). With a scale of 1, result (25, 25) maps to uploaded (25, 74), the blue
            // bottom-left quarter.
            int turnedX = (int) (x / scale), turnedY = (int) (y / scale);
            assertEquals(dominant(uploaded.getRGB(turnedY, uploaded.getHeight() - 1 - turnedX)), dominant(result.getRGB(x, y)));
        }
        // The view's base size must have the same aspect ratio as the saved result, within 0.02.
        assertEquals(result.getWidth() / (float) result.getHeight(), view.getUnmodifiableSizedTransformData().getBaseWidth()
                / view.getUnmodifiableSizedTransformData().getBaseHeight(), 0.02f);
    }

    @Test
    public void samplePicksAreProcessedFromTheBundledPictures() throws Exception {
        // sample 1 has a green disc in its middle, sample 2 a white box
        BufferedImage one = processedSamples(tap(ProcessingTest::plain), 1);
        // Sample 1 has a green disc in its centre, so the centre pixel must come out green.
        assertEquals(GREEN, dominant(one.getRGB(one.getWidth() / 2, one.getHeight() / 2)));
        // processedSamples overwrites controller, so the first result screen is destroyed first.
        controller.pause().stop().destroy();

        // among the picks of the multi chooser: side by side, in the order picked
        BufferedImage row = processedSamples(tap(t -> t.templateId == 201), 2, 1);
        assertEquals(WHITE, dominant(row.getRGB(row.getWidth() / 4, row.getHeight() / 2)));
        assertEquals(GREEN, dominant(row.getRGB(row.getWidth() * 3 / 4, row.getHeight() / 2)));
    }

    /** The chooser the tap opens with the sample buttons pressed (and Done for several), crop as it loads, and the result. */
    private BufferedImage processedSamples(Intent tap, int... samples) throws Exception {
        PhotoChooserActivity chooser = Robolectric.buildActivity(PhotoChooserActivity.class, tap).setup().get();
        for (int sample : samples) {
            // Each sample button is found by a tag string built from its sample number.
            chooser.findViewById(R.id.sampleGroup).findViewWithTag("http://uploads.example/samples/" + sample + ".jpg").performClick();
        }
        if (samples.length > 1) {
            // With more than one pick, Done confirms the selection; clickMenuItem returns true
            // only when the menu handled the item.
            assertTrue(shadowOf(chooser).clickMenuItem(R.id.done));
        }
        // nothing is uploaded; processing binds the Uploader, which the system would create
        Uploader uploader = Robolectric.buildService(Uploader.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Uploader.class), uploader.onBind(null));
        CropNRotateActivity cropScreen = CropTest.startCrop(shadowOf(chooser).getNextStartedActivity()).get();
        // The intent that the crop screen's Done produces starts the result screen.
        controller = Robolectric.buildActivity(ResultActivity.class, CropTest.pressDoneUntilStarted(cropScreen)).setup();
        ResultImageFragment result = awaitFragment(controller.get(), ResultImageFragment.TAG);
        return ImageIO.read(new File(result.getFilePath()));
    }

    @Test
    public void animatedTemplatePlaysAGifAndTextProcessesItAgain() throws Exception {
        // Picks the first template, group by group, that is animated, takes text, skips face
        // detection and uses one photo.
        Intent animated = tap(t -> t.isAnimated && t.hasText && !t.faceDetection && t.maxPhotos == 1);
        File photo = photo("quarters.png", 96, 64);
        // The photo's own bytes are placed on the upload server and recorded as an earlier upload
        // through uploadedEarlier.
        ResultActivity activity = start(animated, uploadedEarlier(photo, Files.readAllBytes(photo.toPath())), crop(90, 0.5f));

        ResultVideoFragment video = awaitFragment(activity, ResultVideoFragment.TAG);
        GifView gif = (GifView) video.getView().findViewById(android.R.id.primary);
        // A frame index of 0 or more means playback has started; a later, different index shows
        // that the animation advances.
        waitFor(() -> gif.getFrameIndex() >= 0);
        int first = gif.getFrameIndex();
        waitFor(() -> gif.getFrameIndex() != first);
        // Read now, so that the colour checks below use this first result and not the one the text
        // request produces.
        byte[] plain = Files.readAllBytes(new File(video.getFilePath()).toPath());

        // A menu item built in code with id add_text goes straight to onOptionsItemSelected, with
        // no action bar click.
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.add_text, 0, 0, "add"));
        shadowOf(Looper.getMainLooper()).idle();
        TextEntryDialog dialog = (TextEntryDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(TextEntryDialog.TAG);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(android.R.id.text1)).setText("Hello");
        // Five typed characters out of 20 allowed give the counter text 5/20.
        assertEquals("5/20", ((TextView) alert.findViewById(R.id.counter)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // turned clockwise, the top half of the photo: blue on the left, red on the right
        BufferedImage before = ImageIO.read(new ByteArrayInputStream(plain));
        // After the clockwise turn, the top half of the crop holds blue on the left and red on the
        // right.
        assertEquals(BLUE, dominant(before.getRGB(before.getWidth() / 4, before.getHeight() / 2)));
        assertEquals(RED, dominant(before.getRGB(before.getWidth() * 3 / 4, before.getHeight() / 2)));

        // the text is sent for processing again: a new result arrives and plays
        ResultVideoFragment again = awaitFragment(activity, ResultVideoFragment.TAG, video);
        GifView shown = (GifView) again.getView().findViewById(android.R.id.primary);
        waitFor(() -> shown.getFrameIndex() >= 0);
    }

    @Test
    public void processingErrorsEndAsTheResultScreenSays() throws Exception {
        Uri good = Uri.fromFile(photo("quarters.png", 96, 64));
        Intent known = tap(ProcessingTest::plain);

        // a template the main screen lists that the processing server does not know: back to the main screen
        try (Cursor c = new TemplateDao(app).queryGroups()) {
            ((SQLiteCursor) c).getDatabase().execSQL("INSERT INTO templates (_id, title, aspects, group_id) VALUES (?, ?, ?, ?)",
                    new Object[] {4242, "no such template", "1.0", 1});
        }
        ResultActivity activity = start(tap(t -> t.templateId == 4242), good, null);
        waitFor(activity::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The result screen is destroyed before the next start overwrites controller.
        controller.pause().stop().destroy();

        // a crop holding no pixel: the screen closes
        CropNRotateBase empty = crop(0, 0.5f);
        // A crop of 0.001 by 0.001 of a 96x64 photo is about 0.096 by 0.064 pixels, so it holds no
        // whole pixel.
        empty.cropRect = new RectF(0.5f, 0.5f, 0.501f, 0.501f);
        activity = start(known, good, empty);
        waitFor(activity::isFinishing);
        // A closed screen with nothing started means this error only finishes the result screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.pause().stop().destroy();

        // a photo uploaded earlier whose upload the server cannot read: the chooser opens again for the template
        byte[] broken = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0x10, 0x20, 0x30};
        activity = start(known, uploadedEarlier(photo("earlier.png", 96, 64), broken), null);
        waitFor(activity::isFinishing);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoChooserActivity.class.getName(), next.getComponent().getClassName());
        // The defaults differ, -1 and 0, so a missing extra on either intent fails the check.
        assertEquals(known.getLongExtra(Intent.EXTRA_UID, -1), next.getLongExtra(Intent.EXTRA_UID, 0));
    }

    @Test
    public void everyFifthResultBackAsksForARating() throws Exception {
        ResultActivity activity = start(tap(ProcessingTest::plain), Uri.fromFile(photo("quarters.png", 96, 64)), null);
        // Sets the counter to 4 before the result arrives; the back press that follows then
        // reaches the fifth result, as the test name says.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("result_counter", 4).commit();
        awaitFragment(activity, ResultImageFragment.TAG);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The back press does not close the screen here, because the rating dialog is shown.
        assertFalse(activity.isFinishing());
        Fragment rate = activity.getSupportFragmentManager().findFragmentByTag("RateUsDialog");
        assertNotNull(rate);
        ((AlertDialog) ((android.support.v4.app.DialogFragment) rate).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the market URI for the app's package, and then the screen
        // finishes.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()),
                shadowOf(app).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gifDecoderDrawsFramesWithTransparencyDisposalAndDelays() throws Exception {
        // frame 1: 128x96 of random colours, enough for the LZW table to fill and start again
        Random random = new Random(7);
        byte[] r = new byte[256], g = new byte[256], b = new byte[256];
        random.nextBytes(r);
        random.nextBytes(g);
        random.nextBytes(b);
        // 128x96 gives 12288 random palette indices, enough for the LZW code table to fill and
        // reset, as the comment above says.
        BufferedImage noise = new BufferedImage(128, 96, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 256, r, g, b));
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 128; x++) {
                noise.getRaster().setSample(x, y, 0, random.nextInt(256));
            }
        }
        // frame 2: a 10x10 patch at (5, 5), transparent in its left half, restored to background
        // after it is shown; frame 3: one black pixel at (40, 30)
        IndexColorModel two = new IndexColorModel(8, 2, new byte[] {0, (byte) 255}, new byte[] {0, 0},
                new byte[] {0, 0}, 0);
        // Palette index 0 is black and index 1 is red, and index 0 is the transparent one. Columns
        // 0 to 4 keep index 0 and so are transparent.
        BufferedImage patch = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_INDEXED, two);
        for (int y = 0; y < 10; y++) {
            for (int x = 5; x < 10; x++) {
                patch.getRaster().setSample(x, y, 0, 1);
            }
        }
        // Both palette entries are black, so the single pixel is black.
        BufferedImage dot = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 2, new byte[2], new byte[2], new byte[2]));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            // Delays are given in centiseconds, and -1 means no transparent index.
            writeFrame(writer, noise, 0, 0, 7, "none", -1);
            writeFrame(writer, patch, 5, 5, 12, "restoreToBackgroundColor", 0);
            writeFrame(writer, dot, 40, 30, 0, "none", -1);
            writer.endWriteSequence();
        }
        // the frames, each on its own, as javax.imageio reads them
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        BufferedImage first = reader.read(0);
        // Patch pixel (7, 1) lies in the opaque right half, so it gives the patch colour as
        // javax.imageio decodes it.
        int patchColor = reader.read(1).getRGB(7, 1);
        int dotColor = reader.read(2).getRGB(0, 0);

        GifDecoder decoder = new GifDecoder();
        decoder.read(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(128, decoder.width);
        assertEquals(96, decoder.height);
        assertEquals(3, decoder.getFrameCount());
        // Delays come back in milliseconds: 7 cs gives 70 and 12 cs gives 120.
        assertEquals(70, decoder.getDelay(0));
        assertEquals(120, decoder.getDelay(1));
        // The third frame was written with a delay of 0, yet the decoder reports 100 ms.
        assertEquals(100, decoder.getDelay(2));

        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 128; x++) {
                assertEquals(first.getRGB(x, y), decoder.getFrame(0).getPixel(x, y));
            }
        }
        // the transparent half shows the frame below, the other half the patch
        assertEquals(first.getRGB(6, 6), decoder.getFrame(1).getPixel(6, 6));
        // (12, 6) is patch pixel (7, 1), the same opaque pixel read into patchColor.
        assertEquals(patchColor, decoder.getFrame(1).getPixel(12, 6));
        // after the patch is disposed its area is background, the rest stays
        assertEquals(0, decoder.getFrame(2).getPixel(12, 6));
        assertEquals(0, decoder.getFrame(2).getPixel(6, 6));
        // (30, 30) lies outside the patch, so it keeps frame 0's pixel.
        assertEquals(first.getRGB(30, 30), decoder.getFrame(2).getPixel(30, 30));
        assertEquals(dotColor, decoder.getFrame(2).getPixel(40, 30));

        // cut short before any image: an error, not an empty animation
        try {
            // Only the first 20 bytes are given, which ends the stream before the first image.
            new GifDecoder().read(new ByteArrayInputStream(bytes.toByteArray(), 0, 20));
            // The AssertionError is not an IOException, so it escapes the catch below and fails
            // the test.
            throw new AssertionError("no error");
        } catch (java.io.IOException expected) {
        }
    }

    // ---- helpers

    private ResultActivity start(Intent tap, Uri photo, CropNRotateBase crop) throws Exception {
        // Kept in the field so that tearDown, or the test itself, can destroy the screen.
        controller = launch(tap, photo, crop);
        return controller.get();
    }

    /**
     * The chooser the template tap opens, the photo picked from the gallery (the Uploader the chooser
     * starts runs), the crop screen with the crop set (null: as it loads), and the result screen its Done opens.
     */
    static ActivityController<ResultActivity> launch(Intent tap, Uri photo, CropNRotateBase crop) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhotoChooserActivity chooser = Robolectric.buildActivity(PhotoChooserActivity.class, tap).setup().get();
        // The gallery button starts a picker for a result, which Robolectric records.
        chooser.findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        // The same start is also queued as a plain started activity. It is dropped here so that
        // the later getNextStartedActivity reads the crop screen's intent.
        shadowOf(chooser).getNextStartedActivity();
        // Delivers RESULT_OK with the photo URI as the picker's result.
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the Uploader from the start intent the chooser recorded, then runs it once with
        // flags 0 and start id 1.
        Uploader uploader = Robolectric.buildService(Uploader.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Registers the running service's binder, so later binds to the Uploader reach this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Uploader.class), uploader.onBind(null));

        CropNRotateActivity cropScreen = CropTest.startCrop(shadowOf(chooser).getNextStartedActivity()).get();
        if (crop != null) {
            // A null crop leaves the crop as the screen loaded it.
            CropTest.cropView(cropScreen).setCropNRotate(crop);
        }
        return Robolectric.buildActivity(ResultActivity.class, CropTest.pressDoneUntilStarted(cropScreen)).setup();
    }

    /** Turned by rotation, the top part of the given height. */
    private static CropNRotateBase crop(int rotation, float height) {
        CropNRotateBase crop = new CropNRotateBase();
        crop.rotation = rotation;
        // The rectangle is in fractions of the image, so height 0.5 keeps the top half.
        crop.cropRect = new RectF(0f, 0f, 1f, height);
        return crop;
    }

    /** A shown fragment, other than not[0]; fails as soon as the screen closes. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T awaitFragment(ResultActivity activity, String tag, Fragment... not) {
        // Checking for a finishing screen first turns a screen that closed into an immediate
        // failure. The message names the activity it opened next, if any.
        waitFor(() -> {
            if (activity.isFinishing()) {
                throw new AssertionError("result screen closed, opened " + shadowOf(activity).peekNextStartedActivity());
            }
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // The fragment must have a view, and when not is given it must be a different instance
            // from not[0].
            return f != null && f.getView() != null && (not.length == 0 || f != not[0]);
        });
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Runs the processing services the result screen started. */
    private static void runStartedProcessors() {
        Intent started;
        // Drains every started service intent; any intent for a class other than OpeProcessor is
        // dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (OpeProcessor.class.getName().equals(started.getComponent().getClassName())) {
                // Each processor is created and run once with start id 1, while the poll goes on.
                Robolectric.buildService(OpeProcessor.class, started).create().startCommand(0, 1);
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // The deadline is sixty seconds, six times the wait in MainScreenTest.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            // Processors are run before the idle, so the results they post are delivered in the
            // same pass.
            runStartedProcessors();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The intent a tap on the main screen's first template row, group by group, that matches sends. */
    static Intent tap(Predicate<TemplateModel> wanted) {
        TemplateDao dao = new TemplateDao(RuntimeEnvironment.getApplication());
        try (Cursor groups = dao.queryGroups()) {
            // Walks groups in query order, then each group's templates, and stops at the first
            // match.
            while (groups.moveToNext()) {
                Cursor templates = dao.queryByGroup(groups.getInt(0));
                while (templates.moveToNext()) {
                    if (wanted.test(dao.getTemplate(templates.getLong(0)))) {
                        // A bare activity hosts a list over the templates cursor, positioned at
                        // the match. TemplateClickListener(0) handles a click at that position,
                        // and the activity it starts is returned.
                        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
                        ListView grid = new ListView(main);
                        grid.setAdapter(new SimpleCursorAdapter(main, android.R.layout.simple_list_item_1, templates,
                                new String[] {"title"}, new int[] {android.R.id.text1}, 0));
                        new TemplateClickListener(0).onItemClick(grid, new View(main), templates.getPosition(), 0);
                        return shadowOf(main).getNextStartedActivity();
                    }
                }
                // Each group's cursor that had no match is closed before moving to the next group.
                templates.close();
            }
        }
        throw new AssertionError("no such template in db.sql");
    }

    static boolean plain(TemplateModel t) {
        // A still template that uses one photo.
        return !t.isAnimated && t.maxPhotos == 1;
    }

    /** The photo as uploaded in an earlier run: the upload server holds the given bytes, the recent photos know them. */
    static Uri uploadedEarlier(File photo, byte[] uploaded) throws Exception {
        // The server's data directory is taken from TestServers.start(), and the bytes go under
        // uploads/ with the photo's name.
        StandInServer server = TestServers.start();
        File file = new File(server.dataDir, "uploads/" + photo.getName());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), uploaded);
        Uri local = Uri.fromFile(photo);
        // Records the local photo against its upload URL on that server.
        new RecentDao(RuntimeEnvironment.getApplication()).insertHidden(local, Uri.parse(server.baseUrl() + "/upload/" + photo.getName()));
        return local;
    }

    /** A w x h photo of red, green / blue, yellow quarters in the app's cache. */
    static File photo(String name, int w, int h) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The PNG is written into the cache directory, overwriting any earlier file with the same
        // name.
        ImageIO.write(quarters(w, h), "png", photo);
        return photo;
    }

    private static BufferedImage quarters(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // For w = 96, columns 48 to 95 count as right; odd sizes give the extra column to
                // the right half.
                boolean right = x >= w / 2, bottom = y >= h / 2;
                image.setRGB(x, y, bottom ? (right ? YELLOW : BLUE) : (right ? GREEN : RED));
            }
        }
        return image;
    }

    /** The pure colour nearest to rgb. */
    private static int dominant(int rgb) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            // Each of the three colour bytes becomes 0xff when above 128 and 0 otherwise, and
            // alpha is dropped. 0xff10e0f0 gives 0x00ffff, and a byte of exactly 128 gives 0.
            if (((rgb >> shift) & 0xff) > 128) {
                result |= 0xff << shift;
            }
        }
        return result;
    }

    private static void writeFrame(ImageWriter writer, BufferedImage frame, int x, int y, int delayCs,
            String disposal, int transparent) throws Exception {
        // Starts from the writer's default metadata for this frame's image type and edits its
        // native GIF tree.
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
        for (int i = 0; i < root.getLength(); i++) {
            IIOMetadataNode node = (IIOMetadataNode) root.item(i);
            if (node.getNodeName().equals("ImageDescriptor")) {
                node.setAttribute("imageLeftPosition", String.valueOf(x));
                node.setAttribute("imageTopPosition", String.valueOf(y));
            } else if (node.getNodeName().equals("GraphicControlExtension")) {
                node.setAttribute("disposalMethod", disposal);
                node.setAttribute("delayTime", String.valueOf(delayCs));
                // A negative transparent value turns the flag off; the index is then written as 0.
                node.setAttribute("transparentColorFlag", transparent >= 0 ? "TRUE" : "FALSE");
                node.setAttribute("transparentColorIndex", String.valueOf(Math.max(0, transparent)));
            }
        }
        // The edited tree must be set back on the metadata before writing, or the frame keeps the
        // defaults.
        metadata.setFromTree(format, root);
        // Appends the frame to the sequence that prepareWriteSequence opened.
        writer.writeToSequence(new IIOImage(frame, null, metadata), null);
    }
}
