package com.norvenia.photolab.social.instagram;

import com.norvenia.photolab.social.data.Photo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo from users/self/media/recent: fullUrl the standard resolution image, thumbnailUrl the
 * small thumbnail, as the other sources fill them.
 */
class InstagramPhoto extends Photo {

    InstagramPhoto(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getString("id");
        JSONObject caption = jsonObject.optJSONObject("caption");
        name = caption != null ? caption.optString("text") : "";
        JSONObject images = jsonObject.getJSONObject("images");
        JSONObject standard = images.getJSONObject("standard_resolution");
        fullUrl = standard.getString("url");
        width = standard.optInt("width");
        height = standard.optInt("height");
        thumbnailUrl = images.getJSONObject("thumbnail").getString("url");
    }
}
