package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error, reported when the service refuses a request.
 */
public class FacebookError extends RuntimeException
{
  public FacebookError(String message)
  {
    super(message);
  }
}
