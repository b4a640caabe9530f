package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's sign-in and posting, an outside service: authorize grants a
 * session of its own at once, and dialog reports each post as done with a new post id, without
 * any network or login screen.
 */
public class Facebook
{
  /**
   * Reports how a sign-in or a dialog ended.
   */
  public interface DialogListener
  {
    void onComplete(Bundle values);

    void onFacebookError(FacebookError e);

    void onError(DialogError e);

    void onCancel();
  }

  /** How long a granted session lasts, in milliseconds. */
  private static final long SESSION_LENGTH = 60L * 60 * 1000;

  private final String appId;
  private String accessToken;
  private long accessExpires;
  private int posts;

  public Facebook(String appId)
  {
    this.appId = appId;
  }

  public String getAccessToken()
  {
    return accessToken;
  }

  public void setAccessToken(String token)
  {
    accessToken = token;
  }

  public long getAccessExpires()
  {
    return accessExpires;
  }

  public void setAccessExpires(long time)
  {
    accessExpires = time;
  }

  /**
   * A session is valid while it has a token that has not expired.
   */
  public boolean isSessionValid()
  {
    // An expiry of 0 makes the session invalid here, unlike the Facebook SDK, which treats 0 as
    // never expiring.
    return accessToken != null && System.currentTimeMillis() < accessExpires;
  }

  public void authorize(Activity activity, String[] permissions, DialogListener listener)
  {
    long now = System.currentTimeMillis();
    accessToken = appId + "|" + Long.toHexString(now) + "|" + String.join(",", permissions);
    accessExpires = now + SESSION_LENGTH;
    Bundle values = new Bundle();
    values.putString("access_token", accessToken);
    values.putString("expires_in", Long.toString(SESSION_LENGTH / 1000));
    listener.onComplete(values);
  }

  public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
  {
    posts++;
    Bundle values = new Bundle();
    values.putString("post_id", appId + "_" + action + "_" + posts);
    listener.onComplete(values);
  }

  /**
   * No login screen is started here, so no result needs handing on.
   */
  public void authorizeCallback(int requestCode, int resultCode, Intent data)
  {
  }
}
