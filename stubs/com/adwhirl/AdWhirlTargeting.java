package com.adwhirl;

/**
 * Stand-in for AdWhirl's ad targeting, an outside ad service: no ad is requested here, live or
 * test, so the mode changes nothing.
 */
public class AdWhirlTargeting
{
  public static void setTestMode(boolean testMode)
  {
  }
}
