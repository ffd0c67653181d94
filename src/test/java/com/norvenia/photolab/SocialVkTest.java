/*
 * Drives the social photo picker end to end under Robolectric against a local VK-like test server,
 * whose vk data folder setUp rebuilds before each test. The path runs from PhotoChooserActivity,
 * where the network is chosen, to SocialMainActivity, which starts LoginActivity. LoginActivity's
 * WebView redirect yields the token, and the picker then shows AlbumsFragment, PhotosFragment or
 * LogoutFragment. Picked uris go back to the chooser as an activity result. VkSession is saved to
 * and restored from the application context, which lets tests read the token each activity left
 * behind. The shared helpers come from SocialFacebookTest, and waitFor pumps the main looper while
 * loaders run on other threads.
 */
package com.norvenia.photolab;

import static com.norvenia.photolab.SocialFacebookTest.addPhotos;
import static com.norvenia.photolab.SocialFacebookTest.chooseNetwork;
import static com.norvenia.photolab.SocialFacebookTest.copySample;
import static com.norvenia.photolab.SocialFacebookTest.current;
import static com.norvenia.photolab.SocialFacebookTest.deleteTree;
import static com.norvenia.photolab.SocialFacebookTest.idle;
import static com.norvenia.photolab.SocialFacebookTest.openChooser;
import static com.norvenia.photolab.SocialFacebookTest.waitForGrid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.PhotoChooserActivity;
import com.norvenia.photolab.db.RecentDao;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.social.AlbumsFragment;
import com.norvenia.photolab.social.LoginFragment;
import com.norvenia.photolab.social.LogoutFragment;
import com.norvenia.photolab.social.PhotosFragment;
import com.norvenia.photolab.social.SocialMainActivity;
import com.norvenia.photolab.social.SocialType;
import com.norvenia.photolab.social.data.ImageCache;
import com.norvenia.photolab.social.vk.LoginActivity;
import com.norvenia.photolab.social.vk.VkSession;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The social picker with VK, against the VK stand-in: albums and photos made here under its data folder. */
@RunWith(RobolectricTestRunner.class)
public class SocialVkTest {
    /**
     * Application context used for the recent-photos DAO, VkSession restore and ImageCache checks,
     * so all of them see the same storage.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Account folder on the server side; the API error test deletes parts of it mid-test so later
     * requests come back as errors.
     */
    private File account;
    /**
     * Set by openChooserDialog or chooseVk; tests use it afterwards to inspect the social button
     * or to feed the picker's result back.
     */
    private ActivityController<PhotoChooserActivity> chooser;

    @Before
    public void setUp() throws IOException {
        // The logout test calls TestServers.start() again only to read baseUrl for the avatar URL.
        StandInServer server = TestServers.start();
        File vk = new File(server.dataDir, "vk");
        // Cleared first so each test sees exactly the two albums and avatar made below, even after
        // an earlier test deleted folders.
        deleteTree(vk);
        account = new File(vk, "Ivan Petrov");
        // Thirty photos make the album larger than the first page: the photo grid first shows 25,
        // and scrolling loads the other 5.
        addPhotos(new File(account, "Holidays"), 30);
        addPhotos(new File(account, "Pets"), 2);
        // The avatar the logout screen fetches, served under files/ followed by the
        // percent-encoded account folder name.
        copySample(new File(account, "avatar.jpg"));
    }

    @Test
    public void chooserCancelClosesDialogAndFreesButton() throws Exception {
        // Cancelling the network dialog must leave the chooser usable: the dialog hides, the
        // from_fb button is enabled again, and no activity is started.
        openChooserDialog().cancel();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(chooser.get().findViewById(R.id.from_fb).isEnabled());
        assertNull(shadowOf(chooser.get()).getNextStartedActivity());
    }

    @Test
    public void loginBrowsePickAndReturnToChooser() throws Exception {
        Intent socialIntent = chooseVk();
        ActivityController<SocialMainActivity> social = logIn(socialIntent);
        SocialMainActivity activity = social.get();

        // waitForGrid returns once the fragment's list grid holds 2 children, in the order
        // Holidays then Pets, with each photo count in text1.
        GridView albums = waitForGrid(social, AlbumsFragment.class, android.R.id.list, 2);
        assertEquals("Holidays", ((TextView) albums.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        assertEquals("30", ((TextView) albums.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Pets", ((TextView) albums.getChildAt(1).findViewById(android.R.id.title)).getText().toString());
        assertEquals("2", ((TextView) albums.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        shadowOf(albums).performItemClick(0);
        // 25 is the first page of the 30-photo Holidays album.
        GridView photos = waitForGrid(social, PhotosFragment.class, R.id.lvPhotos, 25);
        // A second tap on a photo takes it back.
        shadowOf(photos).performItemClick(0);
        // A second click on the same cell deselects it, so the count drops back from 1 to 0.
        shadowOf(photos).performItemClick(0);
        assertEquals(0, activity.getSelectedCount());
        shadowOf(photos).performItemClick(0);
        shadowOf(photos).performItemClick(1);
        assertEquals(2, activity.getSelectedCount());
        // Selecting photos alone never finishes the picker; only the done menu item does.
        assertFalse(activity.isFinishing());

        // Scrolling to the end loads the next page.
        photos.setSelection(24);
        // Selecting the last of the 25 loaded positions triggers the next page, so the adapter
        // count goes from 25 to 30.
        waitFor(() -> photos.getAdapter().getCount() == 30);

        // Done finishes with RESULT_OK, SOCIAL_TYPE as the VK enum ordinal, and one ImageUriPair
        // per selected photo.
        shadowOf(activity).clickMenuItem(R.id.done);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(SocialType.VK.ordinal(), result.getIntExtra("SOCIAL_TYPE", -1));
        ArrayList<ImageUriPair> uris = result.getParcelableArrayListExtra("uris");
        assertEquals(2, uris.size());

        // The result is delivered with the same intent the chooser started, and the chooser then
        // records each sourceUri in the recent table.
        shadowOf(chooser.get()).receiveResult(socialIntent, Activity.RESULT_OK, result);
        idle();
        Set<String> recent = new HashSet<>();
        // queryVisible's _id column holds the source uri string; try-with-resources closes the
        // cursor even if an assertion fails.
        try (Cursor c = new RecentDao(context).queryVisible()) {
            while (c.moveToNext()) {
                recent.add(c.getString(c.getColumnIndexOrThrow("_id")));
            }
        }
        for (ImageUriPair pair : uris) {
            assertTrue(recent.contains(pair.sourceUri.toString()));
        }

        // Next time the album picked from opens at once.
        ActivityController<SocialMainActivity> again = Robolectric.buildActivity(SocialMainActivity.class, socialIntent).setup();
        waitForGrid(again, PhotosFragment.class, R.id.lvPhotos, 25);
        assertEquals("Holidays", ((PhotosFragment) current(again)).getAlbum().getName());
    }

    @Test
    public void logoutShowsUserThenReturnsToLogin() throws Exception {
        ActivityController<SocialMainActivity> social = logIn(chooseVk());
        waitForGrid(social, AlbumsFragment.class, android.R.id.list, 2);

        // The menu item with id 4654 is what opens LogoutFragment, as the assertion after idle
        // checks.
        shadowOf(social.get()).clickMenuItem(4654);
        idle();
        assertTrue(current(social) instanceof LogoutFragment);
        TextView name = (TextView) current(social).getView().findViewById(R.id.tvUserName);
        // The user name and the avatar arrive from background loads, so the test waits rather than
        // asserting at once.
        waitFor(() -> "Ivan Petrov".equals(name.getText().toString()));
        Uri avatar = Uri.parse(TestServers.start().baseUrl() + "/vk/files/Ivan%20Petrov/avatar.jpg");
        waitFor(() -> ImageCache.isCached(context, avatar));

        // button1 on the logout screen logs out: the picker returns to LoginFragment and the
        // restored session has no token.
        current(social).getView().findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(current(social) instanceof LoginFragment);
        VkSession session = new VkSession();
        session.restore(context);
        assertNull(session.accessToken);
    }

    @Test
    public void withoutSocialTypeClosesAtOnce() {
        // The intent carries no SOCIAL_TYPE extra; only create() runs, and the activity is already
        // finishing after onCreate.
        ActivityController<SocialMainActivity> social = Robolectric.buildActivity(SocialMainActivity.class, new Intent()).create();
        assertTrue(social.get().isFinishing());
        social.destroy();
    }

    @Test
    public void apiErrorShowsAndAuthFailureLogsOut() throws Exception {
        Intent socialIntent = chooseVk();
        ActivityController<SocialMainActivity> social = logIn(socialIntent);
        GridView albums = waitForGrid(social, AlbumsFragment.class, android.R.id.list, 2);

        // The album is gone from the service when it is opened.
        deleteTree(new File(account, "Holidays"));
        shadowOf(albums).performItemClick(0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog shows the server's error message as received, and the picker stays on
        // PhotosFragment instead of leaving.
        assertEquals("Access denied: album not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(current(social) instanceof PhotosFragment);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Back returns to the album list, which must show its two items again.
        social.get().onBackPressed();
        waitForGrid(social, AlbumsFragment.class, android.R.id.list, 2);

        // The user info shows an error answer in place of the name.
        deleteTree(account);
        shadowOf(social.get()).clickMenuItem(4654);
        idle();
        TextView name = (TextView) current(social).getView().findViewById(R.id.tvUserName);
        waitFor(() -> name.getText().toString().startsWith("User authorization failed"));
        // The activity is torn down so the stale-token run below starts from a fresh picker.
        social.pause().stop().destroy();

        // A token the service no longer knows logs out on the next call.
        VkSession session = new VkSession();
        session.restore(context);
        // The token is replaced with one the server does not know, then saved so the next picker
        // restores it.
        session.accessToken = "expired";
        session.save(context);
        ActivityController<SocialMainActivity> stale = Robolectric.buildActivity(SocialMainActivity.class, socialIntent).setup();
        // The first API call fails authorisation; the picker clears the saved token, shows
        // LoginFragment and starts LoginActivity again.
        waitFor(() -> current(stale) instanceof LoginFragment);
        session.restore(context);
        assertNull(session.accessToken);
        assertEquals(LoginActivity.class.getName(), shadowOf(stale.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** PhotoChooserActivity for a template taking up to three photos, its social button pressed. */
    private AlertDialog openChooserDialog() {
        chooser = openChooser(context);
        chooser.get().findViewById(R.id.from_fb).performClick();
        idle();
        // The latest dialog is the network list that the social button opens.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Chooses VK (rows: Facebook, Instagram, VK) in the chooser's dialog; gives the intent the chooser starts. */
    private Intent chooseVk() {
        chooser = openChooser(context);
        // Row index 2 is VK; chooseNetwork returns the intent the chooser starts for it.
        return chooseNetwork(chooser, 2, SocialType.VK);
    }

    /**
     * Starts the picker logged out; it opens VK's login page at once. The stand-in's authorize page
     * redirects, and the redirect goes through the login page's WebViewClient.
     */
    private ActivityController<SocialMainActivity> logIn(Intent socialIntent) throws IOException {
        ActivityController<SocialMainActivity> social = Robolectric.buildActivity(SocialMainActivity.class, socialIntent).setup();
        // With no saved session, setup leaves the picker on LoginFragment and starts LoginActivity
        // for a result.
        assertTrue(current(social) instanceof LoginFragment);
        ShadowActivity.IntentForResult login = shadowOf(social.get()).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The picker must use request code 987, and receiveResult below replies with the same
        // intent.
        assertEquals(987, login.requestCode);
        // Paused while LoginActivity is in front and resumed after the result, following the
        // lifecycle the picker sees on a device.
        social.pause();

        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        WebView web = (WebView) loginActivity.findViewById(R.id.webVeiw);
        // Robolectric's WebView loads nothing, so the test fetches the authorize URL itself with
        // redirects off and reads the 302 Location.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        // Passing the redirect to the WebViewClient's onPageStarted lets LoginActivity take the
        // token from it and finish with RESULT_OK.
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
        assertTrue(loginActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());

        shadowOf(social.get()).receiveResult(login.intent, Activity.RESULT_OK, shadowOf(loginActivity).getResultIntent());
        social.resume();
        VkSession session = new VkSession();
        session.restore(context);
        // The saved token must equal the redirect's access_token value; the trailing '&' stops a
        // mere prefix of the value from matching.
        assertTrue(redirect.contains("access_token=" + session.accessToken + "&"));
        return social;
    }

    /** Runs the main looper until the condition holds; loaders and image tasks work on their own threads. */
    private static void waitFor(BooleanSupplier condition) {
        // Deadline of 15 seconds of wall time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each pass advances the main looper by 20 ms, so delayed posts from loaders and image
            // tasks run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, so the loop ends here on timeout.
                fail("timed out");
            }
            try {
                // The real sleep gives the worker threads time to finish.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption is turned into a test failure rather than swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
