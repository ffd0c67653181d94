/*
 * Handles the response to the request loadAlbumCover makes when an album already has a non-empty
 * thumbnail value. The returned object is read as a photo, and that photo's thumbnail URL replaces
 * the album's thumbnail. Parse failures and request errors are only printed.
 */
package com.norvenia.photolab.social.fb;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.Photo;

import org.json.JSONObject;

class AlbumCoverCallback implements Request.Callback {
  final FacebookSocial owner;
  final Album album;

  AlbumCoverCallback(FacebookSocial owner, Album album) {
    this.owner = owner;
    this.album = album;
  }

  @Override
  public void onCompleted(Response response) {
    final GraphObject graphObject = response.getGraphObject();
    final FacebookRequestError error = response.getError();
    if (graphObject != null) {
      final JSONObject jsonObject = graphObject.getInnerJSONObject();
      if (jsonObject != null) {
        try {
          Photo photo = new FbPhoto(jsonObject);
          // If the object has no images list, or no image with a side of at most 240, FbPhoto
          // keeps its picture field, and that value becomes the thumbnail.
          album.setThumbnail(photo.getThumbnailUrl());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else if (error != null) {
      if (error.getException() != null) {
        error.getException().printStackTrace();
      }
    }
  }
}
