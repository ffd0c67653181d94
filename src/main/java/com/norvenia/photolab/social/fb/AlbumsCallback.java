/*
 * Turns one page of the albums listing into Album objects for the ListResult that fetchAlbums
 * returns. Each entry of the data array is parsed. Albums with a count of zero are dropped, and
 * each kept album has its cover loaded at once through owner.loadAlbumCover, a blocking request,
 * so covers are fetched one after another before the list is stored. On a failed request the error
 * is shown and the result's items and next page are never set.
 */
package com.norvenia.photolab.social.fb;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.ListResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class AlbumsCallback implements Request.Callback {
  final FacebookSocial owner;
  final ListResult<Album> result;

  AlbumsCallback(FacebookSocial owner, ListResult<Album> result) {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public void onCompleted(Response response) {
    final GraphObject graphObject = response.getGraphObject();
    final FacebookRequestError error = response.getError();
    if (graphObject != null) {
      final List<Album> albums = new ArrayList<Album>();
      final JSONArray jsonArray = (JSONArray) graphObject.getProperty("data");
      for (int i = 0; i < jsonArray.length(); i++) {
        final JSONObject jsonObject = jsonArray.optJSONObject(i);
        if (jsonObject != null) {
          try {
            final Album album = new FbAlbum(jsonObject);
            // Empty albums get no cover request and never appear in the list.
            if (album.getCount() != 0) {
              albums.add(album);
              owner.loadAlbumCover(album);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      result.setItems(albums);
      // The next-page slot carries the request for the next page, which getAlbums reads back later.
      result.setNextPage(response.getRequestForPagedResults(Response.PagingDirection.NEXT));
    } else if (error != null) {
      FbErrors.showError(owner.activity, error);
    }
  }
}
