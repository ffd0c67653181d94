/*
 * Turns an exception into an error broadcast through SocialMainActivity. A KException uses its own
 * message, an IOException uses the no_connection string, and anything else uses error_unknown with
 * the exception's message.
 */
package com.norvenia.photolab.social.vk;

import android.app.Activity;
import android.content.res.Resources;

import com.perm.kate.api.KException;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.social.SocialMainActivity;

import java.io.IOException;

/**
 * Gets error and shows it
 */
public class VkErrorHandler
{
	public static void showError(Activity activity, Exception ex)
	{
		// Nothing is broadcast when the activity is null or already finishing.
		if (activity == null || activity.isFinishing())
			return;
		Resources resources = activity.getResources();
		if (ex instanceof KException)
		{
			SocialMainActivity.broadcastError(activity, ex.getMessage(), false);
		}
		else if (ex instanceof IOException)
		{
			SocialMainActivity.broadcastError(activity, resources.getString(R.string.no_connection), false);
		}
		else
		{
			SocialMainActivity.broadcastError(activity, resources.getString(R.string.error_unknown, ex.getMessage()), false);
		}
	}
}
