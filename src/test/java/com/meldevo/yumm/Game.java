package com.meldevo.yumm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.meldevo.yumm.santa.R;
import com.meldevo.yumm.santa.YummSanta;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Launches YummSanta as Android would and drives it: real time (which FrameAnimation reads) and
 * Robolectric's clock (which runs its ticks and the game's timers) move together.
 */
class Game
{
  /**
   * These are the expected centre colours of each animation as 0xRRGGBB, matched through near.
   */
  static final int IDLE = 0x2E6FD8, OPENMOUTH = 0xF08A24, OPM_IDLE = 0x8E44AD, OM_TO_YOULOSE = 0x8B5A2B,
      COUNTING = 0x16A085, POINTING = 0x7F8C1D, SHUTTINGM = 0x505A64, BLOOD = 0x8B0000,
      YOULOSE = 0xF2E6D9, YOUWIN = 0x402040, TICKLING = 0xE84393, HAPPYNY = 0x101848;

  final List<MediaPlayer> players = new ArrayList<>();
  final ActivityController<YummSanta> controller;
  final YummSanta activity;

  Game()
  {
    // The self-rescheduling frame loop would keep the looper busy forever otherwise.
    ShadowChoreographer.setPaused(true);
    // Every track reports 600000 ms with no preparation delay, so the music does not end during a
    // test.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 0);
      info.scheduleEventAtOffset(600000, (player, shadow) -> { });
      return info;
    });
    // This holds every MediaPlayer the game creates, in creation order; tests read the first and
    // the last.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    controller = Robolectric.buildActivity(YummSanta.class).setup();
    activity = controller.get();
  }

  /** Moves real time and the main looper's clock on together: the looper follows the real time that passed. */
  static void run(long ms)
  {
    long start = System.nanoTime();
    for (long moved = 0; moved < ms; )
    {
      try
      {
        Thread.sleep(5);
      }
      catch (InterruptedException e)
      {
        throw new AssertionError(e);
      }
      // This is the real milliseconds passed, capped at ms, less what was already moved. With ms
      // 10 and wakes at 6 and 11 ms, the steps are 6 and 4.
      long step = Math.min((System.nanoTime() - start) / 1000000, ms) - moved;
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
      moved += step;
    }
  }

  /** Runs until the condition holds, failing after the given time. */
  void runUntil(String what, long ms, BooleanSupplier condition)
  {
    // This counts looper time, not real time, at 10 ms per round. The condition is checked first,
    // so one that already holds runs nothing.
    for (long t = 0; !condition.getAsBoolean(); t += 10)
    {
      assertTrue("timed out waiting for " + what, t < ms);
      run(10);
    }
  }

  YummAnimation animation()
  {
    return (YummAnimation) ((ImageView) activity.findViewById(R.id.animation)).getDrawable();
  }

  int[] frames(String name, int first, int last)
  {
    // The range is inclusive, so idle 0 to 21 gives 22 ids; a missing name gives id 0 in its
    // place.
    int[] ids = new int[last - first + 1];
    for (int i = first; i <= last; i++)
      ids[i - first] = activity.getResources().getIdentifier(String.format("%s_%05d", name, i), "drawable",
          activity.getPackageName());
    return ids;
  }

  boolean playing(String name, int first, int last)
  {
    return Arrays.equals(frames(name, first, last), animation().getResourceList());
  }

  void runUntilPlaying(String name, int first, int last, long ms)
  {
    runUntil(name, ms, () -> playing(name, first, last));
  }

  /** The colour in the middle of the picture as the animation draws it, without alpha. */
  int colour()
  {
    return colour(animation());
  }

  static int colour(Drawable drawable)
  {
    Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
    drawable.draw(new Canvas(screen));
    return screen.getPixel(160, 200) & 0xFFFFFF;
  }

  /** Whether a colour is the given one, within what JPEG and RGB_565 change. */
  static boolean near(int expected, int actual)
  {
    // Each 8-bit channel may differ by up to 12: 0x402040 matches 0x4C2040 but not 0x4D2040.
    for (int shift = 0; shift < 24; shift += 8)
      if (Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) > 12)
        return false;
    return true;
  }

  /** The texts the animation draws, each with its colour, as "text#RRGGBB". */
  List<String> texts()
  {
    List<String> texts = new ArrayList<>();
    Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888))
    {
      @Override
      public void drawText(String text, float x, float y, Paint paint)
      {
        // Only this drawText overload is recorded; text drawn through other overloads is missed.
        texts.add(String.format("%s#%06X", text, paint.getColor() & 0xFFFFFF));
      }
    };
    animation().draw(canvas);
    return texts;
  }

  /** Touches at a position given in percent of the 320x480 picture, as onTouchEvent maps it. */
  void touch(int action, int xPercent, int yPercent)
  {
    float coef = animation().getScaleCoef();
    // The picture is scaled, moved down by deltaY, and 1 px is added. With coef 2, y at 20% lands
    // at deltaY + 193.
    touchAt(action, xPercent * 320 * coef / 100 + 1, yPercent * 480 * coef / 100 + animation().getDeltaY() + 1);
  }

  void touchAt(int action, float x, float y)
  {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    activity.dispatchTouchEvent(event);
    event.recycle();
  }

  void tap(int xPercent, int yPercent)
  {
    touch(MotionEvent.ACTION_DOWN, xPercent, yPercent);
    touch(MotionEvent.ACTION_UP, xPercent, yPercent);
  }

  /** From idle, a tap opens the mouth; returns once it waits for a finger. */
  void openMouth()
  {
    runUntil("the splash to hide", 1500, () -> activity.findViewById(R.id.splashscreen).getVisibility() == View.GONE);
    runUntilPlaying("idle", 0, 21, 5000);
    tap(50, 20);
    runUntilPlaying("opm_idle", 0, 8, 3000);
  }

  /** Opens the mouth, puts a finger in and holds it until the mouth starts to chop. */
  void holdUntilChop()
  {
    openMouth();
    touch(MotionEvent.ACTION_DOWN, 50, 50);
    runUntilPlaying("shuttingm", 0, 4, 10000);
  }

  /** A whole round, won by lifting the finger during the chop; returns once idle plays again. */
  void win()
  {
    holdUntilChop();
    touch(MotionEvent.ACTION_UP, 50, 50);
    runUntilPlaying("youwin", 0, 40, 3000);
    runUntilPlaying("idle", 0, 21, 4000);
  }

  /** How many times a sound of the group (raw resources name_1, name_2, ...) was played. */
  int played(String name)
  {
    int count = 0;
    // Counting stops at the first missing name, where getIdentifier gives 0, so a gap hides the
    // sounds after it.
    for (int i = 1, id; (id = activity.getResources().getIdentifier(name + "_" + i, "raw", activity.getPackageName())) != 0; i++)
      count += sounds().getResourcePlaybacks(id).size();
    return count;
  }

  ShadowSoundPool sounds()
  {
    return shadowOf((SoundPool) field("mSoundPool"));
  }

  Object field(String name)
  {
    try
    {
      // getDeclaredField finds only fields declared in YummNativeActivity itself, not in its
      // superclasses.
      Field field = YummNativeActivity.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(activity);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }
}
