/*
 * Parses one page of photos into FbPhoto objects for the ListResult that fetchPhotos returns. It
 * also stores the Request for the following page, so getPhotos can continue the listing. Entries
 * that fail to parse are printed and skipped. A failed request shows the error and leaves the
 * result untouched.
 */
package com.norvenia.photolab.social.fb;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.norvenia.photolab.social.data.ListResult;
import com.norvenia.photolab.social.data.Photo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class PhotosCallback implements Request.Callback {
  final FacebookSocial owner;
  final ListResult<Photo> result;

  PhotosCallback(FacebookSocial owner, ListResult<Photo> result) {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public void onCompleted(Response response) {
    // Created up front but only stored when the graph object is present.
    final List<Photo> items = new ArrayList<Photo>();
    final GraphObject graphObject = response.getGraphObject();
    final FacebookRequestError error = response.getError();
    if (graphObject != null) {
      final JSONArray jsonArray = (JSONArray) graphObject.getProperty("data");
      for (int i = 0; i < jsonArray.length(); i++) {
        final JSONObject jsonObject = jsonArray.optJSONObject(i);
        if (jsonObject != null) {
          try {
            final Photo photo = new FbPhoto(jsonObject);
            items.add(photo);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      result.setItems(items);
      // The next-page request goes into the next-page slot for getPhotos to reuse.
      result.setNextPage(response.getRequestForPagedResults(Response.PagingDirection.NEXT));
    } else if (error != null) {
      FbErrors.showError(owner.activity, error);
    }
  }
}
