package com.norvenia.photolab.social.fb;

import com.norvenia.photolab.social.data.Album;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An album from me/albums. Until loadAlbumCover resolves it, thumbnail holds the id of the cover
 * photo, or null when the album has none.
 */
class FbAlbum extends Album {

  public FbAlbum(JSONObject jsonObject) throws JSONException {
    id = jsonObject.getString("id");
    name = jsonObject.optString("name");
    count = jsonObject.optInt("count");
    thumbnail = jsonObject.optString("cover_photo", null);
  }
}
