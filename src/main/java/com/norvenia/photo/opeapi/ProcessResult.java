/*
 * Pairs a result URI with the HTTP response it came from and the client that produced it. The URI
 * and the response must be non-null; the client is not checked.
 */
package com.norvenia.photo.opeapi;

import android.net.Uri;

import org.apache.http.HttpResponse;

public class ProcessResult
{
  final OpeApiClient client;
  public final Uri resultUri;
  public final HttpResponse response;

  public ProcessResult(OpeApiClient client, Uri uri, HttpResponse httpResponse)
  {
    this.client = client;
    if (uri == null)
      throw new NullPointerException("resultUri");
    if (httpResponse == null)
      throw new NullPointerException("response");
    this.resultUri = uri;
    this.response = httpResponse;
  }
}
