/*
 * Implements SocialController on the Facebook SDK, covering the login view, session state, album
 * and photo listing, and user info. init must run first, since it builds the UiLifecycleHelper
 * that the lifecycle methods forward to and registers SessionCallback for session changes. Each
 * fetch builds a Graph request, attaches a callback holding a fresh result object, and runs it
 * with executeBatchAndWait, which blocks until the callback has filled that object. Album loading
 * fans out from AlbumsCallback back into loadAlbumCover for each album. Paging reuses the
 * next-page Request that the callbacks store in the result.
 */
package com.norvenia.photolab.social.fb;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.social.SocialMainActivity;
import com.norvenia.photolab.social.SocialType;
import com.norvenia.photolab.social.SocialController;
import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.Photo;
import com.norvenia.photolab.social.data.ObjectHolder;
import com.norvenia.photolab.social.data.ListResult;
import com.norvenia.photolab.social.data.LoadResult;
import com.norvenia.photolab.social.SocialCallbacks;

import java.util.Arrays;
import java.util.List;

public class FacebookSocial implements SocialController {
  private UiLifecycleHelper lifecycleHelper;

  SherlockFragmentActivity activity;
  SocialCallbacks callbacks;
  /**
   * Token seen at the last onResume. SessionCallback skips OPENED events that carry this same
   * token.
   */
  String accessToken = null;

  private Session.StatusCallback statusCallback = new SessionCallback(this);

  // Given to each LoginButton createLoginView makes; after a logout the next login skips single
  // sign-on.
  private static SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;

  /**
   * Requested by the login button and checked by isLoggedIn against the permissions the session
   * was granted.
   */
  static final String[] readPermissions = new String[]{
    "user_photos",
    "user_status"
  };

  /**
   * The callback fills albums during the blocking call. After an error it never sets the items or
   * next page.
   */
  private ListResult<Album> fetchAlbums(Request request) {
    final ListResult<Album> albums = new ListResult<Album>();
    request.setCallback(new AlbumsCallback(this, albums));
    Request.executeBatchAndWait(request);
    return albums;
  }

  /**
   * A non-empty thumbnail is used directly as the Graph path to fetch. An empty or null one falls
   * back to the album's first photo. This runs while AlbumsCallback is still handling its own
   * response.
   */
  void loadAlbumCover(Album album) {
    Request request;
    final String thumbnail = album.getThumbnail();
    if((thumbnail != null) && (thumbnail.length() != 0)) {
      request = new Request(Session.getActiveSession(), thumbnail, null, null, new AlbumCoverCallback(this, album));
    } else {
      Bundle bundle = new Bundle();
      bundle.putString("fields", "id,name,picture,source,height,width,images");
      // Only the first photo is needed for the cover.
      bundle.putInt("limit", 1);
      String requestUri = album.getId() + "/photos";
      request = new Request(Session.getActiveSession(), requestUri, bundle, null, new FirstPhotoCallback(this, album));
    }

    Request.executeBatchAndWait(request);
  }

  @Override
  public View createLoginView(LayoutInflater inflater) {
    final LoginButton view = (LoginButton)inflater.inflate(R.layout.social_fb_login, null, false);
    view.setReadPermissions(Arrays.asList(readPermissions));
    view.setLoginBehavior(loginBehavior);
    return view;
  }

  /**
   * Same pattern as fetchAlbums. The request is either built by getAlbumPhotos or is a stored
   * next-page request.
   */
  public ListResult<Photo> fetchPhotos(Request request) {
    final ListResult<Photo> photos = new ListResult<Photo>();
    request.setCallback(new PhotosCallback(this, photos));
    Request.executeBatchAndWait(request);
    return photos;
  }

  @Override
  public ListResult<Photo> getAlbumPhotos(Album album) {
    String requestUri = album.getId() + "/photos";
    Bundle bundle = new Bundle();
    bundle.putString("fields", "id,name,picture,source,height,width,images");
    // No limit is set, so the page size is left to the server. Later pages come through getPhotos.
    Request request = new Request(Session.getActiveSession(), requestUri, bundle, null, null);
    return fetchPhotos(request);
  }

  @Override
  public ListResult<Album> getAlbums(ObjectHolder nextPage) {
    // nextPage must hold a Request, such as the next-page request stored by the callbacks. Any other
    // value fails the cast.
    return fetchAlbums((Request) nextPage.getValue());
  }

  @Override
  public void onResume() {
    // Recorded before the helper resumes, so the session callback can tell a known session
    // reopening from a new login.
    accessToken = Session.getActiveSession().getAccessToken();
    lifecycleHelper.onResume();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    lifecycleHelper.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    lifecycleHelper.onSaveInstanceState(outState);
  }

  @Override
  public void init(final SherlockFragmentActivity activity, final SocialCallbacks callbacks, Bundle savedInstanceState) {
    this.activity = activity;
    this.callbacks = callbacks;

    lifecycleHelper = new UiLifecycleHelper(activity, statusCallback);
    lifecycleHelper.onCreate(savedInstanceState);
  }

  @Override
  public ListResult<Photo> getPhotos(ObjectHolder nextPage) {
    return fetchPhotos((Request)nextPage.getValue());
  }

  @Override
  public void onPause() {
    lifecycleHelper.onPause();
  }

  @Override
  public void onDestroy() {
    lifecycleHelper.onDestroy();
  }

  @Override
  public boolean isLoggedIn() {
    Session session = Session.getActiveSession();
    // A missing or unopened session is simply not logged in.
    if(session == null || !session.isOpened()) {
      return false;
    }

    List<String> permissions = session.getPermissions();
    for (String permission : readPermissions) {
      // A session lacking any read permission is closed. For example, a session granted only
      // user_photos is logged out here and reported as not logged in.
      if (!permissions.contains(permission)) {
        logout();
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean isLoggedOut() {
    Session session = Session.getActiveSession();
    // A null session gives false here as well as from isLoggedIn, so both can be false at once.
    return (session != null) && session.isClosed();
  }

  @Override
  public ListResult<Album> loadAlbums() {
    Bundle bundle = new Bundle();
    bundle.putString("fields", "id,name,description,cover_photo,count");
    Request request = new Request(Session.getActiveSession(), "me/albums", bundle, null, null);
    return fetchAlbums(request);
  }

  @Override
  public int getNameResId() {
    return SocialType.FACEBOOK.getNameResId();
  }

  @Override
  public int getIconResId() {
    return SocialType.FACEBOOK.getIconResId();
  }

  @Override
  public LoadResult getUserInfo() {
    LoadResult userInfo = new LoadResult();
    Session session = Session.getActiveSession();

    // The callback discards the user data if the active session changed before the response
    // arrived.
    Request request = Request.newMeRequest(session, new UserInfoCallback(this, session, userInfo));
    Request.executeBatchAndWait(request);

    return userInfo;
  }

  @Override
  public void logout() {
    // The field is static, so this also applies to login views that later instances create.
    loginBehavior = SessionLoginBehavior.SUPPRESS_SSO;

    Session session = Session.getActiveSession();
    if (session != null) {
      session.closeAndClearTokenInformation();
    }
    // Notifies even when there was no session to close.
    SocialMainActivity.notifySocialStateChanged(activity);
  }
}
