/*
 * Builds the image_process_call XML request: the images get 1-based order numbers, and the main
 * method plus an optional text method are wrapped in numbered method elements. Language, result
 * size and quality are then filled in. Each method supplies its own inner XML through toXml.
 */
package com.norvenia.photo.opeapi;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.norvenia.photo.opeapi.methods.AnimatedMethod;
import com.norvenia.photo.opeapi.methods.ProcessMethod;
import com.norvenia.photo.opeapi.methods.WriteTextMethod;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class XmlBuilder
{
  /**
   * Overloads are chosen by static type, so a boolean lands here: formatParam("animation", true)
   * gives "animation=true;". Any String argument picks the Base64 overload below instead.
   */
  public static String formatParam(String name, Object value)
  {
    return name + "=" + value + ";";
  }

  public static String formatParam(String name, String value)
  {
    // One line with no trailing '='. A null value throws NullPointerException here.
    return name + "=" + Base64.encodeToString(value.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP) + ";";
  }

  private static String imagesXml(ImageItem[] images)
  {
    StringBuilder builder = new StringBuilder(250);
    for (int i = 0; i < images.length; i++)
    {
      ImageItem image = images[i];
      if (image == null)
        throw new NullPointerException("images[" + i + "] is null");
      Uri uri = image.imageUri;
      // Uri.EMPTY is rejected just like null, and both report the index.
      if (uri == null || Uri.EMPTY.equals(uri))
        throw new NullPointerException("imageUri[" + i + "] is null");
      // RectF.isEmpty is true when left >= right or top >= bottom, so a zero-size rectangle is
      // dropped and no rectf attribute is written.
      if (image.cropRect != null && !image.cropRect.isEmpty())
      {
        StringBuilder rectBuilder = new StringBuilder().append("(").append(image.cropRect.left).append(", ").append(image.cropRect.top).append(", ").append(image.cropRect.right).append(", ").append(image.cropRect.bottom).append(")");
        // A rect (0,0,1,1) with rotation 90 at index 0 gives order="1" rectf="(0.0, 0.0, 1.0,
        // 1.0)" rotation="90".
        builder.append(String.format(Locale.US, "<image_url order=\"%d\" rectf=\"%s\" rotation=\"%d\">%s</image_url>\n", i + 1, rectBuilder, image.rotation, uri));
      }
      else
      {
        builder.append(String.format(Locale.US, "<image_url order=\"%d\" rotation=\"%d\">%s</image_url>\n", i + 1, image.rotation, uri));
      }
    }
    return builder.toString();
  }

  private static String methodsXml(Collection<ProcessMethod> methods)
  {
    StringBuilder builder = new StringBuilder(250);
    Iterator<ProcessMethod> iterator = methods.iterator();
    int i = 1;
    while (iterator.hasNext())
    {
      ProcessMethod method = iterator.next();
      builder.append("\n <method order=\"").append(i).append("\">\n");
      builder.append(method.toXml());
      builder.append(" </method>\n");
      i++;
    }
    return builder.toString();
  }

  static String buildProcessCall(ImageItem[] images, ProcessMethod method, int resultSize, int resultQuality, String lang, String text)
  {
    List<ProcessMethod> methods = new LinkedList<ProcessMethod>();
    methods.add(method);
    // Text is written by a separate method unless the main method is animated
    if (!TextUtils.isEmpty(text) && (!(method instanceof AnimatedMethod) || !((AnimatedMethod)method).animated))
      methods.add(new WriteTextMethod(text));
    // The watermark is fixed at 0 and the chain stops at the first failing method. A non-animated
    // method with text yields two methods, numbered 1 and 2.
    return String.format(Locale.US, "<image_process_call>\n<lang>%s</lang>\n%s\n<result_size>%d</result_size>\n<result_quality>%d</result_quality>\n<methods_list>\n   %s\n</methods_list>\n<template_watermark>0</template_watermark>\n<abort_methods_chain_on_error>1</abort_methods_chain_on_error>\n</image_process_call>", lang, imagesXml(images), resultSize, resultQuality, methodsXml(methods));
  }
}
