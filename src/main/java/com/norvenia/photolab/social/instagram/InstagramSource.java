/*
 * Each API call is built by apiUrl, which adds the stored token, and sent by get, which turns an
 * error in the answer's meta into InstagramException. The album and photo loaders pass failures to
 * handleError and return null, while getUserInfo keeps the failure in its result. The token lives
 * in accessToken, which isLoggedIn and isLoggedOut both read; after init, only onLogin and logout
 * change it. Photo pages are chained by handing pagination.next_url back through the ListResult's
 * next-page slot.
 */
package com.norvenia.photolab.social.instagram;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.social.SocialCallbacks;
import com.norvenia.photolab.social.SocialController;
import com.norvenia.photolab.social.SocialMainActivity;
import com.norvenia.photolab.social.SocialType;
import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.ListResult;
import com.norvenia.photolab.social.data.LoadResult;
import com.norvenia.photolab.social.data.ObjectHolder;
import com.norvenia.photolab.social.data.Photo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instagram source. The login view opens the service's OAuth page in a WebView; the token from
 * the redirect is kept in shared preferences. The user's photos are the one album, paged by the
 * service's pagination.next_url.
 */
public class InstagramSource implements SocialController {

    static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";

    /**
     * Sent as redirect_uri on the authorize page; the login client treats any page whose URL
     * starts with this as the end of login.
     */
    static final String REDIRECT_URI = "http://localhost/instagram_login";

    private static final String PREFS = "instagram_session";

    /**
     * Id of the single album loadAlbums offers; getAlbumPhotos does not read it.
     */
    private static final String ALBUM_ID = "self";

    SherlockFragmentActivity activity;
    private SocialCallbacks callbacks;
    /**
     * Null whenever logged out.
     */
    private String accessToken;

    /**
     * An error answer of the API: meta.error_type and meta.error_message.
     */
    static class InstagramException extends Exception {
        /**
         * The meta.error_type text; handleError compares it to OAuthAccessTokenException.
         */
        final String type;

        InstagramException(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    private static String baseUrl() {
        // The system property photolab.instagram_url, when set, replaces the service host for both
        // the login page and the API calls.
        return System.getProperty("photolab.instagram_url", "https://api.instagram.com");
    }

    @Override
    public int getNameResId() {
        return SocialType.INSTAGRAM.getNameResId();
    }

    @Override
    public int getIconResId() {
        return SocialType.INSTAGRAM.getIconResId();
    }

    @Override
    public void init(SherlockFragmentActivity activity, SocialCallbacks callbacks, Bundle savedInstanceState) {
        this.activity = activity;
        this.callbacks = callbacks;
        accessToken = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("access_token", null);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public View createLoginView(LayoutInflater inflater) {
        View loginView = new View(inflater.getContext());
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(activity);
                WebView webView = new WebView(activity);
                webView.getSettings().setJavaScriptEnabled(true);
                // The login client stops loading and dismisses this dialog once the redirect
                // appears, so the dialog is not closed here.
                webView.setWebViewClient(new InstagramLoginClient(InstagramSource.this, dialog));
                dialog.setContentView(webView);
                dialog.show();
                // response_type=token asks for the token in the redirect's fragment, which is what
                // the login client parses.
                webView.loadUrl(Uri.parse(baseUrl() + "/oauth/authorize/").buildUpon()
                        .appendQueryParameter("client_id", CLIENT_ID)
                        .appendQueryParameter("redirect_uri", REDIRECT_URI)
                        .appendQueryParameter("response_type", "token")
                        .build().toString());
            }
        });
        return loginView;
    }

    /**
     * Keeps the token the login redirect brought and tells the activity, which opens the albums.
     */
    void onLogin(String token) {
        accessToken = token;
        // Written to the same preferences init reads, so the login lasts across restarts.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("access_token", token).apply();
        if (callbacks != null) {
            callbacks.onError(null);
        }
    }

    @Override
    public void logout() {
        accessToken = null;
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("access_token").apply();
        SocialMainActivity.notifySocialStateChanged(activity);
    }

    @Override
    public boolean isLoggedIn() {
        return accessToken != null;
    }

    @Override
    public boolean isLoggedOut() {
        return accessToken == null;
    }

    private String apiUrl(String path) {
        // Every API URL carries the token as the access_token query parameter, so the path
        // users/self/ becomes the base URL plus /v1/users/self/?access_token= and the token.
        return Uri.parse(baseUrl() + "/v1/" + path).buildUpon()
                .appendQueryParameter("access_token", accessToken).build().toString();
    }

    /**
     * Gets a JSON answer; an answer whose meta.code is not 200 throws its error.
     */
    private static JSONObject get(String url) throws IOException, JSONException, InstagramException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // HttpURLConnection gives the body of a status of 400 or more only through the error
            // stream, so the JSON error can still be read.
            InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            JSONObject meta = json.optJSONObject("meta");
            // The JSON meta.code decides failure, falling back to the HTTP status when meta has no
            // code; for example, meta with code 400 and error_type OAuthAccessTokenException
            // throws with that type. An answer with no meta object is returned as is.
            if (meta != null && meta.optInt("code", code) != HttpURLConnection.HTTP_OK) {
                throw new InstagramException(meta.optString("error_type"), meta.optString("error_message"));
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A rejected token logs out; while still logged in the error is shown.
     */
    private void handleError(Exception ex) {
        ex.printStackTrace();
        if (ex instanceof InstagramException && "OAuthAccessTokenException".equals(((InstagramException) ex).type)) {
            logout();
        }
        if (isLoggedIn() && activity != null && !activity.isFinishing()) {
            String message;
            // Service errors show their own message, failed connections the no_connection text,
            // and anything else error_unknown with the exception's message.
            if (ex instanceof InstagramException) {
                message = ex.getMessage();
            } else if (ex instanceof IOException) {
                message = activity.getString(R.string.no_connection);
            } else {
                message = activity.getString(R.string.error_unknown, ex.getMessage());
            }
            SocialMainActivity.broadcastError(activity, message, false);
        }
    }

    @Override
    public ListResult<Album> loadAlbums() {
        ListResult<Album> result = new ListResult<Album>();
        List<Album> albums = new ArrayList<Album>();
        try {
            JSONObject user = get(apiUrl("users/self/")).getJSONObject("data");
            // counts.media is the number of media the user has; zero gives an empty album list
            // rather than null.
            int count = user.getJSONObject("counts").optInt("media");
            if (count != 0) {
                String cover = null;
                // A second request with count=1 fetches only the newest item, whose thumbnail
                // becomes the album cover; the cover stays null when that list is empty.
                JSONArray first = get(Uri.parse(apiUrl("users/self/media/recent/")).buildUpon()
                        .appendQueryParameter("count", "1").build().toString()).optJSONArray("data");
                if (first != null && first.length() > 0) {
                    cover = new InstagramPhoto(first.getJSONObject(0)).getThumbnailUrl();
                }
                albums.add(new Album(ALBUM_ID, activity.getString(R.string.instagram_album), count, cover));
            }
        } catch (Exception ex) {
            handleError(ex);
            // Null tells the caller loading failed, unlike an empty list.
            return null;
        }
        result.setItems(albums);
        return result;
    }

    @Override
    public ListResult<Album> getAlbums(ObjectHolder nextPage) {
        // The user's photos are the only album, so there is never a next page of albums.
        return null;
    }

    @Override
    public ListResult<Photo> getAlbumPhotos(Album album) {
        // The album argument is not read, since the user's recent media is the only album.
        return fetchPhotos(apiUrl("users/self/media/recent/"));
    }

    @Override
    public ListResult<Photo> getPhotos(ObjectHolder nextPage) {
        // The value is the next_url string that fetchPhotos put in the slot, used as the whole
        // request URL, so nextPage must be a slot this source returned.
        return fetchPhotos((String) nextPage.getValue());
    }

    private ListResult<Photo> fetchPhotos(String url) {
        ListResult<Photo> result = new ListResult<Photo>();
        List<Photo> photos = new ArrayList<Photo>();
        try {
            JSONObject json = get(url);
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                // Items of another type are skipped, and an item without a type counts as an
                // image, so a page may hold fewer photos than the service sent, even none while a
                // next page exists.
                if ("image".equals(item.optString("type", "image"))) {
                    photos.add(new InstagramPhoto(item));
                }
            }
            JSONObject pagination = json.optJSONObject("pagination");
            // A missing next_url gives null, which setNextPage turns into no next page, ending the
            // paging.
            String next = pagination != null ? pagination.optString("next_url", null) : null;
            result.setItems(photos);
            result.setNextPage(next);
        } catch (Exception ex) {
            handleError(ex);
            return null;
        }
        return result;
    }

    @Override
    public LoadResult getUserInfo() {
        LoadResult userInfo = new LoadResult();
        try {
            JSONObject user = get(apiUrl("users/self/")).getJSONObject("data");
            String name = user.optString("full_name");
            // optString gives an empty string for a missing full_name, so the username is used
            // then.
            userInfo.setUserName(name.length() != 0 ? name : user.optString("username"));
            userInfo.setAvatarUrl(user.optString("profile_picture", null));
        } catch (Exception ex) {
            // Failures here skip handleError: no logout and no broadcast, only the exception kept
            // for the caller.
            ex.printStackTrace();
            userInfo.setException(ex);
        }
        return userInfo;
    }
}
