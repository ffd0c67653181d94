package com.norvenia.photolab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.crop.ProgressDialogFragment;
import com.norvenia.photolab.crop.ResultImageFragment;
import com.norvenia.photolab.services.DownloadToGallery;
import com.norvenia.photolab.services.Share;
import com.norvenia.photolab.utils.TextSticker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Saving a shown result to the gallery and sharing it, from ResultActivity's menu and share provider. */
@RunWith(RobolectricTestRunner.class)
public class SaveShareTest {
    /** The device's media provider, which MediaScannerConnection asks to scan each file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates and the test methods read the same
         * list; a concurrent list lets await poll it while scans are still being added.
         */
        static final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The argument is taken to be a file path, since the tests turn each entry back into a
            // File.
            scanned.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + scanned.size()));
            return out;
        }

        /**
         * Returning true reports a successful start so the provider can be used; the other
         * operations do nothing and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private byte[] result;
    private File resultFile;
    private String resultUrl;
    private File resultOnServer;

    @Before
    public void setUp() throws Exception {
        server = TestServers.start();
        MediaProvider.scanned.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * A photo processed as ProcessingTest does it, from the template tap through the crop screen's Done,
     * and shown; the stickers come back from the sticker editor the screen opens.
     */
    private ActivityController<ResultActivity> showResult(TextSticker... stickers) throws Exception {
        // A 64 by 48 PNG is the input photo for every shown result.
        File file = ProcessingTest.photo("photo.png", 64, 48);
        Uri photo = ProcessingTest.uploadedEarlier(file, Files.readAllBytes(file.toPath()));
        ActivityController<ResultActivity> controller = ProcessingTest.launch(ProcessingTest.tap(ProcessingTest::plain), photo, null);
        ResultActivity activity = controller.get();
        ResultImageFragment shown = ProcessingTest.awaitFragment(activity, ResultImageFragment.TAG);
        // The local file the result fragment shows; tests compare saved and shared images against
        // its size.
        resultFile = new File(shown.getFilePath());
        // The result's server URL, read from the fragment's "result_uri" argument, is what share
        // captions and the Share service must carry.
        resultUrl = shown.getArguments().getParcelable("result_uri").toString();
        // The server's copy is found by the URL's last path segment, so a URL ending in /abc.jpg
        // maps to dataDir/ope/abc.jpg.
        resultOnServer = new File(server.dataDir, "ope/" + Uri.parse(resultUrl).getLastPathSegment());
        // These bytes are kept so a later comparison can tell a straight copy (equal) from an
        // image drawn on and encoded again (different).
        result = Files.readAllBytes(resultOnServer.toPath());
        // Stickers are added only after the result is shown: the add_text item starts the sticker
        // editor, and that started intent is answered with RESULT_OK and the stickers under
        // TextSticker.NAME.
        if (stickers.length > 0) {
            activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.add_text, 0, 0, "text"));
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra(TextSticker.NAME, stickers));
        }
        return controller;
    }

    /**
     * One fixed sticker, with the text Hello and Color.RED, used wherever a test needs the result
     * drawn on.
     */
    private static TextSticker sticker() {
        return new TextSticker("Hello", 12f, Color.RED, 0, 1f, 0f, 0.5f, 0.5f);
    }

    /**
     * Polls every 20 ms for up to 20 s and fails with "timed out" after that. Each pass idles the
     * main looper so callbacks posted by background work, such as toasts, activity starts and
     * stopSelf, run. A condition that is already true returns at once without sleeping.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A null intent fails here, which means the activity started no service. Otherwise the service
     * class named in the component is loaded and built with the same intent.
     */
    private static ServiceController<?> startService(Intent intent) throws Exception {
        assertNotNull(intent);
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ServiceController<?> controller = Robolectric.buildService((Class) cls, intent).create();
        // Runs onStartCommand once, with flags 0 and start id 1.
        controller.startCommand(0, 1);
        return controller;
    }

    /**
     * An ACTION_SEND text/plain intent aimed at pkg.Send, passed to onShareTargetSelected as if
     * the user had picked that app.
     */
    private static Intent target(String pkg) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").setComponent(new ComponentName(pkg, pkg + ".Send"));
    }

    /**
     * Returns null when no toast has been shown since startup or ShadowToast.reset. Otherwise it
     * returns the text of the standard message view of the latest toast.
     */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void saveWritesTheResultWithItsStickersIntoPicturesAndHasItScanned() throws Exception {
        ResultActivity activity = showResult(sticker()).get();
        // Choosing download should only start DownloadToGallery, which this test then runs itself.
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.download, 0, 0, "save"));
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadToGallery.class.getName(), intent.getComponent().getClassName());

        ServiceController<?> service = startService(intent);
        // The service stopping itself marks the end of the save, so the scan count can be checked
        // after it.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, MediaProvider.scanned.size());
        File saved = new File(MediaProvider.scanned.get(0));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The file lands in the public Pictures folder, in a subfolder named after the app_name
        // string.
        assertEquals(new File(pictures, context.getString(R.string.app_name)), saved.getParentFile());
        BufferedImage image = ImageIO.read(saved);
        BufferedImage shown = ImageIO.read(resultFile);
        assertEquals(shown.getWidth(), image.getWidth());
        assertEquals(shown.getHeight(), image.getHeight());
        // Drawn on and encoded anew, not the result's file copied.
        assertFalse(java.util.Arrays.equals(result, Files.readAllBytes(saved.toPath())));
        // A successful save shows no toast.
        assertNull(toastText());

        // Without stickers the result is copied as it is (an animated one stays animated).
        Intent plain = new Intent(context, DownloadToGallery.class).setData(Uri.parse(resultUrl));
        ServiceController<?> second = startService(plain);
        // The second service is not awaited until it stops; the second scan alone signals that the
        // copy is written.
        await(() -> MediaProvider.scanned.size() == 2);
        assertArrayEquals(result, Files.readAllBytes(new File(MediaProvider.scanned.get(1)).toPath()));
        second.destroy();
    }

    /** The action bar's menu, as its menu view holds it. */
    private static Menu actionBarMenu(View view) {
        // Searches the view tree depth first and returns the first ActionMenuView's menu, or null
        // if there is none.
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        // The instanceof check is part of the loop condition, so a plain view ends the loop at
        // once and yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = actionBarMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    /** A tap on Share in the phone-wide bar's overflow, then on the app of the package in its submenu. */
    private static void shareThroughTheOverflow(ResultActivity activity, String pkg) throws InterruptedException {
        // Frames go by until the action bar has built its menu with the loaded result's items.
        await(() -> {
            // Each poll advances the main looper by 16 ms, about one frame, so the action bar gets
            // time to rebuild its menu.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return actionBarMenu(activity.getWindow().getDecorView()).findItem(R.id.menu_share) != null;
        });
        Menu menu = actionBarMenu(activity.getWindow().getDecorView());
        // Acts on the share item first, which fills its submenu with the target apps.
        menu.performIdentifierAction(R.id.menu_share, 0);
        SubMenu apps = menu.findItem(R.id.menu_share).getSubMenu();
        for (int i = 0; i < apps.size(); i++) {
            // The first app whose title starts with the package name is chosen.
            if (apps.getItem(i).getTitle().toString().startsWith(pkg)) {
                apps.performIdentifierAction(apps.getItem(i).getItemId(), 0);
                // Idling lets the activity handle the choice before the caller checks the started
                // service or activity.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(pkg + " is not among the " + apps.size() + " share targets");
    }

    @Test
    public void shareToAnOrdinaryAppSendsTheLinkMadeByTheShareServiceAndStillDoesAfterAStop() throws Exception {
        // Each fake app is registered as a handler of ACTION_SEND text/plain so it shows up among
        // the share targets.
        for (String pkg : new String[] {"com.example.mail", "com.example.chat", "com.instagram.android"}) {
            ComponentName app = new ComponentName(pkg, pkg + ".Send");
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        }
        ActivityController<ResultActivity> controller = showResult();
        ResultActivity activity = controller.get();
        shareThroughTheOverflow(activity, "com.example.mail");
        // A progress dialog is shown while the Share service builds the link.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(Share.class.getName(), intent.getComponent().getClassName());
        assertEquals(resultUrl, intent.getStringExtra("result_uri"));

        startService(intent);
        // The service's work ends with the activity starting the chosen app, so the test waits for
        // that start.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.mail", sent.getComponent().getPackageName());
        assertEquals(activity.getString(R.string.share_caption, resultUrl), sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.email_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The progress dialog is gone once the share has gone out.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));

        // Stopping the screen drops the share-history models the provider keeps.
        Field registry = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getDeclaredField("sDataModelRegistry");
        // The registry is a private static field, so it is read by reflection with a null
        // instance.
        registry.setAccessible(true);
        assertFalse(((Map<?, ?>) registry.get(null)).isEmpty());
        controller.pause().stop();
        assertTrue(((Map<?, ?>) registry.get(null)).isEmpty());

        // Started again, Share still lists the apps: the cached link goes straight out, Instagram gets the stream.
        controller.restart().resume();
        // Idling lets the restarted screen rebuild its action bar before the overflow is searched
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        shareThroughTheOverflow(activity, "com.example.chat");
        // No service is started the second time because the link from the first share is reused.
        assertNull(shadowOf(activity).getNextStartedService());
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.chat", sent.getComponent().getPackageName());
        assertEquals(activity.getString(R.string.share_caption, resultUrl), sent.getStringExtra(Intent.EXTRA_TEXT));
        // Without stickers Instagram gets the local result itself, with no service.
        shareThroughTheOverflow(activity, "com.instagram.android");
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(Uri.fromFile(resultFile), shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareToInstagramSendsTheImageStreamWithTheStickersDrawnIn() throws Exception {
        ResultActivity activity = showResult(sticker()).get();
        // Calls the share callback directly and skips the action bar; the source argument is null.
        activity.onShareTargetSelected(null, target("com.instagram.android"));
        startService(shadowOf(activity).getNextStartedService());
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Instagram gets an image stream rather than the caption text.
        assertEquals("image/*", sent.getType());
        assertNull(sent.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("file", stream.getScheme());
        File copy = new File(stream.getPath());
        assertEquals(ImageIO.read(resultFile).getWidth(), ImageIO.read(copy).getWidth());
        // Different bytes from the server's result show that the image was drawn on and encoded
        // again, not copied.
        assertFalse(java.util.Arrays.equals(result, Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void failedSaveAndShareShowTheErrorToastAndCancelStopsTheShare() throws Exception {
        ResultActivity activity = showResult(sticker()).get();
        // A removed, removable external storage makes saving fail with the "absent external
        // storage" error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.download, 0, 0, "save"));
        ServiceController<?> service = startService(shadowOf(activity).getNextStartedService());
        await(() -> toastText() != null);
        assertEquals(context.getString(R.string.error_io_absent_external), toastText());
        // The service stops itself on failure too.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(MediaProvider.scanned.isEmpty());

        // A result the server no longer has: the share ends with the error, not with a share.
        ShadowToast.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResultActivity gone = showResult(sticker()).get();
        // The server's copy is deleted after the result is shown, so Share's request for it fails.
        assertTrue(resultOnServer.delete());
        gone.onShareTargetSelected(null, target("com.pinterest"));
        startService(shadowOf(gone).getNextStartedService());
        await(() -> toastText() != null);
        // The error string formatted with an empty argument and trimmed gives its fixed opening,
        // since the real toast fills in whatever detail the failure gives.
        assertTrue(toastText().startsWith(context.getString(R.string.error_io, "").trim()));
        assertNull(shadowOf(gone).getNextStartedActivity());
        assertNull(gone.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));

        // Back leaves the blocking progress dialog up; cancelling it stops the Share service.
        ResultActivity cancelled = showResult().get();
        cancelled.onShareTargetSelected(null, target("com.example.mail"));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog progress = ((ProgressDialogFragment) cancelled.getSupportFragmentManager()
                .findFragmentByTag(ProgressDialogFragment.TAG)).getDialog();
        // Back alone does not dismiss the dialog, and the service keeps running.
        progress.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.isShowing());
        assertNull(shadowOf(cancelled).getNextStoppedService());
        // An explicit cancel is what stops Share.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Share.class.getName(), shadowOf(cancelled).getNextStoppedService().getComponent().getClassName());
    }
}
