package com.norvenia.photo.opeapi.methods;

/**
 * Writes the text over the result of the earlier methods.
 */
public class WriteTextMethod extends TextMethod
{
  public WriteTextMethod(String text)
  {
    super(text);
  }
}
