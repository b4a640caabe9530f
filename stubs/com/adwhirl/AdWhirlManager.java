package com.adwhirl;

/**
 * Stand-in for AdWhirl's configuration manager, an outside ad service: it keeps the expiry time
 * of the ad configuration, which no server is asked for here.
 */
public class AdWhirlManager
{
  private static long configExpireTimeout;

  public static void setConfigExpireTimeout(long timeout)
  {
    configExpireTimeout = timeout;
  }
}
