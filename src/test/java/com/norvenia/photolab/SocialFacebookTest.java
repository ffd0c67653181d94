/*
 * Drives the social photo picker end to end, with the Facebook SDK pointed at a Graph service run
 * by the test server. setUp builds the account's albums as folders of copied sample photos in the
 * server's data folder. logIn goes from the photo chooser into SocialMainActivity, then opens an
 * SDK session from a fetched test-user token instead of the SDK's login screen. The tests poll
 * with waitFor and waitForGrid while loaders and Graph requests run on other threads, and read
 * results from the fragment shown in frgmCont. The static helpers here are also used by the
 * Instagram tests.
 */
package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.Settings;
import com.facebook.widget.LoginButton;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.PhotoChooserActivity;
import com.norvenia.photolab.db.TemplateDao;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.social.AlbumsFragment;
import com.norvenia.photolab.social.LoginFragment;
import com.norvenia.photolab.social.LogoutFragment;
import com.norvenia.photolab.social.PhotosFragment;
import com.norvenia.photolab.social.SocialMainActivity;
import com.norvenia.photolab.social.SocialType;
import com.norvenia.photolab.social.data.Album;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.GraphService;
import standin.StandInServer;

/**
 * The social picker with Facebook: the served SDK against the Graph stand-in (HTTPS), the session
 * opened from a token the stand-in gave in place of Facebook's sign-in screen. The SDK's connections
 * are opened as on Android (FacebookSdkConnections).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookSdkConnections.class)
public class SocialFacebookTest {
    /**
     * account is the folder the server lists as the user's albums, one subfolder per album; graph
     * is the base that expected album and photo URLs start with.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File account;
    private String graph;

    @Before
    public void setUp() throws IOException {
        StandInServer server = TestServers.start();
        File root = new File(server.dataDir, "facebook");
        // The folder is wiped first so that photos deleted or added by an earlier test cannot
        // change album counts.
        deleteTree(root);
        account = new File(root, "Anna Smith");
        // Holidays gets 30 photos, more than the first page of 25, so paging is exercised; Pets
        // has two files, one of them named cover.jpg.
        addPhotos(new File(account, "Holidays"), 30);
        copySample(new File(account, "Pets/cat.jpg"));
        copySample(new File(account, "Pets/cover.jpg"));
        // This points the SDK at the test server's domain; graph rebuilds the host the SDK will
        // use, so expected URLs can be written out in full.
        Settings.setFacebookDomain(GraphService.domain(server));
        graph = "https://graph." + GraphService.domain(server);
        forgetSession();
    }

    /** The SDK keeps its session and token cache across activities and tests. */
    private static void forgetSession() {
        // closeAndClearTokenInformation also drops the cached token, which could otherwise reopen
        // a session in the next test.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
    }

    @Test
    public void loginListsAlbumsWithCoversPagesPhotosAndReturnsPicks() throws Exception {
        ActivityController<SocialMainActivity> social = logIn(0);
        // The assertions expect albums in this order: Holidays at position 0 and Pets at 1.
        GridView albums = waitForGrid(social, AlbumsFragment.class, android.R.id.list, 2);
        Album holidays = (Album) albums.getAdapter().getItem(0);
        Album pets = (Album) albums.getAdapter().getItem(1);
        assertEquals("Holidays", holidays.getName());
        assertEquals(30, holidays.getCount());
        // Without a cover_photo the first photo stands in; Pets names its cover.
        assertEquals(graph + "/files/Anna%20Smith/Holidays/photo01.jpg", holidays.getThumbnail());
        assertEquals(graph + "/files/Anna%20Smith/Pets/cover.jpg", pets.getThumbnail());

        shadowOf(albums).performItemClick(0);
        // The first page shows 25 of the 30 photos; selecting position 24, the last loaded row,
        // makes the adapter fetch the remaining 5.
        GridView photos = waitForGrid(social, PhotosFragment.class, R.id.lvPhotos, 25);
        photos.setSelection(24);
        waitFor(() -> photos.getAdapter().getCount() == 30);
        // Positions are zero-based, so clicks 3 and 27 pick photo04 and photo28, and the result
        // lists them in click order.
        shadowOf(photos).performItemClick(3);
        shadowOf(photos).performItemClick(27);
        shadowOf(social.get()).clickMenuItem(R.id.done);

        assertTrue(social.get().isFinishing());
        Intent result = shadowOf(social.get()).getResultIntent();
        // The result names the network the picks came from as the SocialType ordinal, which the
        // chooser reads.
        assertEquals(SocialType.FACEBOOK.ordinal(), result.getIntExtra("SOCIAL_TYPE", -1));
        ArrayList<ImageUriPair> uris = result.getParcelableArrayListExtra("uris");
        assertEquals(graph + "/files/Anna%20Smith/Holidays/photo04.jpg", uris.get(0).sourceUri.toString());
        assertEquals(graph + "/files/Anna%20Smith/Holidays/photo28.jpg", uris.get(1).sourceUri.toString());
    }

    @Test
    public void userNameShowsAndLogoutClosesSession() throws Exception {
        ActivityController<SocialMainActivity> social = logIn(0);
        waitForGrid(social, AlbumsFragment.class, android.R.id.list, 2);

        // Clicking menu item 4654 is expected to replace the albums with a fragment holding
        // tvUserName and button1.
        shadowOf(social.get()).clickMenuItem(4654);
        idle();
        TextView name = (TextView) current(social).getView().findViewById(R.id.tvUserName);
        waitFor(() -> "Anna Smith".equals(name.getText().toString()));

        // Clicking button1 logs out, which must leave the SDK session closed and the picker back
        // on LoginFragment.
        current(social).getView().findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(current(social) instanceof LoginFragment);
        assertTrue(Session.getActiveSession().isClosed());
        // After a logout the next login asks in the web dialog rather than signing in at once.
        ViewGroup llLogin = (ViewGroup) current(social).getView().findViewById(R.id.llLogin);
        assertEquals(SessionLoginBehavior.SUPPRESS_SSO, ((LoginButton) llLogin.getChildAt(llLogin.getChildCount() - 1)).getLoginBehavior());
    }

    @Test
    public void graphErrorAnswersShow() throws Exception {
        ActivityController<SocialMainActivity> social = logIn(0);
        GridView albums = waitForGrid(social, AlbumsFragment.class, android.R.id.list, 2);

        // Removing the album folder after the list has loaded makes the server answer the photos
        // request with a Graph error for that album's id, and the dialog shows its text.
        deleteTree(new File(account, "Holidays"));
        shadowOf(albums).performItemClick(0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Something went wrong: Unsupported get request. Object with ID '"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The first activity and session are torn down so the second login starts from a new
        // chooser with no SDK session left.
        social.pause().stop().destroy();
        forgetSession();

        // A token the service does not know: the SDK's advice to log in again shows, and the SDK
        // closes the session, which takes the picker back to its login screen.
        ActivityController<SocialMainActivity> stale = logIn(-1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(context.getString(com.facebook.android.R.string.com_facebook_requesterror_reconnect),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitFor(() -> current(stale) instanceof LoginFragment);
        assertTrue(Session.getActiveSession().isClosed());
    }

    /**
     * Chooses Facebook in the chooser; the picker shows the LoginButton, whose automatic click asks
     * for Facebook's login screen. In its place the session is opened from the token of the
     * stand-in's test user (or from an unknown one for user -1); SessionCallback passes that on.
     */
    private ActivityController<SocialMainActivity> logIn(int user) throws Exception {
        Intent intent = chooseNetwork(context, 0, SocialType.FACEBOOK);
        ActivityController<SocialMainActivity> social = Robolectric.buildActivity(SocialMainActivity.class, intent).setup();
        assertTrue(current(social) instanceof LoginFragment);
        ViewGroup llLogin = (ViewGroup) current(social).getView().findViewById(R.id.llLogin);
        assertTrue(llLogin.getChildAt(llLogin.getChildCount() - 1) instanceof LoginButton);
        // setup already ran the LoginButton's automatic click, so the next started activity is the
        // SDK's LoginActivity; it is only checked, never run.
        ShadowActivity.IntentForResult login = shadowOf(social.get()).getNextStartedActivityForResult();
        assertEquals(com.facebook.LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // With user -1 this token stays, and the service does not know it, which leads to the
        // reconnect error.
        String token = "unknown";
        if (user >= 0) {
            // The test-users list for the app id in resources holds one entry per test user, and
            // data[user].access_token is that user's token.
            try (InputStream in = new URL(graph + "/v2.2/" + context.getString(R.string.facebook_app_id) + "/accounts/test-users").openStream()) {
                token = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONArray("data").getJSONObject(user).getString("access_token");
            }
        }
        Session session = new Session(context);
        Session.setActiveSession(session);
        // The main looper is idled after the session is made active and again after it opens, so
        // the work each step posts runs before the next step and before the test reads the picker.
        idle();
        // Opening from an existing token with the photo and status permissions needs no login
        // screen.
        session.open(AccessToken.createFromExistingAccessToken(token, null, null, AccessTokenSource.TEST_USER,
                Arrays.asList("user_photos", "user_status")), null);
        idle();
        return social;
    }

    /**
     * Opens PhotoChooserActivity for a template taking up to three photos, chooses row `row` of its
     * social dialog, and gives the intent the chooser starts.
     */
    static Intent chooseNetwork(Context context, int row, SocialType type) {
        return chooseNetwork(openChooser(context), row, type);
    }

    static ActivityController<PhotoChooserActivity> openChooser(Context context) {
        long templateId;
        // The template is the first row queryPopular returns, with its id in column 0, so the
        // database must hold at least one template.
        try (Cursor c = new TemplateDao(context).queryPopular()) {
            assertTrue(c.moveToFirst());
            templateId = c.getLong(0);
        }
        Intent intent = new Intent(context, PhotoChooserActivity.class)
                .putExtra(Intent.EXTRA_UID, templateId).putExtra(Intent.EXTRA_TITLE, "Template").putExtra("max", 3);
        return Robolectric.buildActivity(PhotoChooserActivity.class, intent).setup();
    }

    static Intent chooseNetwork(ActivityController<PhotoChooserActivity> chooser, int row, SocialType type) {
        // from_fb opens a dialog that lists the networks; callers pass row 0 for Facebook and row
        // 1 for Instagram.
        chooser.get().findViewById(R.id.from_fb).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(((AlertDialog) dialog).getListView()).performItemClick(row);
        idle();
        assertFalse(dialog.isShowing());
        // The chosen row must close the dialog and start SocialMainActivity for a result, carrying
        // the type's ordinal. Robolectric only records started activities, so the intent is
        // returned for the caller to build the activity from.
        ShadowActivity.IntentForResult started = shadowOf(chooser.get()).getNextStartedActivityForResult();
        assertEquals(SocialMainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(type.ordinal(), started.intent.getIntExtra("SOCIAL_TYPE", -1));
        return started.intent;
    }

    static Fragment current(ActivityController<SocialMainActivity> social) {
        // The picker swaps its screens as fragments in frgmCont, so callers look this up again on
        // each poll rather than keep it.
        return social.get().getSupportFragmentManager().findFragmentById(R.id.frgmCont);
    }

    static GridView waitForGrid(ActivityController<SocialMainActivity> social, Class<? extends Fragment> type, int gridId, int count) {
        // The wait ends only when the fragment has the given type and a view, its grid's adapter
        // holds exactly count items, and the grid has laid out children, so later clicks and
        // selections reach real rows.
        waitFor(() -> type.isInstance(current(social)) && current(social).getView() != null
                && ((GridView) current(social).getView().findViewById(gridId)).getAdapter().getCount() == count
                && ((GridView) current(social).getView().findViewById(gridId)).getChildCount() > 0);
        return (GridView) current(social).getView().findViewById(gridId);
    }

    static void idle() {
        // Runs the tasks the main looper has due now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; loaders and requests work on their own threads. */
    static void waitFor(BooleanSupplier condition) {
        // Each pass moves the main looper's clock on 20 ms so delayed posts also run, then sleeps
        // 10 ms for worker threads; after 15000 ms of wall time the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // waitFor declares no checked exceptions, so an interrupt fails the test as an
                // AssertionError.
                throw new AssertionError(e);
            }
        }
    }

    static void addPhotos(File album, int count) throws IOException {
        for (int i = 1; i <= count; i++) {
            // Names are zero-padded to two digits to match the names the tests expect; for
            // example, i = 7 gives photo07.jpg.
            copySample(new File(album, String.format("photo%02d.jpg", i)));
        }
    }

    static void copySample(File to) throws IOException {
        // Parent folders are created first so albums need no separate setup. The sample is read by
        // a path relative to the working directory, and any existing file is overwritten.
        to.getParentFile().mkdirs();
        Files.copy(new File("src/main/res/drawable-nodpi/sample1.jpg").toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static void deleteTree(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because a directory must be empty to delete, and a failed
        // delete is ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
