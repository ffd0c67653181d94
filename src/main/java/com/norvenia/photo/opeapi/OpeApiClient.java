/*
 * Sends one image-processing job to the server and returns the fetched result. processById and
 * processByName each wrap their inputs in a ProcessMethod and pass it to process. process builds
 * the XML call with XmlBuilder and posts it as a form, together with the apk hash and, when
 * present, the signed verification pair. readAnswer turns the server's answer into the result URL,
 * and process then issues a GET for that URL on the same HttpClient and wraps the response in a
 * ProcessResult. A non-200 status becomes an IOException, and an error answer becomes an
 * OpeApiException subclass chosen by its code.
 */
package com.norvenia.photo.opeapi;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.norvenia.photo.opeapi.exceptions.BadImage;
import com.norvenia.photo.opeapi.exceptions.InvalidRectangle;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photo.opeapi.methods.CollageMethod;
import com.norvenia.photo.opeapi.methods.ProcessMethod;
import com.norvenia.photo.opeapi.methods.TemplateMethod;
import com.norvenia.photolab.utils.VerificationData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client of the processing server. A call posts the XML process request with the apk hash and the
 * licence verification data; the server answers with the result's URL or an error, and the result
 * image is then fetched from that URL.
 */
public class OpeApiClient
{
  private static final String TAG = "OpeApiClient";
  /**
   * The same quality value is sent to XmlBuilder in every process call.
   */
  private static final int RESULT_QUALITY = 90;

  private final String apkSha1;
  /**
   * May be null; then only image_process_call and apk are posted.
   */
  private final VerificationData verificationData;

  public OpeApiClient(String apkSha1, VerificationData verificationData)
  {
    this.apkSha1 = apkSha1;
    this.verificationData = verificationData;
  }

  /**
   * The single image becomes a one-element array, so both entry points share process.
   */
  public ProcessResult processById(ImageItem image, long templateId, boolean animated, int size, String secondaryText) throws IOException, XmlPullParserException, OpeApiException
  {
    return process(new ImageItem[] { image }, new TemplateMethod(templateId, animated), size, secondaryText);
  }

  /**
   * text goes to the template itself when it takes a text (hasText); secondaryText is written over
   * the result by a separate method.
   */
  public ProcessResult processByName(ImageItem[] images, String name, int size, String text, String secondaryText, boolean animated, boolean hasText) throws IOException, XmlPullParserException, OpeApiException
  {
    // When hasText is false, the collage gets null instead of text. secondaryText is still passed
    // on to process either way.
    return process(images, new CollageMethod(name, hasText ? text : null, animated), size, secondaryText);
  }

  private ProcessResult process(ImageItem[] images, ProcessMethod method, int size, String text) throws IOException, XmlPullParserException, OpeApiException
  {
    // The language is the default locale's language code, for example "en". text here is the
    // secondaryText of the public methods.
    String call = XmlBuilder.buildProcessCall(images, method, size, RESULT_QUALITY, Locale.getDefault().getLanguage(), text);
    Log.v(TAG, call);

    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("image_process_call", call));
    params.add(new BasicNameValuePair("apk", this.apkSha1));
    // signed_data and signature are always sent together, or both are left out.
    if (this.verificationData != null)
    {
      params.add(new BasicNameValuePair("signed_data", this.verificationData.signedData));
      params.add(new BasicNameValuePair("signature", this.verificationData.signature));
    }

    HttpClient httpClient = new DefaultHttpClient();
    // The endpoint comes from the photolab.ope_url system property and falls back to the built-in
    // address when that property is unset.
    HttpPost post = new HttpPost(System.getProperty("photolab.ope_url", "http://opeapi.example/api/process"));
    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
    String resultUrl;
    try
    {
      HttpResponse response = httpClient.execute(post);
      // Any status other than 200 is thrown as an IOException carrying the status line's text,
      // before the body is read.
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        throw new IOException(response.getStatusLine().toString());
      HttpEntity entity = response.getEntity();
      InputStream in = entity.getContent();
      try
      {
        resultUrl = readAnswer(in);
      }
      finally
      {
        // The stream is closed even when readAnswer throws.
        in.close();
      }
    }
    finally
    {
      // Aborting the POST in finally releases it on every path, including thrown errors, before
      // the same client runs the GET.
      post.abort();
    }

    // resultUrl is non-empty here, because readAnswer returns only a non-empty URL and otherwise
    // throws.
    Uri resultUri = Uri.parse(resultUrl);
    // The GET response is passed on unread to ProcessResult, together with the parsed Uri and this
    // client.
    HttpResponse result = httpClient.execute(new HttpGet(resultUrl));
    return new ProcessResult(this, resultUri, result);
  }

  /**
   * Reads the server's answer: the result URL, or the error it describes as an exception.
   */
  private static String readAnswer(InputStream in) throws IOException, XmlPullParserException, OpeApiException
  {
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(in, "UTF-8");
    String status = null;
    String resultUrl = null;
    String code = null;
    String description = null;
    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
    {
      // Only elements at depth 2, the direct children of the root, are read. nextText leaves the
      // parser on the matching end tag, so the loop goes on from there.
      if (event != XmlPullParser.START_TAG || parser.getDepth() != 2)
        continue;
      String name = parser.getName();
      if ("status".equals(name))
        status = parser.nextText().trim();
      else if ("result_url".equals(name))
        resultUrl = parser.nextText().trim();
      else if ("err_code".equals(name))
        code = parser.nextText().trim();
      else if ("description".equals(name))
        description = parser.nextText().trim();
    }

    // The status is compared without case, so "ok" also passes. An OK status with an empty
    // result_url falls through to the error handling below.
    if ("OK".equalsIgnoreCase(status) && !TextUtils.isEmpty(resultUrl))
      return resultUrl;
    // Neither a usable URL nor an error code, for example an OK status with no result_url, is
    // treated as a malformed answer.
    if (code == null)
      throw new XmlPullParserException("no result_url and no err_code in the answer");
    int errorCode;
    try
    {
      errorCode = Integer.parseInt(code);
    }
    catch (NumberFormatException e)
    {
      // A non-numeric code, such as "abc", is reported together with its text.
      throw new XmlPullParserException("err_code " + code);
    }
    // The codes -1001 to -1004 map to their own subclasses, and any other code, such as -5, maps
    // to the base OpeApiException. description may be null when the answer has none.
    switch (errorCode)
    {
      case -1001:
        throw new NoSuchTemplate(errorCode, description);
      case -1002:
        throw new BadImage(errorCode, description);
      case -1003:
        throw new NoFace(errorCode, description);
      case -1004:
        throw new InvalidRectangle(errorCode, description);
      default:
        throw new OpeApiException(errorCode, description);
    }
  }
}
