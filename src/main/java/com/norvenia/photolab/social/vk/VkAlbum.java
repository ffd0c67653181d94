package com.norvenia.photolab.social.vk;

import com.norvenia.photolab.social.data.Album;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An album from photos.getAlbums.
 */
public class VkAlbum extends Album
{
	public VkAlbum(JSONObject jo) throws JSONException
	{
		id = String.valueOf(jo.getLong("aid"));
		name = com.perm.kate.api.a_2.a(jo.optString("title"));
		count = jo.optInt("size");
		thumbnail = jo.has("thumb_src") ? jo.optString("thumb_src") : null;
	}
}
