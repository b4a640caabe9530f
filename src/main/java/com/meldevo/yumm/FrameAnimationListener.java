/*
 * Callback told when a finite animation finishes its last pass.
 */
package com.meldevo.yumm;

public interface FrameAnimationListener
{

  public void finishedAnimation();

}
