/*
 * Builds an Album from one photos.getAlbums JSON object: the numeric aid becomes the string id,
 * size the count (0 when absent), and thumb_src the thumbnail, or null when the key is missing.
 */
package com.norvenia.photolab.social.vk;

import com.norvenia.photolab.social.data.Album;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An album from photos.getAlbums.
 */
public class VkAlbum extends Album
{
	public VkAlbum(JSONObject jsonObject) throws JSONException
	{
		// getLong throws JSONException when aid is missing or not a number, so the constructor
		// fails instead of leaving id unset.
		id = String.valueOf(jsonObject.getLong("aid"));
		name = com.perm.kate.api.a_2.a(jsonObject.optString("title"));
		count = jsonObject.optInt("size");
		thumbnail = jsonObject.has("thumb_src") ? jsonObject.optString("thumb_src") : null;
	}
}
