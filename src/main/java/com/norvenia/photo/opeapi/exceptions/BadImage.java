/*
 * Error carrying a status code and a public uri. The message-only constructor uses code -1002, and
 * toString prefixes the quoted uri, which shows as 'null' when unset.
 */
package com.norvenia.photo.opeapi.exceptions;

public class BadImage extends OpeApiException
{
  public String uri;

  public BadImage(int code, String message)
  {
    super(code, message);
  }

  public BadImage(String message)
  {
    super(-1002, message);
  }

  @Override
  public String toString()
  {
    return "'" + this.uri + "' " + super.toString();
  }
}
