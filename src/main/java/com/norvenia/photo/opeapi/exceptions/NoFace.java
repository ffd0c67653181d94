package com.norvenia.photo.opeapi.exceptions;

/**
 * No face was found on the photo.
 */
public class NoFace extends OpeApiException
{
  public NoFace(int code, String message)
  {
    super(code, message);
  }
}
