package com.heyzap.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Heyzap check-in library, an outside service: it logs each load and check-in
 * under the tag "Heyzap" instead of reaching a server.
 */
public class HeyzapLib
{
  private static final String TAG = "Heyzap";

  public static void load(Context context)
  {
    Log.i(TAG, "load " + context.getPackageName());
  }

  public static void checkin(Context context)
  {
    Log.i(TAG, "checkin " + context.getPackageName());
  }
}
