/*
 * Launches the game and runs 1100 ms of real and looper time. Then checks that the splash is gone,
 * idle frames play with their expected middle colour, and the first media player is playing.
 */
package com.meldevo.yumm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.meldevo.yumm.santa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
  @Test
  public void startHidesSplashAndPlaysIdleWithMusic()
  {
    Game game = new Game();
    game.run(1100);

    assertEquals(View.GONE, game.activity.findViewById(R.id.splashscreen).getVisibility());
    assertTrue(game.playing("idle", 0, 21));
    assertTrue(Integer.toHexString(game.colour()), Game.near(Game.IDLE, game.colour()));
    assertTrue(game.players.get(0).isPlaying());
  }
}
