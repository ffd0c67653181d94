package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.PhotoChooserActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.controls.GifView;
import com.norvenia.photolab.controls.StickersImageView;
import com.norvenia.photolab.crop.ResultImageFragment;
import com.norvenia.photolab.crop.ResultVideoFragment;
import com.norvenia.photolab.crop.TextEntryDialog;
import com.norvenia.photolab.db.RecentDao;
import com.norvenia.photolab.db.TemplateDao;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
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

import standin.StandInServer;

/** Processing a crop through the upload and processing stand-ins, and the result screen. */
@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {
    private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00;

    private StandInServer server;
    private Application app;
    private Uploader uploader;
    private ActivityController<ResultActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestServers.start();
        app = RuntimeEnvironment.getApplication();
        // The Uploader the chooser started; OpeProcessor binds it.
        uploader = Robolectric.buildService(Uploader.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Uploader.class), uploader.onBind(null));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void cropOfAnUploadedPhotoIsShownProcessed() throws Exception {
        // 200x100 photo: red, green / blue, yellow quarters
        File photo = new File(app.getCacheDir(), "quarters.png");
        ImageIO.write(quarters(200, 100), "png", photo);
        Uri local = Uri.fromFile(photo);
        double session = 0.25;
        // the chooser's start of the Uploader with the picked photo
        uploader.onStartCommand(new Intent(app, Uploader.class).setData(local).putExtra("session_id", session), 0, 1);

        CropNRotateModel model = new CropNRotateModel(new ImageUriPair(local, null));
        model.cropNRotate.rotation = 90;
        model.cropNRotate.cropRect = new RectF(0f, 0f, 1f, 0.5f);
        ResultActivity activity = start(template(ProcessingTest::plain), session, model);

        ResultImageFragment fragment = awaitFragment(activity, ResultImageFragment.TAG);
        StickersImageView view = (StickersImageView) fragment.getView().findViewById(android.R.id.primary);
        waitFor(() -> view.getUnmodifiableSizedTransformData().getBaseWidth() > 0);

        // the photo as the Uploader put it on the upload server
        Uri remote = new RecentDao(app).getUri(local);
        BufferedImage uploaded = ImageIO.read(new File(server.dataDir, "uploads/" + remote.getLastPathSegment()));
        // turned clockwise, cut to its top half, the longest side at the processing size
        BufferedImage result = ImageIO.read(new File(fragment.getFilePath()));
        int w = uploaded.getHeight(), h = uploaded.getWidth() / 2;
        double scale = (double) DeviceUtils.getImageSizeForMemory(app) / Math.max(w, h);
        assertEquals(Math.round(w * scale), result.getWidth());
        assertEquals(Math.round(h * scale), result.getHeight());
        for (int[] q : new int[][] {{1, 1}, {3, 1}, {1, 3}, {3, 3}}) {
            int x = result.getWidth() * q[0] / 4, y = result.getHeight() * q[1] / 4;
            int turnedX = (int) (x / scale), turnedY = (int) (y / scale);
            assertEquals(dominant(uploaded.getRGB(turnedY, uploaded.getHeight() - 1 - turnedX)), dominant(result.getRGB(x, y)));
        }
        assertEquals(result.getWidth() / (float) result.getHeight(), view.getUnmodifiableSizedTransformData().getBaseWidth()
                / view.getUnmodifiableSizedTransformData().getBaseHeight(), 0.02f);
    }

    @Test
    public void animatedTemplatePlaysAGifAndTextProcessesItAgain() throws Exception {
        TemplateModel template = template(t -> t.isFeatured && t.hasText && !t.isEnabled && t.category == 1);
        CropNRotateModel model = remoteModel(goodImage());
        model.cropNRotate.rotation = 90;
        model.cropNRotate.cropRect = new RectF(0f, 0f, 1f, 0.5f);
        ResultActivity activity = start(template, 0.5, model);

        ResultVideoFragment video = awaitFragment(activity, ResultVideoFragment.TAG);
        GifView gif = (GifView) video.getView().findViewById(android.R.id.primary);
        waitFor(() -> gif.getFrameIndex() >= 0);
        int first = gif.getFrameIndex();
        waitFor(() -> gif.getFrameIndex() != first);
        byte[] plain = Files.readAllBytes(new File(video.getFilePath()).toPath());

        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.add_text, 0, 0, "add"));
        shadowOf(Looper.getMainLooper()).idle();
        TextEntryDialog dialog = (TextEntryDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(TextEntryDialog.TAG);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(android.R.id.text1)).setText("Hello");
        assertEquals("5/20", ((TextView) alert.findViewById(R.id.counter)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ResultVideoFragment again = awaitFragment(activity, ResultVideoFragment.TAG, video);
        byte[] withText = Files.readAllBytes(new File(again.getFilePath()).toPath());
        // the text is drawn near the bottom; the rest of the first frame stays as it was
        BufferedImage before = ImageIO.read(new ByteArrayInputStream(plain));
        BufferedImage after = ImageIO.read(new ByteArrayInputStream(withText));
        // turned clockwise, the top half of the photo: blue on the left, red on the right
        assertEquals(BLUE, dominant(before.getRGB(before.getWidth() / 4, before.getHeight() / 2)));
        assertEquals(RED, dominant(before.getRGB(before.getWidth() * 3 / 4, before.getHeight() / 2)));
        assertTrue(differing(before, after, 0, before.getHeight() * 3 / 4) < before.getWidth() * 2);
        assertTrue(differing(before, after, before.getHeight() * 3 / 4, before.getHeight()) > before.getWidth());
    }

    @Test
    public void processingErrorsEndAsTheResultScreenSays() throws Exception {
        String good = goodImage();
        TemplateModel known = template(ProcessingTest::plain);

        // unknown template: back to the main screen
        TemplateModel unknown = new TemplateModel(4242, "no such template", false, false, 1, new float[] {1f}, false);
        ResultActivity activity = start(unknown, 0.1, remoteModel(good));
        waitFor(activity::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        controller.pause().stop().destroy();

        // a crop holding no pixel: the screen closes
        CropNRotateModel empty = remoteModel(good);
        empty.cropNRotate.cropRect = new RectF(0.5f, 0.5f, 0.501f, 0.501f);
        activity = start(known, 0.2, empty);
        waitFor(activity::isFinishing);
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.pause().stop().destroy();

        // an image the server cannot read: the chooser opens again for the template
        File broken = new File(server.dataDir, "uploads/broken.jpg");
        Files.write(broken.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0x10, 0x20, 0x30});
        activity = start(known, 0.3, remoteModel(server.baseUrl() + "/upload/broken.jpg"));
        waitFor(activity::isFinishing);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoChooserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(known.templateId, next.getLongExtra(Intent.EXTRA_UID, 0));
    }

    @Test
    public void everyFifthResultBackAsksForARating() throws Exception {
        ResultActivity activity = start(template(ProcessingTest::plain), 0.4, remoteModel(goodImage()));
        activity.getPreferences(0).edit().putInt("result_counter", 4).commit();
        awaitFragment(activity, ResultImageFragment.TAG);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        Fragment rate = activity.getSupportFragmentManager().findFragmentByTag("RateUsDialog");
        assertNotNull(rate);
        ((AlertDialog) ((android.support.v4.app.DialogFragment) rate).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        BufferedImage patch = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_INDEXED, two);
        for (int y = 0; y < 10; y++) {
            for (int x = 5; x < 10; x++) {
                patch.getRaster().setSample(x, y, 0, 1);
            }
        }
        BufferedImage dot = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 2, new byte[2], new byte[2], new byte[2]));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            writeFrame(writer, noise, 0, 0, 7, "none", -1);
            writeFrame(writer, patch, 5, 5, 12, "restoreToBackgroundColor", 0);
            writeFrame(writer, dot, 40, 30, 0, "none", -1);
            writer.endWriteSequence();
        }
        // the frames, each on its own, as javax.imageio reads them
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        BufferedImage first = reader.read(0);
        int patchColor = reader.read(1).getRGB(7, 1);
        int dotColor = reader.read(2).getRGB(0, 0);

        GifDecoder decoder = new GifDecoder();
        decoder.read(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(128, decoder.width);
        assertEquals(96, decoder.height);
        assertEquals(3, decoder.getFrameCount());
        assertEquals(70, decoder.getDelay(0));
        assertEquals(120, decoder.getDelay(1));
        assertEquals(100, decoder.getDelay(2));

        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 128; x++) {
                assertEquals(first.getRGB(x, y), decoder.getFrame(0).getPixel(x, y));
            }
        }
        // the transparent half shows the frame below, the other half the patch
        assertEquals(first.getRGB(6, 6), decoder.getFrame(1).getPixel(6, 6));
        assertEquals(patchColor, decoder.getFrame(1).getPixel(12, 6));
        // after the patch is disposed its area is background, the rest stays
        assertEquals(0, decoder.getFrame(2).getPixel(12, 6));
        assertEquals(0, decoder.getFrame(2).getPixel(6, 6));
        assertEquals(first.getRGB(30, 30), decoder.getFrame(2).getPixel(30, 30));
        assertEquals(dotColor, decoder.getFrame(2).getPixel(40, 30));

        // cut short before any image: an error, not an empty animation
        try {
            new GifDecoder().read(new ByteArrayInputStream(bytes.toByteArray(), 0, 20));
            throw new AssertionError("no error");
        } catch (java.io.IOException expected) {
        }
    }

    // ---- helpers

    private ResultActivity start(TemplateModel template, double session, CropNRotateModel... models) {
        // the crop screen's Done: its arguments plus the models and the session
        Bundle bundle = new Bundle();
        bundle.putParcelable("template", template);
        bundle.putInt("count", models.length);
        bundle.putLong(Intent.EXTRA_UID, template.templateId);
        bundle.putString(Intent.EXTRA_TITLE, template.name);
        ImageUriPair[] uris = new ImageUriPair[models.length];
        for (int i = 0; i < models.length; i++) {
            uris[i] = models[i].imageUriPair;
        }
        bundle.putParcelableArray("uris", uris);
        bundle.putParcelableArray("CropNRotateModel", models);
        bundle.putDouble("session_id", session);
        Intent intent = new Intent(app, ResultActivity.class).putExtras(bundle);

        controller = Robolectric.buildActivity(ResultActivity.class, intent).setup();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T awaitFragment(ResultActivity activity, String tag, Fragment... not) {
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null && (not.length == 0 || f != not[0]);
        });
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Runs the processing services the result screen started. */
    private void runStartedProcessors() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (OpeProcessor.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(OpeProcessor.class, started).create().startCommand(0, 1);
            }
        }
    }

    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            runStartedProcessors();
            if (controller != null && controller.get().isFinishing() && !condition.getAsBoolean()) {
                Intent next = shadowOf(app).peekNextStartedActivity();
                throw new AssertionError("result screen closed" + (next == null ? "" : ", opened " + next));
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first template of db.sql, group by group, that matches. */
    private TemplateModel template(Predicate<TemplateModel> wanted) {
        TemplateDao dao = new TemplateDao(app);
        Cursor groups = dao.queryGroups();
        try {
            while (groups.moveToNext()) {
                Cursor templates = dao.queryByGroup(groups.getInt(0));
                try {
                    while (templates.moveToNext()) {
                        TemplateModel template = dao.getTemplate(templates.getLong(0));
                        if (wanted.test(template)) {
                            return template;
                        }
                    }
                } finally {
                    templates.close();
                }
            }
        } finally {
            groups.close();
        }
        throw new AssertionError("no such template in db.sql");
    }

    private static boolean plain(TemplateModel t) {
        return !t.isFeatured && t.category == 1;
    }

    /** A photo already on the upload server, as a pick from the recent photos. */
    private static CropNRotateModel remoteModel(String url) {
        CropNRotateModel model = new CropNRotateModel(new ImageUriPair(Uri.parse("content://media/external/images/media/1"), Uri.parse(url)));
        model.cropNRotate.rotation = 0;
        return model;
    }

    private String goodImage() throws Exception {
        File file = new File(server.dataDir, "uploads/quarters.png");
        file.getParentFile().mkdirs();
        ImageIO.write(quarters(96, 64), "png", file);
        return server.baseUrl() + "/upload/quarters.png";
    }

    private static BufferedImage quarters(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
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
            if (((rgb >> shift) & 0xff) > 128) {
                result |= 0xff << shift;
            }
        }
        return result;
    }

    private static int differing(BufferedImage a, BufferedImage b, int fromY, int toY) {
        int count = 0;
        for (int y = fromY; y < toY; y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (dominant(a.getRGB(x, y)) != dominant(b.getRGB(x, y))) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void writeFrame(ImageWriter writer, BufferedImage frame, int x, int y, int delayCs,
            String disposal, int transparent) throws Exception {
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
                node.setAttribute("transparentColorFlag", transparent >= 0 ? "TRUE" : "FALSE");
                node.setAttribute("transparentColorIndex", String.valueOf(Math.max(0, transparent)));
            }
        }
        metadata.setFromTree(format, root);
        writer.writeToSequence(new IIOImage(frame, null, metadata), null);
    }
}
