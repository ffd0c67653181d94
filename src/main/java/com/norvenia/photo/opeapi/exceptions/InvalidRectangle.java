package com.norvenia.photo.opeapi.exceptions;

/**
 * The crop rectangle holds no part of the photo.
 */
public class InvalidRectangle extends OpeApiException
{
  public InvalidRectangle(int code, String message)
  {
    super(code, message);
  }
}
