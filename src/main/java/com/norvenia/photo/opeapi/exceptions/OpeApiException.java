package com.norvenia.photo.opeapi.exceptions;

/**
 * An error answer of the processing server: its code and its description.
 */
public class OpeApiException extends Exception
{
  public final int code;

  public OpeApiException(int code, String message)
  {
    super(message);
    this.code = code;
  }
}
