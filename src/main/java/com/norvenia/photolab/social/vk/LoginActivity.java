/*
 * Shows a login page in a WebView with the cache and all cookies cleared, then checks each URL
 * given to handleRedirect. A URL starting with the string in b.a ends the activity; if it has no
 * error, the parts returned by b.a(url) become the token, user_id and expires_in extras of a
 * RESULT_OK result. A URL with user_denied or err=8 ends the activity with no result set.
 */
package com.norvenia.photolab.social.vk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.norvenia.ghongay.R;

/**
 * Gets authorization token, opens after user clicked button "Login"
 */
public class LoginActivity extends Activity
{
	WebView	webView;

	final void handleRedirect(String url)
	{
		if (url == null)
		{
			return;
		}
		try
		{
			// the access token is masked so that it does not end up in the log
			Log.i("Kate.LoginActivity", "url=" + url.replaceAll("access_token=[^&]*", "access_token=***"));
			if (url.startsWith(com.perm.kate.api.b.a))
			{
				if (!url.contains("error="))
				{
					String[] tokenInfo = com.perm.kate.api.b.a(url);
					Intent intent = new Intent();
					intent.putExtra("token", tokenInfo[0]);
					// If either number does not parse, the catch below runs before setResult and
					// finish, so the activity stays open.
					intent.putExtra("user_id", Long.parseLong(tokenInfo[1]));
					intent.putExtra("expires_in", Long.parseLong(tokenInfo[2]));
					setResult(RESULT_OK, intent);
				}
				// finish runs in both cases, so a URL with error= closes the activity with the
				// default cancelled result.
				finish();
			}
			else if (url.contains("error_reason=user_denied") || url.contains("err=8"))
			{
				// user denied login
				Log.i("VkLoginActivity", "User denied login. url = " + url);
				finish();
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_web_login);
		webView = (WebView) findViewById(R.id.webVeiw);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.clearCache(true);

		webView.setWebViewClient(new LoginWebViewClient(this));

		// delete all cookies
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// With no cookies from an earlier login, the page starts without an existing session.
		cookieManager.removeAllCookie();

		String loginUrl = com.perm.kate.api.b.a(VkAppConfig.appId,
				com.perm.kate.api.b.a());
		webView.loadUrl(loginUrl);
	}
}
