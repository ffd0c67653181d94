/*
 * Sends a tap on the logout button to the fragment, which asks its controller to log out.
 */
package com.norvenia.photolab.social;

import android.view.View;

class LogoutClickListener implements View.OnClickListener {
    final LogoutFragment fragment;

    LogoutClickListener(LogoutFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.logout();
    }
}
