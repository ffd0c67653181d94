package com.norvenia.photolab.social.vk;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands every page the login WebView opens, the redirect with the token included, to the
 * LoginActivity.
 */
class LoginWebViewClient extends WebViewClient
{
	final LoginActivity	activity;

	LoginWebViewClient(LoginActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		activity.handleRedirect(url);
	}
}
