/*
 * Drives PhotoChooserActivity as a user would. templateTap opens the main screen and taps a
 * popular template to get the chooser's intent, and start builds the chooser from it.
 * pickFromGallery answers the gallery pick with content URIs that GalleryProvider serves from
 * bundled samples. The tests check the crop intent, the started Uploader, RecentDao rows, swipe
 * gestures on the recent strip and the pick stack, favourites through TemplateDao, and the upload
 * error toast. setUp starts TestServers, registers the provider and clears sticky events, so an
 * error posted earlier cannot reach a later chooser.
 */
package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.CropNRotateActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.PhotoChooserActivity;
import com.norvenia.photolab.db.RecentDao;
import com.norvenia.photolab.db.TemplateDao;
import com.norvenia.photolab.events.UploadErrorEvent;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.Uploader;

import de.greenrobot.event.EventBus;
import it.sephiroth.android.library.widget.HListView;
import standin.StandInServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The photo chooser from a template tap: picks, the image stack, recents, favourite, and the upload. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ChooserTest {
    /**
     * Photos 1 to 3 map to samples 1 to 3 in GalleryProvider.
     */
    private static final Uri PHOTO1 = photo(1);
    private static final Uri PHOTO2 = photo(2);
    private static final Uri PHOTO3 = photo(3);

    /** A gallery photo; each test picks its own, as recents outlive a test. */
    private static Uri photo(int n) {
        return Uri.parse("content://media/external/images/media/" + n);
    }

    /** The gallery: content://media/external/images/media/N is bundled sample (N - 1) % 3 + 1, as a file. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * The last path segment n picks SAMPLES[(n - 1) % 3]: photo 4 gets sample1, and photo 12
         * gets sample3.
         */
        private static final int[] SAMPLES = {R.drawable.sample1, R.drawable.sample2, R.drawable.sample3};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A last segment that is not a number throws NumberFormatException.
            int n = Integer.parseInt(uri.getLastPathSegment());
            // Each open copies the sample into the cache as gallery<n>.jpg, replacing any earlier
            // copy, and opens it read-only.
            File file = new File(getContext().getCacheDir(), "gallery" + n + ".jpg");
            try (InputStream in = getContext().getResources().openRawResource(SAMPLES[(n - 1) % 3])) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so a copy failure is wrapped in
                // one.
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is typed image/jpeg, whatever its number.
            return "image/jpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No metadata is served, only file contents through openFile.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The server is kept for its baseUrl and dataDir, used to build upload URLs and to inspect
        // stored files.
        server = TestServers.start();
        Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
        // Sticky events survive between tests on the default bus; clearing them stops an old
        // UploadErrorEvent from reaching the new chooser.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The 20-second limit uses the wall clock. Each pass runs the main looper and sleeps 5 ms,
        // so background threads can progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /** The intent a tap on the main screen's popular page sends: 101 has one photo, 201 three. */
    private static Intent templateTap(boolean several) {
        MainActivity main = MainScreenTest.launch(MainScreenTest.launcherIntent()).get();
        MainScreenTest.shownIds(main, 5);
        MainScreenTest.clickItem(MainScreenTest.grid(main), several ? 1 : 0);
        // The tap must start the chooser; the intent is returned so each test can build the
        // chooser itself.
        Intent tap = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoChooserActivity.class.getName(), tap.getComponent().getClassName());
        return tap;
    }

    private static PhotoChooserActivity start(Intent tap) {
        // setup() runs create, start and resume; idling then runs what those posted.
        PhotoChooserActivity chooser = Robolectric.buildActivity(PhotoChooserActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        return chooser;
    }

    /** Taps the gallery button and answers the picker with the photo, as the gallery app does. */
    private static void pickFromGallery(PhotoChooserActivity chooser, Uri photo) {
        chooser.findViewById(R.id.gallery).performClick();
        // The gallery button must start a for-result pick with ACTION_PICK.
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // getNextStartedActivity also takes the pick off the started-activity queue, so the next
        // one read there is the crop intent.
        assertEquals(pick.intent, shadowOf(chooser).getNextStartedActivity());
        // Delivers the result to the chooser as the gallery app would, with the photo as the data
        // URI.
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        ShadowLooper.idleMainLooper();
    }

    /** The crop screen's intent, checked against the template the chooser was opened for. */
    private static ImageUriPair[] cropIntent(PhotoChooserActivity chooser, Intent tap, int count) {
        // Consumes the next started activity, which must be the crop screen.
        Intent crop = shadowOf(chooser).getNextStartedActivity();
        assertEquals(CropNRotateActivity.class.getName(), crop.getComponent().getClassName());
        // The template id must travel through the tap intent, the crop intent and the parcelled
        // TemplateModel unchanged.
        long templateId = tap.getLongExtra(Intent.EXTRA_UID, 0);
        assertEquals(templateId, crop.getLongExtra(Intent.EXTRA_UID, 0));
        assertEquals(tap.getStringExtra(Intent.EXTRA_TITLE), crop.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(templateId, ((TemplateModel) crop.getParcelableExtra("template")).templateId);
        // The count extra and the number of URI pairs must both equal the number of photos
        // expected.
        assertEquals(count, crop.getIntExtra("count", 0));
        ImageUriPair[] uris = (ImageUriPair[]) crop.getParcelableArrayExtra("uris");
        assertEquals(count, uris.length);
        return uris;
    }

    /** Presses a row, holds it, and drags it down past the strip's height: the swipe that dismisses. */
    private static void swipeAway(Activity activity, View row) {
        swipe(activity, row, row.getWidth() / 2f, MotionEvent.ACTION_UP);
    }

    /** The same swipe, pressed at x across the view (a row or the strip) and ended by the last action. */
    private static void swipe(Activity activity, View row, float across, int last) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The row's window position plus the offset gives window coordinates, which
        // dispatchTouchEvent expects.
        float x = at[0] + across;
        float y = at[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down, two moves and then the given last action, UP to finish the swipe or CANCEL to
        // abort it.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, last};
        long[] times = {0, 500, 550, 600};
        // Held past 400 ms, a short move down starts the swipe; the drag then goes past 60% of the strip.
        float[] dy = {0, 2 * ViewConfiguration.get(activity).getScaledTouchSlop(), row.getHeight(), row.getHeight()};
        for (int i = 0; i < actions.length; i++) {
            // All events share the same down time; the event time advances by the offsets in
            // times.
            MotionEvent event = MotionEvent.obtain(down, down + times[i], actions[i], x, y + dy[i], 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        // Lets a second of main-looper time pass so animations started by the gesture, such as the
        // dismiss, finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void galleryPickStartsItsUploadAndOpensCrop() throws InterruptedException {
        Intent tap = templateTap(false);
        PhotoChooserActivity chooser = start(tap);
        // The face-detection and animated icons must follow the tap's extras, shown when set and
        // gone otherwise.
        assertEquals(tap.getBooleanExtra("is_face_detect", false) ? View.VISIBLE : View.GONE,
                chooser.findViewById(R.id.iconFaceDetection).getVisibility());
        assertEquals(tap.getBooleanExtra("is_animated", false) ? View.VISIBLE : View.GONE,
                chooser.findViewById(R.id.iconAnimated).getVisibility());
        ImageView preview = (ImageView) chooser.findViewById(R.id.preview_large);
        // Waits for the template preview to load before picking.
        idleUntil(() -> preview.getDrawable() != null);
        // Captured before the pick, since the pick makes the chooser take a new session.
        double session = chooser.getSessionId();

        pickFromGallery(chooser, PHOTO1);

        // The pick starts Uploader with the photo as its data and the chooser's session id at the
        // time.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(Uploader.class.getName(), upload.getComponent().getClassName());
        assertEquals(PHOTO1, upload.getData());
        assertEquals(session, upload.getDoubleExtra("session_id", -1), 0);
        // peek leaves the crop intent in the queue for cropIntent to take.
        Intent crop = shadowOf(chooser).peekNextStartedActivity();
        ImageUriPair[] uris = cropIntent(chooser, tap, 1);
        assertEquals(PHOTO1, uris[0].sourceUri);
        // No result URI yet: the upload has only started.
        assertEquals(null, uris[0].resultUri);
        // The crop screen goes on in the upload's session; the chooser takes a new one for the next pick.
        assertEquals(session, crop.getDoubleExtra("session_id", -1), 0);
        assertNotEquals(session, chooser.getSessionId(), 0);
        assertTrue(chooser.findViewById(R.id.gallery).isEnabled());
    }

    @Test
    public void sampleAndRecentOpenCrop() throws InterruptedException {
        // A recent entry whose photo is already on the server, so picking it should open crop with
        // that URL.
        Uri remote = Uri.parse(server.baseUrl() + "/upload/earlier.jpg");
        new RecentDao(app).put(photo(4), remote);
        Intent tap = templateTap(false);
        PhotoChooserActivity chooser = start(tap);

        // Each sample view is tagged with its URL. A sample is already remote, so its source and
        // result URIs are the same.
        chooser.findViewById(R.id.sampleGroup).findViewWithTag("http://uploads.example/samples/2.jpg").performClick();
        ImageUriPair[] uris = cropIntent(chooser, tap, 1);
        Uri sample = Uri.parse("http://uploads.example/samples/2.jpg");
        assertEquals(sample, uris[0].sourceUri);
        assertEquals(sample, uris[0].resultUri);
        // A sample is on the server already: nothing is uploaded.
        assertEquals(null, shadowOf(app).getNextStartedService());

        HListView recent = (HListView) chooser.findViewById(R.id.recent);
        // The recent strip loads asynchronously; waits until it shows the row for photo 4.
        idleUntil(() -> recent.getChildCount() > 0 && rowOf(recent, photo(4)) != null);
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.recent_group).getVisibility());
        View row = rowOf(recent, photo(4));
        int[] at = new int[2];
        row.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // A down and an up inside the row, 10 px in from its corner: a tap, not a swipe.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, down + 50, action, at[0] + 10, at[1] + 10, 0);
            chooser.dispatchTouchEvent(event);
            event.recycle();
        }
        uris = cropIntent(chooser, tap, 1);
        assertEquals(photo(4), uris[0].sourceUri);
        // The stored remote URL is passed on as the result, so crop needs no upload.
        assertEquals(remote, uris[0].resultUri);
    }

    /** The recent strip's row showing the photo, or null. */
    private static View rowOf(HListView recent, Uri photo) {
        for (int i = 0; i < recent.getChildCount(); i++) {
            // Child i shows the adapter item at firstVisiblePosition + i; that item is a cursor
            // whose column 0 holds the source URI string.
            Cursor item = (Cursor) recent.getAdapter().getItem(recent.getFirstVisiblePosition() + i);
            if (photo.toString().equals(item.getString(0))) {
                return recent.getChildAt(i);
            }
        }
        return null;
    }

    private int visibleRecents() {
        // Counts the rows RecentDao reports as visible; try-with-resources closes the cursor.
        try (Cursor visible = new RecentDao(app).queryVisible()) {
            return visible.getCount();
        }
    }

    @Test
    public void swipedRecentIsHidden() throws InterruptedException {
        RecentDao recents = new RecentDao(app);
        recents.put(photo(5), Uri.parse(server.baseUrl() + "/upload/five.jpg"));
        recents.put(photo(6), Uri.parse(server.baseUrl() + "/upload/six.jpg"));
        // Counted, not assumed, since recents from other tests may be present.
        int before = visibleRecents();
        PhotoChooserActivity chooser = start(templateTap(false));
        HListView recent = (HListView) chooser.findViewById(R.id.recent);
        idleUntil(() -> rowOf(recent, photo(5)) != null && rowOf(recent, photo(6)) != null);

        swipeAway(chooser, rowOf(recent, photo(5)));

        // The strip's adapter must drop the swiped row.
        idleUntil(() -> recent.getCount() == before - 1);
        assertEquals(before - 1, visibleRecents());
        assertEquals(null, rowOf(recent, photo(5)));
        assertNotNull(rowOf(recent, photo(6)));
        // Hidden, not forgotten: a later pick of the same photo needs no new upload.
        assertNotNull(recents.getUri(photo(5)));
    }

    @Test
    public void severalPicksPileUpToTheMaximumAndGoOnTogether() {
        Intent tap = templateTap(true);
        // The template's maximum number of photos, taken from the tap intent.
        int max = tap.getIntExtra("max", 0);
        PhotoChooserActivity chooser = start(tap);
        HListView stack = (HListView) chooser.findViewById(R.id.imageStack);
        Uri[] photos = {PHOTO1, PHOTO2, PHOTO3};
        for (int i = 0; i < max; i++) {
            // Photos cycle 1, 2, 3 when the maximum is above 3.
            pickFromGallery(chooser, photos[i % 3]);
            if (i == 0) {
                // Only the first pick is checked for the hint that picks can be swiped away.
                assertEquals(app.getString(R.string.toast_swipe_to_remove), ShadowToast.getTextOfLatestToast());
            }
        }
        // Picks stay here until Done; each one's upload has started.
        assertEquals(null, shadowOf(chooser).getNextStartedActivity());
        assertEquals(max, stack.getCount());

        // One pick more than the maximum is refused with a toast, and the stack keeps its size.
        pickFromGallery(chooser, PHOTO3);
        assertEquals(app.getString(R.string.maximum_photos_achieved), ShadowToast.getTextOfLatestToast());
        assertEquals(max, stack.getCount());

        // clickMenuItem returns true when the menu item was handled.
        assertTrue(shadowOf(chooser).clickMenuItem(R.id.done));
        ImageUriPair[] uris = cropIntent(chooser, tap, max);
        for (int i = 0; i < max; i++) {
            // The crop intent lists the picks in the order they were made.
            assertEquals(photos[i % 3], uris[i].sourceUri);
        }

        // A caller that gives no max gets the template's own count, and so the stack too.
        tap.removeExtra("max");
        // The chooser built again without max must still have its stack.
        assertNotNull(start(tap).findViewById(R.id.imageStack));
    }

    @Test
    public void cancelledSwipePutsThePickBack_aSwipeOffThePicksDragsNone() {
        PhotoChooserActivity chooser = start(templateTap(true));
        HListView stack = (HListView) chooser.findViewById(R.id.imageStack);
        pickFromGallery(chooser, PHOTO1);
        pickFromGallery(chooser, PHOTO2);
        ShadowLooper.idleMainLooper();
        // The first pick's row, captured to watch its position and alpha after the gestures.
        View row = stack.getChildAt(0);
        int count = stack.getCount();

        swipe(chooser, row, row.getWidth() / 2f, MotionEvent.ACTION_CANCEL);
        // A cancelled swipe puts the row back where it was, fully opaque.
        assertEquals(0f, row.getTranslationY(), 0);
        assertEquals(1f, row.getAlpha(), 0);

        // Right of the two picks and the free slot, the strip is empty.
        swipe(chooser, stack, stack.getWidth() - 5, MotionEvent.ACTION_UP);
        // A swipe on the empty part of the strip must not remove any pick.
        assertEquals(count, stack.getCount());
        assertEquals(0f, row.getTranslationY(), 0);
    }

    @Test
    public void swipedPickLeavesTheStack() {
        Intent tap = templateTap(true);
        PhotoChooserActivity chooser = start(tap);
        HListView stack = (HListView) chooser.findViewById(R.id.imageStack);
        pickFromGallery(chooser, PHOTO1);
        pickFromGallery(chooser, PHOTO2);
        ShadowLooper.idleMainLooper();

        swipeAway(chooser, stack.getChildAt(0));

        // The stack holds the one pick left and a free slot again.
        assertEquals(2, stack.getCount());
        // The row left in the stack is fully opaque again.
        assertEquals(1.0f, stack.getChildAt(0).getAlpha(), 0);
        assertTrue(shadowOf(chooser).clickMenuItem(R.id.done));
        ImageUriPair[] uris = cropIntent(chooser, tap, 1);
        // The remaining pick, PHOTO2, is now the first and only one sent on.
        assertEquals(PHOTO2, uris[0].sourceUri);
    }

    @Test
    public void favouriteTogglesAndFollowsChangesMadeElsewhere() {
        Intent tap = templateTap(false);
        long id = tap.getLongExtra(Intent.EXTRA_UID, 0);
        TemplateDao templates = new TemplateDao(app);
        // Starts from a template that is not a favourite, whatever earlier tests left.
        templates.setFavorite(id, false);
        PhotoChooserActivity chooser = start(tap);

        assertTrue(shadowOf(chooser).clickMenuItem(R.id.favorite));
        assertEquals(app.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
        assertTrue(templates.isFavorite(id));

        // Removed on the main screen: the chooser follows, so its next tap adds it again.
        templates.setFavorite(id, false);
        // Idling lets the chooser see the change made through TemplateDao before the next tap.
        ShadowLooper.idleMainLooper();
        shadowOf(chooser).clickMenuItem(R.id.favorite);
        assertEquals(app.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
        assertTrue(templates.isFavorite(id));

        shadowOf(chooser).clickMenuItem(R.id.favorite);
        assertEquals(app.getString(R.string.favorite_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(templates.isFavorite(id));
    }

    /** Runs the Uploader as the chooser started it, and waits for its uploads. */
    private static Map<Uri, Uri> runUploader(Intent start) throws InterruptedException {
        // The service is created and given the chooser's start intent with start id 1.
        // awaitUploads waits up to 60 seconds and returns source-to-uploaded URIs; a missing key
        // means that upload failed.
        Uploader uploader = Robolectric.buildService(Uploader.class, start).create().get();
        uploader.onStartCommand(start, 0, 1);
        return uploader.awaitUploads(TimeUnit.SECONDS.toNanos(60));
    }

    @Test
    public void pickedPhotoIsUploadedOnceAndItsUrlLandsInRecents() throws Exception {
        Uri photo = photo(11);
        PhotoChooserActivity chooser = start(templateTap(false));
        int before = visibleRecents();
        pickFromGallery(chooser, photo);

        Uri url = runUploader(shadowOf(app).getNextStartedService()).get(photo);
        // An upload's URL lies under the server's /upload/ path.
        assertTrue(url.toString(), url.toString().startsWith(server.baseUrl() + "/upload/"));
        byte[] stored = new java.net.URL(url.toString()).openStream().readAllBytes();
        // The stored bytes start with FF D8, the JPEG start-of-image marker, so the photo arrived
        // as JPEG.
        assertEquals(0xff, stored[0] & 0xff);
        assertEquals(0xd8, stored[1] & 0xff);
        // The URL is recorded in recents, adding one visible row.
        assertEquals(url, new RecentDao(app).getUri(photo));
        assertEquals(before + 1, visibleRecents());

        // Picked again: the URL comes from recents and nothing more is sent.
        int files = new File(server.dataDir, "uploads").list().length;
        pickFromGallery(chooser, photo);
        assertEquals(url, runUploader(shadowOf(app).getNextStartedService()).get(photo));
        assertEquals(files, new File(server.dataDir, "uploads").list().length);
    }

    @Test
    public void refusedUploadShowsTheErrorToastAndKeepsTheChooserWithItsPicks() throws Exception {
        Intent tap = templateTap(true);
        PhotoChooserActivity chooser = start(tap);
        // Errors of another session are not this screen's: the toast below is the refused upload's.
        EventBus.getDefault().postSticky(new UploadErrorEvent(chooser.getSessionId() + 1, PHOTO2, new IOException("other")));
        ShadowLooper.idleMainLooper();

        Uri photo = photo(12);
        pickFromGallery(chooser, PHOTO1);
        // Takes the first pick's start intent off the queue, so the next one read is the second
        // pick's.
        shadowOf(app).getNextStartedService(); // its upload is not run here
        pickFromGallery(chooser, photo);
        // The stand-in cannot store it: its uploads folder is blocked by a plain file.
        File uploads = new File(server.dataDir, "uploads");
        // The real uploads folder is moved aside and a plain file put in its place; finally puts
        // it back even when an assertion fails.
        File aside = new File(server.dataDir, "uploads.aside");
        uploads.mkdirs();
        assertTrue(uploads.renameTo(aside));
        Map<Uri, Uri> uploaded;
        try {
            assertTrue(uploads.createNewFile());
            uploaded = runUploader(shadowOf(app).getNextStartedService());
        } finally {
            uploads.delete();
            aside.renameTo(uploads);
        }
        // The refused photo has no entry in the returned map.
        assertFalse(uploaded.containsKey(photo));
        // The error toast is the one with a view of its own.
        idleUntil(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null);
        TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        // The toast must carry the server's HTTP 500 reason phrase.
        assertTrue(message.getText().toString(), message.getText().toString().contains("Internal Server Error"));
        // A failed upload adds nothing to recents.
        assertEquals(null, new RecentDao(app).getUri(photo));
        // The chooser stays open with both picks, and goes on with them.
        assertFalse(chooser.isFinishing());
        assertTrue(shadowOf(chooser).clickMenuItem(R.id.done));
        // Both picks, the one uploaded elsewhere and the refused one, go on to crop in order.
        ImageUriPair[] uris = cropIntent(chooser, tap, 2);
        assertEquals(PHOTO1, uris[0].sourceUri);
        assertEquals(photo, uris[1].sourceUri);
    }
}
