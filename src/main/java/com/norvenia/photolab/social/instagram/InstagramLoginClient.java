package com.norvenia.photolab.social.instagram;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Watches the pages the login WebView opens for the OAuth redirect, which carries the token in its
 * fragment (access_token=...); a redirect without one (a refused login) just closes the dialog.
 */
class InstagramLoginClient extends WebViewClient {

    final InstagramSource owner;
    final Dialog dialog;

    InstagramLoginClient(InstagramSource owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (url == null || !url.startsWith(InstagramSource.REDIRECT_URI)) {
            return;
        }
        view.stopLoading();
        dialog.dismiss();
        String fragment = Uri.parse(url).getFragment();
        if (fragment != null) {
            String token = Uri.parse("?" + fragment).getQueryParameter("access_token");
            if (token != null) {
                owner.onLogin(token);
            }
        }
    }
}
