package com.norvenia.photolab.social.fb;

import com.norvenia.photolab.social.data.Photo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a Photo from one Graph API photo object. fullUrl ends at the largest image seen and
 * thumbnailUrl at the first image with a side of at most 240.
 */
class FbPhoto extends Photo {

  protected FbPhoto() {
  }

  public FbPhoto(JSONObject jsonObject) throws JSONException {
    // getString throws when "id" is absent, so a photo without an id is rejected as a whole.
    id = jsonObject.getString("id");
    name = jsonObject.optString("name", "NoName");

    fullUrl = jsonObject.optString("source");
    width = jsonObject.optInt("width");
    height = jsonObject.optInt("height");
    thumbnailUrl = jsonObject.optString("picture");

    final JSONArray images = jsonObject.optJSONArray("images");
    if (images != null) {
      for (int i = 0; i < images.length(); i++) {
        final JSONObject image = images.getJSONObject(i);
        // Replaces the stored image whenever this image is taller or wider than the one stored so
        // far.
        if ((image != null)
          && ((image.optInt("height", 0) > height)
          || (image.optInt("width", 0) > width)))
            {
              fullUrl = image.optString("source");
              width = image.optInt("width");
              height = image.optInt("height");
            }

        // A missing side defaults to MAX_VALUE, so only a side that is present can match.
        // Returning stops the scan, so later images never replace fullUrl.
        if ((image != null)
          && ((image.optInt("height", Integer.MAX_VALUE) <= 240)
          || (image.optInt("width", Integer.MAX_VALUE) <= 240)))
            {
              thumbnailUrl = image.optString("source");
              return;
            }
      }
    }
  }
}
