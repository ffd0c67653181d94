package com.norvenia.photolab.social.vk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The VK login kept between runs: access token, user id and the time the token expires.
 */
public class VkSession
{
	private static final String	PREFS	= "vk_session";

	public String	accessToken;
	public long		userId;
	public long		expiresAt;

	public void restore(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		accessToken = prefs.getString("access_token", null);
		userId = prefs.getLong("user_id", 0);
		expiresAt = prefs.getLong("expires_at", 0);
	}

	public void save(Context context)
	{
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("access_token", accessToken)
				.putLong("user_id", userId)
				.putLong("expires_at", expiresAt)
				.apply();
	}
}
