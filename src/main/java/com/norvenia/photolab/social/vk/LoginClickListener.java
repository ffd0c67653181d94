/*
 * Starts LoginActivity for a result when the view is clicked, using the owner's activity and
 * LOGIN_REQUEST_CODE so the owner's onActivityResult can pick out the reply.
 */
package com.norvenia.photolab.social.vk;

import android.content.Intent;
import android.view.View;

class LoginClickListener implements View.OnClickListener
{
	final VkSocialSource	owner;

	LoginClickListener(VkSocialSource owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent();
		intent.setClass(owner.activity, LoginActivity.class);
		owner.activity.startActivityForResult(intent, VkSocialSource.LOGIN_REQUEST_CODE);
	}
}
