/*
 * Fetches user info for LogoutFragment on a background thread and hands it to the fragment on the
 * main thread.
 */
package com.norvenia.photolab.social;

import android.os.AsyncTask;

import com.norvenia.photolab.social.data.LoadResult;

class UserInfoTask extends AsyncTask<Void, Void, LoadResult> {

    final LogoutFragment fragment;

    UserInfoTask(LogoutFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns null when there is no controller, and onUserInfoLoaded ignores null.
     */
    protected LoadResult fetchUserInfo(Void... v) {
        return fragment.controller != null ? fragment.controller.getUserInfo() : null;
    }

    protected void onUserInfoLoaded(LoadResult userInfo) {
        // A cancelled task or null info changes nothing, so the progress indicator stays on.
        // Exceptions thrown while updating the fragment are printed and swallowed.
        if (!isCancelled() && userInfo != null) {
            try {
                fragment.userInfo = userInfo;
                fragment.showUserInfo();
                fragment.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected LoadResult doInBackground(Void... params) {
        return fetchUserInfo(params);
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        onUserInfoLoaded(result);
    }
}
