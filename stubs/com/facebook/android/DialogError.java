package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's dialog error, reported when a dialog fails to load.
 */
public class DialogError extends Throwable
{
  public DialogError(String message)
  {
    super(message);
  }
}
