/*
 * Forwards a login-button click to the view the controller supplied, by clicking it. With no such
 * view, the click does nothing.
 */
package com.norvenia.photolab.social;

import android.view.View;

class LoginClickListener implements View.OnClickListener {
    final LoginFragment fragment;
    final View view;

    LoginClickListener(LoginFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    public void onClick(View v) {
        if (view != null) {
            view.performClick();
        }
    }
}
