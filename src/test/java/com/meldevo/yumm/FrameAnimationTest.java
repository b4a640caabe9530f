/*
 * Tests FrameAnimation as a bare Drawable, outside any view. The test object is its callback: each
 * invalidation counts as a shown frame, and each scheduled step is posted on a main-looper
 * Handler. It is also the finish listener, counting ends and recording the time of the latest one.
 * Each test sets a frame list, delay and loop count, starts, then lets Game.run move real time and
 * the looper clock together.
 */
package com.meldevo.yumm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.meldevo.yumm.santa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FrameAnimation on its own, decoding the game's frames through libyumm. */
@RunWith(RobolectricTestRunner.class)
public class FrameAnimationTest implements Drawable.Callback, FrameAnimationListener
{
  /**
   * scheduleDrawable posts with the drawable as token, so unscheduleDrawable removes only that
   * drawable's steps; Game.run idles this looper so they fire.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final FrameAnimation animation = new FrameAnimation(RuntimeEnvironment.getApplication());
  private int frames;
  /**
   * Counts over the whole test, so two plays on one animation give 2.
   */
  private int finished;
  private long finishedAt;

  @Before
  public void setUp()
  {
    animation.setCallback(this);
    animation.setListener(this);
    // Matches the 320x480 bitmap Game.colour draws into before sampling its middle pixel.
    animation.setBitmapSize(320, 480);
    animation.setBounds(0, 0, 320, 480);
  }

  /**
   * Returns milliseconds from start to the latest finish; finishedAt changes only on a finish, so
   * the value means something only if a pass ended within the 2000 ms run.
   */
  private long play(int[] list, int loops)
  {
    animation.setResourceList(list);
    animation.setDelayPerFrame(30);
    animation.setLoops(loops);
    long start = System.nanoTime();
    animation.start();
    Game.run(2000);
    return (finishedAt - start) / 1000000;
  }

  @Test
  public void onePassEndsOnceOnTheLastFrame()
  {
    play(new int[] {R.drawable.idle_00000, R.drawable.openmouth_00000, R.drawable.youwin_00000}, FrameAnimation.PLAY_ONCE);

    assertEquals(1, finished);
    // The last frame stays drawn after a single pass.
    assertTrue(Game.near(Game.YOUWIN, Game.colour(animation)));
    assertFalse(animation.isRunning());
  }

  @Test
  public void frameLargerThanFiftyThousandBytesPlays() throws IOException
  {
    // the win frame with a 60000-byte comment segment after its start marker
    Resources app = RuntimeEnvironment.getApplication().getResources();
    byte[] plain = app.openRawResource(R.drawable.youwin_00000).readAllBytes();
    // Extra 60004 bytes: a 2-byte marker, a 2-byte length and 60000 zero bytes of payload.
    byte[] large = new byte[plain.length + 60004];
    // Keeps the first two bytes of the frame before the inserted segment.
    System.arraycopy(plain, 0, large, 0, 2);
    large[2] = (byte) 0xFF;
    large[3] = (byte) 0xFE;
    // The length counts its own two bytes: 60002 = 234 * 256 + 98, high byte first.
    large[4] = (byte) (60002 >> 8);
    large[5] = (byte) 60002;
    // The rest of the frame starts right after the segment, at 2 + 4 + 60000 = 60006.
    System.arraycopy(plain, 2, large, 60006, plain.length - 2);
    // Any id opens a new stream over the enlarged bytes.
    Resources resources = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration())
    {
      @Override
      public InputStream openRawResource(int id)
      {
        return new ByteArrayInputStream(large);
      }
    };
    // The animation now reads its frames through these resources.
    animation.setContext(new ContextWrapper(RuntimeEnvironment.getApplication())
    {
      @Override
      public Resources getResources()
      {
        return resources;
      }
    });
    play(new int[] {R.drawable.youwin_00000}, FrameAnimation.PLAY_ONCE);

    assertEquals(1, finished);
    assertTrue(Game.near(Game.YOUWIN, Game.colour(animation)));
  }

  @Test
  public void loopsCountWholePasses()
  {
    int[] list = {R.drawable.idle_00000, R.drawable.idle_00001, R.drawable.idle_00002, R.drawable.idle_00003};
    long once = play(list, 1);
    long thrice = play(list, 3);

    assertEquals(2, finished);
    // Three passes should take about three times one pass. With once = 120 ms, the accepted range
    // is 300 to 420 ms, exclusive.
    assertTrue(once + " ms once, " + thrice + " ms three times", thrice > once * 5 / 2 && thrice < once * 7 / 2);
  }

  @Test
  public void stopHaltsFramesAndCallbacks()
  {
    animation.setResourceList(new int[] {R.drawable.idle_00000, R.drawable.openmouth_00000});
    animation.setDelayPerFrame(30);
    animation.setLoops(FrameAnimation.PLAY_LOOPED);
    animation.start();
    // At 30 ms per frame, 200 ms gives several invalidations, which shows the two-frame list is
    // looping.
    Game.run(200);
    assertTrue(frames > 2);

    animation.stop();
    int shown = frames;
    Game.run(300);

    // No invalidation after stop, so the pending step no longer shows frames.
    assertEquals(shown, frames);
    // Stopping is not reported as a finish.
    assertEquals(0, finished);
    assertFalse(animation.isRunning());
  }

  @Test
  public void delayMustBePositive()
  {
    assertThrows(IllegalArgumentException.class, () -> animation.setDelayPerFrame(0));
  }

  @Override
  public void finishedAnimation()
  {
    finished++;
    finishedAt = System.nanoTime();
  }

  @Override
  public void invalidateDrawable(Drawable who)
  {
    frames++;
  }

  @Override
  public void scheduleDrawable(Drawable who, Runnable what, long when)
  {
    // postAtTime uses uptime, the clock Robolectric's looper advances.
    handler.postAtTime(what, who, when);
  }

  @Override
  public void unscheduleDrawable(Drawable who, Runnable what)
  {
    handler.removeCallbacks(what, who);
  }
}
