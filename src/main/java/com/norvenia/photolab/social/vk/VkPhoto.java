package com.norvenia.photolab.social.vk;

import com.norvenia.photolab.social.data.Photo;

import org.json.JSONException;
import org.json.JSONObject;

public class VkPhoto extends Photo
{
	public VkPhoto(JSONObject jo) throws JSONException
	{
		id = String.valueOf(jo.getLong("pid"));
		name = com.perm.kate.api.a_2.a(jo.optString("text"));
		fullUrl = jo.optString("src_big");
		width = -1;
		height = -1;
		thumbnailUrl = jo.optString("src");
	}
}
