/*
 * Handles the one-photo page that loadAlbumCover requests for an album without a thumbnail, taking
 * the album's thumbnail from that first photo.
 */
package com.norvenia.photolab.social.fb;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.Photo;

import org.json.JSONArray;
import org.json.JSONObject;

class FirstPhotoCallback implements Request.Callback {
  final FacebookSocial owner;
  final Album album;

  FirstPhotoCallback(FacebookSocial owner, Album album) {
    this.owner = owner;
    this.album = album;
  }

  @Override
  public void onCompleted(Response response) {
    final GraphObject graphObject = response.getGraphObject();
    // Request errors are neither checked nor shown. A missing graph object just ends the callback.
    if (graphObject != null) {
      final JSONArray jsonArray = (JSONArray) graphObject.getProperty("data");
      if ((jsonArray != null) && (jsonArray.length() > 0)) {
        try {
          JSONObject jsonObject = jsonArray.optJSONObject(0);
          if (jsonObject != null) {
            Photo photo = new FbPhoto(jsonObject);
            // The thumbnail URL is FbPhoto's first image with a side of at most 240. Empty data or a
            // failed request leaves the thumbnail unchanged.
            album.setThumbnail(photo.getThumbnailUrl());
          }
        } catch (Exception e) {
          // A parse failure is printed and the album is left as it was.
          e.printStackTrace();
        }
      }
    }
  }
}
