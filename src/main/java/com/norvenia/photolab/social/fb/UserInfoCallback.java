/*
 * Fills the LoadResult that getUserInfo returns with the user's name, a 240 by 240 profile picture
 * URL and any request exception.
 */
package com.norvenia.photolab.social.fb;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.internal.ImageRequest;
import com.facebook.model.GraphUser;
import com.norvenia.photolab.social.data.LoadResult;

class UserInfoCallback implements Request.GraphUserCallback {
  final FacebookSocial owner;
  final Session session;
  final LoadResult userInfo;

  UserInfoCallback(FacebookSocial owner, Session session, LoadResult userInfo) {
    this.owner = owner;
    this.session = session;
    this.userInfo = userInfo;
  }

  @Override
  public void onCompleted(GraphUser graphUser, Response response) {
    // A response for a session that is no longer active is ignored, so a logout or switch during
    // the request leaves the name and avatar unset.
    if ((session == Session.getActiveSession()) && (graphUser != null)) {

      userInfo.setUserName(graphUser.getName());
      try {
        userInfo.setAvatarUrl(ImageRequest.getProfilePictureUrl(graphUser.getId(), 240, 240).toString());
      } catch(Exception e) {
        e.printStackTrace();
      }
    }

    // An error is recorded only when it carries an exception. An error without one leaves the
    // result with no sign of failure.
    FacebookRequestError error = response.getError();
    if(error != null) {
      if (error.getException() != null) {
        userInfo.setException(error.getException());
        error.getException().printStackTrace();
      }
    }
  }
}
