/*
 * Fills Photo fields from one JSON photo object: pid becomes the id, src_big the full URL and src
 * the thumbnail. A missing or non-numeric pid throws JSONException.
 */
package com.norvenia.photolab.social.vk;

import com.norvenia.photolab.social.data.Photo;

import org.json.JSONException;
import org.json.JSONObject;

public class VkPhoto extends Photo
{
	public VkPhoto(JSONObject jsonObject) throws JSONException
	{
		id = String.valueOf(jsonObject.getLong("pid"));
		name = com.perm.kate.api.a_2.a(jsonObject.optString("text"));
		fullUrl = jsonObject.optString("src_big");
		width = -1;
		height = -1;
		thumbnailUrl = jsonObject.optString("src");
	}
}
