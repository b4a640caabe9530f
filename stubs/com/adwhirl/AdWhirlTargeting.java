package com.adwhirl;

/**
 * Stand-in for AdWhirl's ad targeting, an outside ad service: it keeps the test-mode flag that
 * real ad requests would carry.
 */
public class AdWhirlTargeting
{
  private static boolean testMode;

  public static void setTestMode(boolean mode)
  {
    testMode = mode;
  }
}
