/*
 * Text step named "write_text" whose only parameter is the text, Base64-encoded through
 * XmlBuilder.formatParam; a null text throws when the parameters are built.
 */
package com.norvenia.photo.opeapi.methods;

import com.norvenia.photo.opeapi.XmlBuilder;

public abstract class TextMethod extends ProcessMethod
{
  protected final String text;

  public TextMethod(String text)
  {
    this.text = text;
  }

  @Override
  protected String getName()
  {
    return "write_text";
  }

  @Override
  protected String getParams()
  {
    return XmlBuilder.formatParam("text", this.text);
  }
}
