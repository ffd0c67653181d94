/*
 * Holds one input image: its URI, an optional crop rectangle, and a rotation in which a null value
 * becomes 0.
 */
package com.norvenia.photo.opeapi;

import android.graphics.RectF;
import android.net.Uri;

public class ImageItem
{
  public final RectF cropRect;
  public final Uri imageUri;
  public final int rotation;

  public ImageItem(Uri uri, RectF rect, Integer rotationValue)
  {
    this.imageUri = uri;
    this.cropRect = rect;
    this.rotation = rotationValue == null ? 0 : rotationValue.intValue();
  }
}
