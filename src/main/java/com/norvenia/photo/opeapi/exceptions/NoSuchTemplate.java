package com.norvenia.photo.opeapi.exceptions;

/**
 * The template is not known to the server.
 */
public class NoSuchTemplate extends OpeApiException
{
  public NoSuchTemplate(int code, String message)
  {
    super(code, message);
  }
}
