/*
 * Tests the Instagram side of the social picker against the test server's Instagram service, whose
 * account is a folder of copied photos: 22 in 2023, 3 in 2024 and me.jpg. Login goes through a
 * WebView dialog. logIn fetches the authorize page itself, takes its 302 redirect and hands that
 * to the WebView's client, which stores the token in the instagram_session preferences. Later
 * tests change that token or delete files to drive the picker's paging, error and logout paths,
 * using the polling and file helpers from SocialFacebookTest.
 */
package com.norvenia.photolab;

import static com.norvenia.photolab.SocialFacebookTest.addPhotos;
import static com.norvenia.photolab.SocialFacebookTest.chooseNetwork;
import static com.norvenia.photolab.SocialFacebookTest.copySample;
import static com.norvenia.photolab.SocialFacebookTest.current;
import static com.norvenia.photolab.SocialFacebookTest.deleteTree;
import static com.norvenia.photolab.SocialFacebookTest.idle;
import static com.norvenia.photolab.SocialFacebookTest.waitFor;
import static com.norvenia.photolab.SocialFacebookTest.waitForGrid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.social.AlbumsFragment;
import com.norvenia.photolab.social.LoginFragment;
import com.norvenia.photolab.social.PhotosFragment;
import com.norvenia.photolab.social.SocialMainActivity;
import com.norvenia.photolab.social.SocialType;
import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.ImageCache;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The social picker with Instagram, against the Instagram stand-in: photos made here under its data folder. */
@RunWith(RobolectricTestRunner.class)
public class SocialInstagramTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File account;
    private String files;

    @Before
    public void setUp() throws IOException {
        StandInServer server = TestServers.start();
        File root = new File(server.dataDir, "instagram");
        deleteTree(root);
        account = new File(root, "Maria Rossi");
        addPhotos(new File(account, "2023"), 22);
        addPhotos(new File(account, "2024"), 3);
        copySample(new File(account, "me.jpg"));
        // Expected photo URLs are this prefix plus the year folder and file name, with the space
        // in the account folder's name encoded as %20.
        files = server.baseUrl() + "/instagram/files/Maria%20Rossi/";
    }

    @Test
    public void loginThroughRedirectPagesPhotosAndReturnsPicks() throws Exception {
        ActivityController<SocialMainActivity> social = logIn();
        // Both year folders appear as one album of 25 photos, and the first 2023 photo is its
        // thumbnail.
        GridView albums = waitForGrid(social, AlbumsFragment.class, android.R.id.list, 1);
        Album album = (Album) albums.getAdapter().getItem(0);
        assertEquals(25, album.getCount());
        assertEquals(files + "2023/photo01.jpg", album.getThumbnail());

        shadowOf(albums).performItemClick(0);
        // Pages hold 20 photos; selecting position 19 loads the last 5.
        GridView photos = waitForGrid(social, PhotosFragment.class, R.id.lvPhotos, 20);
        photos.setSelection(19);
        waitFor(() -> photos.getAdapter().getCount() == 25);
        shadowOf(photos).performItemClick(0);
        // Positions 0 to 21 are the 22 photos of 2023 and 22 to 24 are those of 2024, so position
        // 23 is 2024/photo02.
        shadowOf(photos).performItemClick(23);
        shadowOf(social.get()).clickMenuItem(R.id.done);

        assertTrue(social.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(social.get()).getResultCode());
        Intent result = shadowOf(social.get()).getResultIntent();
        assertEquals(SocialType.INSTAGRAM.ordinal(), result.getIntExtra("SOCIAL_TYPE", -1));
        ArrayList<ImageUriPair> uris = result.getParcelableArrayListExtra("uris");
        assertEquals(files + "2023/photo01.jpg", uris.get(0).sourceUri.toString());
        assertEquals(files + "2024/photo02.jpg", uris.get(1).sourceUri.toString());
    }

    @Test
    public void userShowsAndLogoutForgetsToken() throws Exception {
        ActivityController<SocialMainActivity> social = logIn();
        waitForGrid(social, AlbumsFragment.class, android.R.id.list, 1);

        // Clicking menu item 4654 is expected to show a fragment holding tvUserName and button1.
        shadowOf(social.get()).clickMenuItem(4654);
        idle();
        TextView name = (TextView) current(social).getView().findViewById(R.id.tvUserName);
        waitFor(() -> "Maria Rossi".equals(name.getText().toString()));
        // The test also waits until me.jpg has reached ImageCache before it logs out.
        waitFor(() -> ImageCache.isCached(context, Uri.parse(files + "me.jpg")));

        current(social).getView().findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(current(social) instanceof LoginFragment);
        // Logout must leave the controller logged out and remove the stored token.
        assertFalse(social.get().getController().isLoggedIn());
        assertTrue(social.get().getController().isLoggedOut());
        assertNull(context.getSharedPreferences("instagram_session", Context.MODE_PRIVATE).getString("access_token", null));
    }

    @Test
    public void errorAnswerShowsAndRejectedTokenLogsOut() throws Exception {
        ActivityController<SocialMainActivity> social = logIn();
        GridView albums = waitForGrid(social, AlbumsFragment.class, android.R.id.list, 1);
        shadowOf(albums).performItemClick(0);
        GridView photos = waitForGrid(social, PhotosFragment.class, R.id.lvPhotos, 20);

        // The photo the next page starts after is gone when the page is asked for.
        new File(account, "2023/photo20.jpg").delete();
        photos.setSelection(19);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The server's error text reaches the dialog, and the picker stays on PhotosFragment, so
        // this error does not log out.
        assertTrue(message, message.startsWith("Invalid max_id: "));
        assertTrue(current(social) instanceof PhotosFragment);
        social.pause().stop().destroy();

        // A token the service no longer knows logs out on the next call, and the login opens again.
        context.getSharedPreferences("instagram_session", Context.MODE_PRIVATE).edit().putString("access_token", "expired").commit();
        // This is row 1 of the chooser. The new picker starts with the stored "expired" token; its
        // first request is refused, the token is cleared, and the WebView login dialog opens by
        // itself.
        ActivityController<SocialMainActivity> stale = Robolectric.buildActivity(SocialMainActivity.class,
                chooseNetwork(context, 1, SocialType.INSTAGRAM)).setup();
        waitFor(() -> current(stale) instanceof LoginFragment);
        assertNull(context.getSharedPreferences("instagram_session", Context.MODE_PRIVATE).getString("access_token", null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class) != null);
    }

    @Test
    public void afterRotationRejectedTokenOpensLoginAtOnce() throws Exception {
        ActivityController<SocialMainActivity> social = logIn();
        shadowOf(waitForGrid(social, AlbumsFragment.class, android.R.id.list, 1)).performItemClick(0);
        waitForGrid(social, PhotosFragment.class, R.id.lvPhotos, 20);
        // recreate rebuilds the activity as a rotation does, and from then on social.get() returns
        // the new instance, whose controller the receiver reads.
        social.recreate();
        GridView photos = waitForGrid(social, PhotosFragment.class, R.id.lvPhotos, 20);

        // The next page goes through the new activity's source: the token it is refused logs that
        // source out, once, and the login opens.
        List<Boolean> loggedOut = new ArrayList<>();
        // For each state broadcast this records whether the new activity's controller already
        // counts as logged out; exactly one broadcast, with true, is expected.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                loggedOut.add(social.get().getController().isLoggedOut());
            }
        }, new IntentFilter("ACTION_SOCIAL_STATE_CHANGED"));
        // With the whole account folder gone, the server refuses the token on the next page
        // request.
        deleteTree(account);
        photos.setSelection(19);
        waitFor(() -> current(social) instanceof LoginFragment);
        assertEquals(Arrays.asList(true), loggedOut);
    }

    /**
     * Chooses Instagram; the picker starts logged out and its login view opens the service's
     * authorize page in a WebView at once. The stand-in redirects, and the redirect goes through
     * the WebView's client.
     */
    private ActivityController<SocialMainActivity> logIn() throws IOException {
        Intent intent = chooseNetwork(context, 1, SocialType.INSTAGRAM);
        ActivityController<SocialMainActivity> social = Robolectric.buildActivity(SocialMainActivity.class, intent).setup();
        assertTrue(current(social) instanceof LoginFragment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = find(dialog.getWindow().getDecorView(), WebView.class);

        // ShadowWebView only records the URL it is asked to load, so the page is fetched here with
        // redirects off to read the 302 and its Location header.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        // The redirect is passed to the client's onPageStarted; the client must then read the
        // token, store it and close the dialog.
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
        idle();
        assertFalse(dialog.isShowing());
        String token = context.getSharedPreferences("instagram_session", Context.MODE_PRIVATE).getString("access_token", null);
        // The redirect carries the token after #access_token=, and exactly that value must be
        // stored.
        assertTrue(redirect.endsWith("#access_token=" + token));
        return social;
    }

    /**
     * Searches the view tree depth first and returns the first view of the type in pre-order, or
     * null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
