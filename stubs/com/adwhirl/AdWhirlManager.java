package com.adwhirl;

/**
 * Stand-in for AdWhirl's configuration manager, an outside ad service: no ad configuration is
 * fetched here, so there is nothing for the timeout to expire.
 */
public class AdWhirlManager
{
  public static void setConfigExpireTimeout(long timeout)
  {
  }
}
