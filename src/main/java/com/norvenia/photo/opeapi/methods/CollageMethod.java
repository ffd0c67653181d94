/*
 * Collage step named "collage". Its parameters are the template name in plain text, then the
 * Base64 text when it is non-empty, then "animation=true;" only when animated. For example,
 * template "t1" with empty text and animated true gives "template_name=t1;animation=true;".
 */
package com.norvenia.photo.opeapi.methods;

import android.text.TextUtils;

import com.norvenia.photo.opeapi.XmlBuilder;

public class CollageMethod extends AnimatedMethod
{
  private final String templateName;
  private final String text;

  public CollageMethod(String templateName, String text, boolean animated)
  {
    super(animated);
    this.templateName = templateName;
    this.text = text;
  }

  @Override
  protected String getName()
  {
    return "collage";
  }

  @Override
  protected String getParams()
  {
    StringBuilder builder = new StringBuilder("template_name=" + this.templateName + ";");
    if (!TextUtils.isEmpty(this.text))
      builder.append(XmlBuilder.formatParam("text", this.text));
    if (this.animated)
      builder.append(XmlBuilder.formatParam("animation", this.animated));
    return builder.toString();
  }
}
