package com.norvenia.photolab.social.fb;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Forwards session state changes to the callbacks as errors.
 */
class SessionCallback implements Session.StatusCallback {

  final FacebookSocial owner;

  SessionCallback(FacebookSocial owner){
    this.owner = owner;
  }

  @Override
  public void call(Session session, SessionState state, Exception exception) {
    // an opened session with the already known token is not reported
    if((state == SessionState.OPENED)
      && session.getAccessToken().equals(owner.accessToken)) {
      return;
    }

    // Every other state change reaches onError, and the exception may be null.
    if(owner.callbacks != null) {
      owner.callbacks.onError(exception);
    }
  }
}
