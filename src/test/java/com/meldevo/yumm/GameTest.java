/*
 * Drives the launched game the way a player would, through touches, clicks and the passage of
 * time. A fresh Game, and so a fresh activity, is created for each test. Each test then checks the
 * frame list the animation plays, the drawn texts, and sound playbacks counted per resource group.
 * It also checks saved preferences, shown dialogs and started intents.
 */
package com.meldevo.yumm;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.meldevo.yumm.santa.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Each thing a player can do, from touches and clicks on the launched game. */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
  private final Game game = new Game();

  /**
   * "yumm" holds the game's settings and flags; "facebook" holds the session.
   */
  private SharedPreferences prefs(String name)
  {
    return game.activity.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  @Test
  public void tapOpensMouthWhichClosesAfterTwoPointsAndIdleOpensItByItself()
  {
    long start = System.nanoTime();
    game.runUntilPlaying("openmouth", 0, 10, 8500);
    // The mouth opens by itself only after more than 1.9 s of real time.
    assertTrue(System.nanoTime() - start > 1900000000L);
    game.runUntilPlaying("idle", 0, 21, 30000);

    game.tap(50, 20);
    // The tap switches frames during the dispatch itself, before the looper runs.
    assertTrue(game.playing("openmouth", 0, 10));
    for (int point = 0; point < 2; point++)
    {
      game.runUntilPlaying("opm_idle", 0, 8, 2000);
      long opened = System.nanoTime();
      game.runUntilPlaying("pointing", 0, 19, 5000);
      // Elapsed time in units of 10 * 67 ms. For example, 2010 ms gives 3, inside the accepted 2
      // to 5.
      long passes = (System.nanoTime() - opened) / 1000000 / (10 * 67);
      assertTrue(passes + " passes", passes >= 2 && passes <= 5);
    }
    // After the second pointing the mouth closes, then idle returns.
    game.runUntilPlaying("om_to_youlose", 0, 6, 6000);
    game.runUntilPlaying("idle", 0, 21, 2000);
  }

  @Test
  public void liftingDuringTheChopWins()
  {
    game.holdUntilChop();
    game.touch(ACTION_UP, 50, 50);
    // Lifting during shuttingm 0..4 continues into frames 5..13, then the win.
    game.runUntilPlaying("shuttingm", 5, 13, 1000);
    game.runUntilPlaying("youwin", 0, 40, 1000);
    game.run(100);

    // Texts come as text#RRGGBB: a green win message with white score texts.
    assertTrue(game.texts().containsAll(Arrays.asList("You win!#00FF00", "1:#FFFFFF", "0#FFFFFF")));
  }

  @Test
  public void holdingThroughTheChopLoses()
  {
    game.holdUntilChop();
    game.runUntilPlaying("blood", 5, 12, 1000);
    // Reaching blood vibrates for 300 ms.
    assertEquals(300, shadowOf(game.activity.getSystemService(Vibrator.class)).getMilliseconds());
    // Blood 13..23 followed by youlose 10..37 is played as one frame list, so the whole list is
    // compared.
    int[] bloodAndLose = IntStream.concat(Arrays.stream(game.frames("blood", 13, 23)),
        Arrays.stream(game.frames("youlose", 10, 37))).toArray();
    game.runUntil("blood and youlose", 1000, () -> Arrays.equals(bloodAndLose, game.animation().getResourceList()));
    game.run(100);
    assertTrue(game.texts().containsAll(Arrays.asList("You lose!#FF0000", "0:#FFFFFF", "1#FFFFFF")));
    game.runUntilPlaying("idle", 0, 21, 4000);

    // with blood turned off in help, the chop shuts the mouth instead
    game.activity.findViewById(R.id.helpButton).performClick();
    Dialog help = ShadowDialog.getLatestDialog();
    ((ToggleButton) help.findViewById(R.id.toggleBlood)).performClick();
    help.dismiss();
    // Lets the dismissal be handled before the saved flag is read.
    game.run(100);
    assertTrue(prefs("yumm").getBoolean("hide_blood", false));
    game.holdUntilChop();
    // With hide_blood set, the same hold goes through shuttingm 5..13 into the full youlose
    // instead of blood.
    game.runUntilPlaying("shuttingm", 5, 13, 1000);
    game.runUntilPlaying("youlose", 0, 37, 1000);
  }

  @Test
  public void liftingEarlyOrTouchingOutsideTheMouth()
  {
    game.openMouth();
    // 20%,20% lies outside the mouth, so the touch points again instead of counting.
    game.touch(ACTION_DOWN, 20, 20);
    assertTrue("outside the mouth points again", game.playing("pointing", 0, 19));
    game.touch(ACTION_UP, 20, 20);

    game.runUntilPlaying("opm_idle", 0, 8, 2000);
    game.touch(ACTION_DOWN, 50, 50);
    assertTrue(game.playing("counting", 0, 22));
    game.touch(ACTION_UP, 50, 50);
    assertTrue("lifting while counting points again", game.playing("pointing", 0, 19));

    game.runUntilPlaying("opm_idle", 0, 8, 2000);
    // The hold lasts until counting returns to opm_idle, which is still before the chop.
    game.touch(ACTION_DOWN, 50, 50);
    game.runUntilPlaying("opm_idle", 0, 8, 2000);
    game.touch(ACTION_UP, 50, 50);
    assertTrue("lifting before the chop closes the mouth", game.playing("om_to_youlose", 0, 6));
    game.runUntilPlaying("youlose", 0, 37, 1000);
    game.run(100);
    // The loss shows as a white "1" among the score texts.
    assertTrue(game.texts().containsAll(Arrays.asList("You lose!#FF0000", "1#FFFFFF")));
  }

  @Test
  public void strokingTheTummyTickles()
  {
    // Gives the splash time to hide, as the launch test expects after 1100 ms.
    game.run(1100);
    game.touch(ACTION_DOWN, 30, 70);
    // A horizontal stroke at 70% height, from 30% to 55% in steps of 5%.
    for (int x = 35; x <= 55; x += 5)
      game.touch(ACTION_MOVE, x, 70);
    game.touch(ACTION_UP, 55, 70);

    assertTrue(game.playing("tickling", 1, 38));
    assertEquals(1, game.played("tickling"));
    game.runUntilPlaying("idle", 0, 21, 3000);
    // After tickling, idle plays once before looping again.
    assertEquals("idle once", 1, game.animation().getLoops());
    game.runUntil("looping idle", 2000, () -> game.animation().getLoops() == FrameAnimation.PLAY_LOOPED);
  }

  @Test
  public void bonusLaunchesTheRocketOnce()
  {
    game.run(1100);
    long start = System.nanoTime();
    game.activity.findViewById(R.id.bonusButton).performClick();
    assertTrue(game.playing("happyny", 0, 157));
    game.run(3000);
    // A second click during the rocket does not start it again, as the single rocket sound shows.
    game.activity.findViewById(R.id.bonusButton).performClick();

    game.runUntilPlaying("idle", 0, 21, 9000);
    // 159 * 67 + 1000 = 11653 ms. This includes the 3000 ms wait, so the rocket was not restarted.
    assertTrue((System.nanoTime() - start) / 1000000 < 159 * 67 + 1000);
    assertEquals(1, game.played("rocket"));
  }

  @Test
  public void resetClearsTheScore()
  {
    game.win();
    assertTrue(game.texts().contains("1:#FFFFFF"));

    Rect bounds = game.animation().getBounds();
    float coef = game.animation().getScaleCoef();
    // With coef 1 and bottom 480, this touches at (239.76, 462.48): 10 px right of 71.8% of the
    // scaled width, and half of a 7.3%-of-height band above the bottom.
    game.touchAt(ACTION_DOWN, 320 * coef * (0.28f + 0.438f) + 10, bounds.bottom - 480 * coef * 0.073f / 2);

    assertEquals(0, game.animation().getWins());
    assertTrue(game.texts().stream().noneMatch(text -> text.startsWith("1")));
  }

  @Test
  public void helpLoadsAndSavesTheSettings()
  {
    game.activity.findViewById(R.id.helpButton).performClick();
    Dialog help = ShadowDialog.getLatestDialog();
    assertEquals("How to play", ((TextView) help.findViewById(R.id.textView1)).getText().toString());
    ToggleButton blood = help.findViewById(R.id.toggleBlood);
    RadioGroup difficulty = help.findViewById(R.id.radioDifficulty);
    // Defaults before any change: blood shown, hard difficulty.
    assertTrue(blood.isChecked());
    assertEquals(R.id.radioHard, difficulty.getCheckedRadioButtonId());
    blood.performClick();
    difficulty.check(R.id.radioEasy);
    help.dismiss();
    game.run(100);
    assertTrue(prefs("yumm").getBoolean("hide_blood", false));
    assertTrue(prefs("yumm").getBoolean("easy_play", false));

    // A second launch reads the saved settings back into its help dialog.
    Game next = new Game();
    next.activity.findViewById(R.id.helpButton).performClick();
    help = ShadowDialog.getLatestDialog();
    assertFalse(((ToggleButton) help.findViewById(R.id.toggleBlood)).isChecked());
    assertEquals(R.id.radioEasy, ((RadioGroup) help.findViewById(R.id.radioDifficulty)).getCheckedRadioButtonId());
  }

  private AlertDialog winFifth()
  {
    // Resetting first makes a null result mean no dialog came in this round.
    ShadowAlertDialog.reset();
    for (int i = 0; i < 4; i++)
      game.animation().increaseWins();
    // Starting from 0, four added wins plus one real win make 5. Later calls reach 10 and 15.
    game.win();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void everyFifthWinOffersToTellFriendsUntilDeclined()
  {
    AlertDialog ask = winFifth();
    assertNotNull(ask);
    assertEquals(Arrays.asList("Post on Facebook", "Post on Twitter", "Remind me later"),
        Arrays.asList(Arrays.stream(shadowOf(ask).getItems()).map(CharSequence::toString).toArray()));
    // Item 2, "Remind me later", leaves dont_tell unset so the offer comes again.
    shadowOf(ask).clickOnItem(2);
    assertFalse(prefs("yumm").getBoolean("dont_tell", false));

    ask = winFifth();
    assertNotNull("remind later asks again", ask);
    // AlertDialog delivers button clicks through a message, so the looper runs before the flag is
    // read.
    ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    game.run(100);
    assertTrue(prefs("yumm").getBoolean("dont_tell", false));

    assertNull(winFifth());
  }

  @Test
  public void facebookAuthorizesOnceThenPosts()
  {
    game.activity.findViewById(R.id.helpButton).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.facebookButton).performClick();
    String token = prefs("facebook").getString("access_token", null);
    assertNotNull(token);
    assertTrue(prefs("facebook").getLong("access_expire", 0) > System.currentTimeMillis());
    assertTrue(prefs("yumm").getBoolean("dont_tell", false));

    // Clearing dont_tell shows that posting through the saved session sets it again.
    prefs("yumm").edit().clear().commit();
    game.activity.findViewById(R.id.helpButton).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.facebookButton).performClick();
    assertEquals("a valid session posts without authorizing", token, prefs("facebook").getString("access_token", null));
    assertTrue(prefs("yumm").getBoolean("dont_tell", false));
  }

  @Test
  public void twitterOpensTheShareUrl()
  {
    game.activity.findViewById(R.id.helpButton).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.twitterButton).performClick();

    // The share goes out as an ACTION_VIEW intent carrying url and text query parameters.
    Intent intent = shadowOf(game.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    Uri uri = intent.getData();
    assertEquals("twitter.com", uri.getHost());
    assertEquals("http://www.gamestudio.example/yumm", uri.getQueryParameter("url"));
    assertEquals(game.activity.getString(R.string.social_msg) + " #Yumm #Android", uri.getQueryParameter("text"));
    assertTrue(prefs("yumm").getBoolean("dont_tell", false));
  }

  @Test
  public void heyzapLoadsWhenTheSplashHidesAndChecksIn()
  {
    // Nothing is logged before the splash hides; after 1100 ms the load is logged with the package
    // name.
    assertTrue(ShadowLog.getLogsForTag("Heyzap").isEmpty());
    game.run(1100);
    assertEquals("load com.meldevo.yumm.santa", ShadowLog.getLogsForTag("Heyzap").get(0).msg);

    game.activity.findViewById(R.id.heyzapButton1).performClick();
    // The check-in is the second entry under the same tag.
    assertEquals("checkin com.meldevo.yumm.santa", ShadowLog.getLogsForTag("Heyzap").get(1).msg);
  }

  @Test
  public void pauseStopsEverythingAndResumePlaysIdle()
  {
    game.run(1100);
    game.controller.pause();
    assertFalse(game.players.get(0).isPlaying());
    // Pausing stops and releases the first music player.
    assertEquals("the music player is released", ShadowMediaPlayer.State.END, shadowOf(game.players.get(0)).getState());
    assertFalse(game.animation().isRunning());
    // A zero next task time means nothing is left queued on the main looper.
    assertEquals("no frame, timer or sound is pending", Duration.ZERO,
        shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    game.sounds().clearPlayed();
    game.run(1000);
    // While paused, a second of time plays no idle sound.
    assertEquals(0, game.played("idle"));

    game.controller.resume();
    assertTrue(game.animation().isRunning());
    assertTrue(game.playing("idle", 0, 21));
    // Resume creates a new player, the last one recorded, and it plays.
    assertTrue(game.players.get(game.players.size() - 1).isPlaying());
    assertEquals(1, game.played("idle"));
  }

  @Test
  public void eachStepPlaysOneSoundOfItsGroup()
  {
    assertNotEquals(0, game.played("idle"));
    game.sounds().clearPlayed();
    game.run(1100);
    // Each idle sound chains the next, so 1100 ms plays two or three.
    assertTrue("idle chains another idle sound", game.played("idle") >= 2 && game.played("idle") <= 3);

    game.sounds().clearPlayed();
    game.tap(50, 20);
    assertEquals(1, game.played("open_mouth"));
    game.runUntilPlaying("opm_idle", 0, 8, 2000);
    game.run(500);
    assertEquals("open idle chains another open idle sound", 2, game.played("open_idle"));
    game.touch(ACTION_DOWN, 50, 50);
    assertEquals(1, game.played("count"));
    game.runUntilPlaying("shuttingm", 0, 4, 10000);
    assertEquals(1, game.played("shut"));
    game.touch(ACTION_UP, 50, 50);
    game.runUntilPlaying("youwin", 0, 40, 2000);
    assertEquals(1, game.played("win"));
    // A won round plays none of the losing, closing or pointing sounds.
    assertEquals(0, game.played("lose") + game.played("close") + game.played("point"));
  }
}
