/*
 * Runs a touch game in which a character opens its mouth, the player puts a finger in, and after a
 * random wait the mouth chops shut; lifting the finger while the chop plays wins. Two fields drive
 * it: mCurrentAnimation says which frame list is playing, and mCurrentState says what a touch
 * means now. Both change when the frame drawable calls finishedAnimation, when touch events
 * arrive, or when timers posted to mHandler with the activity as token fire. Effects play from a
 * SoundPool indexed by position, and durations estimated from file size let idle sounds chain.
 * Blood and difficulty settings live in shared preferences, and every fifth win a dialog offers
 * sharing.
 */
package com.meldevo.yumm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.heyzap.sdk.HeyzapLib;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class YummNativeActivity extends Activity implements FrameAnimationListener, AdWhirlLayout.AdWhirlInterface
{
	/**
	 * touchMoved counts moves over the tummy since the last touch-down, and the check is
	 * greater-than, so the fifth counted move starts the tickle.
	 */
	private static final int SCRATCHES_TO_TICKLE = 4;
	/**
	 * Size of the frame bitmaps; onTouchEvent uses it to turn screen coordinates into percentages
	 * of the image.
	 */
	private static final int IMAGE_WIDTH = 320;
	private static final int IMAGE_HEIGHT = 480;
	private static final int STOPSPLASH = 0;
	/**
	 * The share prompt appears when the win count is a multiple of this, e.g. at 5, 10 and 15
	 * wins.
	 */
	private static final int TELL_FRIENDS_AFTER_WINS = 5;

	/**
	 * Rect coordinates are percentages of image width and height (0 to 100), as produced in
	 * onTouchEvent; Rect.contains includes left and top but excludes right and bottom, so x 31 to
	 * 77 and y 31 to 65 hit the mouth.
	 */
	private Rect mouthRect = new Rect(31, 31, 78, 66);
	/**
	 * The open and closed tummy areas differ because the body frames differ; touchMoved picks one
	 * by the current state.
	 */
	private Rect tummyOpenRect = new Rect(17, 71, 77, 85);
	private Rect tummyCloseRect = new Rect(17, 58, 77, 82);
	private ImageView splash;
	/**
	 * Each frame array holds drawable resource ids, filled by loadAnimations and handed to
	 * mAnimation.setResourceList.
	 */
	private int[] openMouthAnimation;
	private int[] openIdleAnimation;
	private int[] closeMouthAnimation;
	private int[] countingAnimation;
	private int[] pointMouthAnimation;
	private int[] shutMouthAnimation;
	private int[] chopAnimation;
	private int[] idleAnimation;
	private int[] youLoseAnimation;
	private int[] youWinAnimation;
	/**
	 * Both flags are read from preferences at startup, changed by the help dialog and saved when
	 * it is dismissed.
	 */
	private boolean hideBlood;
	private boolean easyPlay;
	private int[] tickleAnimation;
	private int[] youLoseWithBloodAnimation;
	private int[] chopAndLoseAnimation;
	private int[] rocketAnimation;
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	
    final String YUMM_PREFS_NAME = "yumm";
	final String PREF_DONT_TELL = "dont_tell";
	final String PREF_HIDE_BLOOD = "hide_blood";
	final String PREF_EASY_PLAY = "easy_play";

	/**
	 * Estimated length in ms of each sound, with the same indices as mSoundPoolMap keys.
	 */
	private int  soundDurations[] = new int[YummConstants.MAX_SOUND_COUNT];
	
	/**
	 * Counts pointing cycles since the last idle; doPointMouth closes the mouth on the third.
	 */
	private int mPointed = 0;
	
	/**
	 * Touch states tell touchBegan, touchMoved and touchEnded how to read a gesture.
	 */
	private static final int TOUCH_OIDLE = 0;
	private static final int TOUCH_OPENING = 1;
	private static final int TOUCH_OPENIDLE = 2;
	private static final int TOUCH_CLOSING = 3;
	private static final int TOUCH_CLOSEFINISHED = 4;
	private static final int TOUCH_STARTED = 5;
	private static final int TOUCH_POSITIONED = 6;
	private static final int TOUCH_START_COUNTING = 7;
	private static final int TOUCH_TICKLING = 8;
	private static final int TOUCH_LAUGHING = 9;
	private static final int TOUCH_MAGICIAN = 10;
			
	/**
	 * Animation ids decide which step finishedAnimation takes when the current frame list ends.
	 */
	private static final int ANIM_IDLE = 0;
	private static final int ANIM_OPEN_MOUTH = 1;
	private static final int ANIM_OPEN_IDLE = 2;
	private static final int ANIM_SHUTTING_MOUTH = 3;
	private static final int ANIM_COUNTING = 4;
	private static final int ANIM_POINTING = 5;
	private static final int ANIM_SHUT_MOUTH = 6;
	private static final int ANIM_CHOPPING = 7;
	private static final int ANIM_BLOOD_AND_LOSE = 8;
	private static final int ANIM_YOU_LOSE = 9;
	private static final int ANIM_YOU_WIN = 11;
	private static final int ANIM_TICKLE = 12;
	private static final int ANIM_ROCKET = 13;

	private int mCurrentAnimation;
	private Handler mHandler = new Handler();
	/**
	 * Reset to false on touch-down in the open-mouth state, set true when the finger lifts while
	 * the chop plays, and read by didChop and showFinalAnimation.
	 */
	private boolean win;
	private YummAnimation mAnimation;
	private int mCurrentState;
	/**
	 * True while the current touch began inside mouthRect.
	 */
	private boolean mFingerIn;
	private int scratchCount;
	private int width;
	private int height;
	private SoundPool mSoundPool;
    private HashMap<Integer, Integer> mSoundPoolMap;
    /**
     * Guards the setup in onCreate so it runs at most once per instance.
     */
    private boolean loaded = false;
    /**
     * Checked by playSound, didFinishSound and finishedAnimation so no sound or step runs between
     * onPause and onResume.
     */
    private boolean paused = false;
    /**
     * Last position in percent units; a move to the same spot is not counted as a scratch.
     */
    private Point lastMove = new Point(0,0);
    /**
     * Stream id of the last effect, or -1 when none; stopSounds stops only this one.
     */
    private int prevSound=-1;
    private MediaPlayer backgroundMediaPlayer = null;

	/**
	 * Facebook session data is kept in its own preferences file, apart from the game settings.
	 */
	final String PREFS_NAME = "facebook";
    
    /**
     * Hides the splash image when the STOPSPLASH message arrives, then loads Heyzap.
     */
    private Handler splashHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what)
    		{
    			case STOPSPLASH:
    				splash.setVisibility(View.GONE);
    				HeyzapLib.load(YummNativeActivity.this);
    		}
    		super.handleMessage(msg);
    	}
    };
    
    
    /**
     * Posted to the image view from onCreate; starts the idle loop, hides the splash one second
     * later and starts music.
     */
    class Starter implements Runnable{

		public void run() {
			
    		doIdle();
			mAnimation.start();
			//hide splash after some time
			Message msg = new Message();
			msg.what = STOPSPLASH;
			splashHandler.sendMessageDelayed(msg,1000);
			playBackgroundMusic();

    	}
    	
    }

    /**
     * Posted with mSoundPool as token, so stopSounds can cancel it without touching game timers,
     * which use the activity as token.
     */
    private Runnable mDidFinishSound = new Runnable() {
		
		@Override
		public void run() {
			didFinishSound();
		}
	};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(!loaded)
        {
            loaded = true;
            //full screen mode
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            loadSettings();

            // The AdWhirl config expires after 5 minutes (1000 * 60 * 5 = 300000 ms).
            AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
            AdWhirlTargeting.setTestMode(false);
            setContentView(R.layout.main);
            
            
            AdWhirlLayout adWhirlLayout = findViewById(R.id.adwhirl);
            // The banner is capped at 320 by 52 density-independent units, turned into pixels; at
            // density 1.5 that is 480 by 78.
            int maxWidth = 320;
            int maxHeight = 52;
            float scale = this.getResources().getDisplayMetrics().density;
            adWhirlLayout.setMaxWidth((int)(maxWidth*scale));
            adWhirlLayout.setMaxHeight((int)(maxHeight*scale));
            
            
            loadAnimations();
            initSounds();

            View HelpButton = findViewById(R.id.helpButton);
            HelpButton.setOnClickListener(new View.OnClickListener() {
			
        	public void onClick(View v) {
        			showInfo();
        		}
            }); 

            View BonusButton = findViewById(R.id.bonusButton);
            BonusButton.setOnClickListener(new View.OnClickListener() {
			
        	public void onClick(View v) {
        			doLaunchRocket();
        		}
            }); 

            ImageButton HeyzapButton = findViewById(R.id.heyzapButton1);
            HeyzapButton.setOnClickListener(new View.OnClickListener() {
			
        	public void onClick(View v) {
        			HeyzapLib.checkin(YummNativeActivity.this);
        		}
            }); 

            ImageView image = findViewById(R.id.animation); 

            // mAnimation is both the drawable shown in the image view and the source of
            // finishedAnimation callbacks, via setListener.
            mAnimation = new YummAnimation(this, R.string.you_win, R.string.you_lose);
            mAnimation.setContext(this);
            mAnimation.setListener(this);
            mAnimation.setBitmapSize(IMAGE_WIDTH, IMAGE_HEIGHT);
            
            Display disp = getWindowManager().getDefaultDisplay(); 
            width = disp.getWidth();
            height = disp.getHeight();

            image.setImageDrawable(mAnimation);
            
            image.post(new Starter());
            
            splash = findViewById(R.id.splashscreen); 
            
            
            // Worked example: a 480 by 640 screen gives coef 1.5 and a scaled height of 720, so
            // deltaY starts at -80; screenHeight becomes 426, 480 - 426 = 54 exceeds 45, so deltaY
            // += 67 and ends at -13.
            float coef = (float)width/IMAGE_WIDTH;
            int screenHeight = (int)(IMAGE_HEIGHT*coef); 
            int deltaY = height-screenHeight;
            
            //when the scaled image is taller than the screen, shift it by up to 45 image pixels
            if(screenHeight>height)
            {
            	screenHeight = (int)(height / coef);
            	if(IMAGE_HEIGHT-screenHeight>45)
            		deltaY += (int)(45.0f*coef);
            	else
            		deltaY += (int)((IMAGE_HEIGHT-screenHeight)*coef);
            	
            }
            // Both values are read back in onTouchEvent to map touches onto the image.
            mAnimation.setScaleCoef(coef);
            mAnimation.setDeltaY(deltaY);
            
        }
    }
     
    /**
     * paused is set first so any callback that arrives during teardown is ignored; music is
     * released, and game timers and the effect with its finish callback are cleared.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	paused = true;
    	stopBackgroundMusic();
    	mAnimation.stop();
    	clearTimers();
    	stopSounds();
    }
    
    /**
     * The game always restarts from idle rather than from where it stopped; music is created anew
     * because onPause released the player.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	paused = false;
    	
    	doIdle();
    	playBackgroundMusic();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mSoundPool.release();
    }

    /**
     * Both settings default to false when nothing has been saved.
     */
    private void loadSettings()
    {
		 SharedPreferences settings = getSharedPreferences(YUMM_PREFS_NAME, MODE_PRIVATE);
		hideBlood = settings.getBoolean(PREF_HIDE_BLOOD, false);
		easyPlay = settings.getBoolean(PREF_EASY_PLAY, false);
    }

    private void saveSettings()
    {
		 SharedPreferences settings = getSharedPreferences(YUMM_PREFS_NAME, MODE_PRIVATE);
		 SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_HIDE_BLOOD, hideBlood);
		editor.putBoolean(PREF_EASY_PLAY, easyPlay);
		editor.commit();

    }
   
    /**
     * Frame ranges are inclusive, so idle 0 to 21 gives 22 frames; chop and shut share one series
     * (frames 0 to 4, then 5 to 13), and lose-with-blood joins blood 13 to 23 (11 frames) with
     * youlose 10 to 37 (28 frames) into 39.
     */
    private void loadAnimations()
    {
        idleAnimation = generateAnimation("idle_%05d",0,21);
        openMouthAnimation = generateAnimation("openmouth_%05d",0,10);
        openIdleAnimation = generateAnimation("opm_idle_%05d",0,8);
        closeMouthAnimation = generateAnimation("om_to_youlose_%05d",0,6);
        countingAnimation = generateAnimation("counting_%05d",0,22);
        pointMouthAnimation = generateAnimation("pointing_%05d",0,19);
        shutMouthAnimation = generateAnimation("shuttingm_%05d",5,13);
        chopAnimation = generateAnimation("shuttingm_%05d",0,4);
        chopAndLoseAnimation = generateAnimation("blood_%05d",5,12);
        youLoseAnimation = generateAnimation("youlose_%05d",0,37);
        youLoseWithBloodAnimation = generateAnimation(generateAnimation("blood_%05d",13,23),"youlose_%05d",10,37);
        youWinAnimation = generateAnimation("youwin_%05d",0,40);
        tickleAnimation = generateAnimation("tickling_%05d",1,38);
        rocketAnimation = generateAnimation("happyny_%05d",0,157);
}

	/**
	 * Takes the stream's available() count as the resource size in bytes; returns 0 when opening
	 * or reading throws.
	 */
	private int getResourceSize(int rid) {
		int result = 0;
		InputStream is = null;
		try
		{
			is = getResources().openRawResource(rid);
			result = is.available();
			is.close();
		}catch( Exception e) {
			//ignore
		}
		finally {
			if(is!=null)
				try {
					is.close();
				} catch (IOException e) {
					//ignore
				}
		}
		return result;
	}

    /**
     * The pool plays at most 4 streams on the music stream, which setVolumeControlStream ties to
     * the hardware volume keys. A sound's position in resids becomes its key, so the YummConstants
     * SND_* offsets must match this order: idle 0 to 5, open mouth 6 to 9, and so on.
     */
    private void initSounds()
    {
    	// Set the hardware buttons to control the music
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mSoundPoolMap = new HashMap<Integer, Integer>();
        
        int [] resids = {
        		R.raw.idle_1,
        		R.raw.idle_2,
        		R.raw.idle_3,
        		R.raw.idle_4,
        		R.raw.idle_5,
        		R.raw.idle_6,
        		R.raw.open_mouth_1,
        		R.raw.open_mouth_2,
        		R.raw.open_mouth_3,
        		R.raw.open_mouth_4,
        		R.raw.open_idle_1,
        		R.raw.open_idle_2,
        		R.raw.open_idle_3,
        		R.raw.open_idle_4,
        		R.raw.point_1,
        		R.raw.point_2,
        		R.raw.point_3,        		
        		R.raw.count_1,
        		R.raw.count_2,
        		R.raw.count_3,
        		R.raw.count_4,        		
        		R.raw.shut_1,
        		R.raw.shut_2,
        		R.raw.shut_3,
        		R.raw.shut_4,        		
        		R.raw.close_1,
        		R.raw.close_2,
        		R.raw.close_3,
        		R.raw.close_4,        		
        		R.raw.win_1,
        		R.raw.win_2,
        		R.raw.win_3,
        		R.raw.win_4,        		
        		R.raw.lose_1,
        		R.raw.lose_2,
        		R.raw.lose_3,
        		R.raw.lose_4,        		
        		R.raw.tickling_1,
        		R.raw.tickling_2,
        		R.raw.tickling_3,
        		R.raw.tickling_4,        		
        		R.raw.rocket_1,
        		R.raw.rocket_2,        		
        };
    	for(int i=0;i<resids.length;i++)
    	{
    		int resid = resids[i];
            mSoundPoolMap.put(i,mSoundPool.load(this, resid,1));
            // Duration in ms is bytes times 1000 over the byte rate; a file of twice
            // SOUND_BYTE_RATE bytes gives 2000 ms.
            soundDurations[i] = getResourceSize(resid)*1000/YummConstants.SOUND_BYTE_RATE;
    	}

    	
    }
    
    /**
     * Removing callbacks keyed by mSoundPool stops a pending idle-sound chain, so an interrupted
     * sound does not start a new one.
     */
    private void stopSounds()
    {
    	if(prevSound!=-1)
    	{
    		mSoundPool.stop(prevSound);
    		prevSound = -1;
    	}
    	mHandler.removeCallbacksAndMessages(mSoundPool);
    }
    

    /**
     * Creates a player only when none exists, so the calls from Starter and onResume at startup do
     * not start two loops.
     */
    public void playBackgroundMusic()
    {
    	if(backgroundMediaPlayer==null)
    	{
    		backgroundMediaPlayer = MediaPlayer.create(this, R.raw.yumm_ny);
    		backgroundMediaPlayer.setLooping(true);
    		backgroundMediaPlayer.start();
    	}
    }
    
    /**
     * Nulls the field after release so the next playBackgroundMusic builds a new player.
     */
    public void stopBackgroundMusic()
    {
    	if(backgroundMediaPlayer!=null)
    	{
    		backgroundMediaPlayer.stop();
    		backgroundMediaPlayer.release();
    		backgroundMediaPlayer = null;
    	}
    }

    public void playSound(int index) {
    	playSound(index,false);
	}

    /**
     * Any earlier effect is stopped first, so at most one plays. While paused nothing plays and no
     * callback is set. With callback, didFinishSound runs about 50 ms after the estimated end.
     */
    public void playSound(int index, boolean callback) {
    	
    	stopSounds();
    	
    	if(!this.paused)
    	{
            float volume = getVolume();
            
            // The index must be a key loaded by initSounds (0 to 42); the Integer is unboxed here.
            int soundId = mSoundPoolMap.get(index);
            int streamId = mSoundPool.play(
                    soundId, 
                    volume, 
                    volume, 
                    1, 
                    0, 
                    1f);
            prevSound = streamId;
            // SoundPool.play returns 0 when it could not start a stream, e.g. while the sample is
            // still loading.
            if (streamId == 0)
            {
            	System.err.println("Sound not ready");
            }
    	

            if(callback)
            {
            	mHandler.postAtTime(mDidFinishSound, mSoundPool, SystemClock.uptimeMillis()+soundDurations[index]+50);
            }
    	}
	}

	/**
	 * Scales effects by the music stream's volume ratio; level 6 of 15 gives 0.4.
	 */
	private float getVolume() {
		  AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		  float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		  float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		  return streamVolumeCurrent / streamVolumeMax;
	}

	private void playIdle()
	{
		// Picks one of six idle sounds (random offset 0 to 5), with callback so idle sounds chain
		// for as long as idle lasts.
		playSound((int)(Math.random()*6)+YummConstants.SND_IDLE_0,true);		
	}
	
	private void playOpenMouth()
	{
		playSound((int)(Math.random()*4)+YummConstants.SND_OPEN_MOUTH_0);		
	}
	
	/**
	 * A fixed sound without callback, so no idle chain starts while the laugh ends.
	 */
	private void playFinishLaughing1()
	{
		playSound(YummConstants.SND_IDLE_4);		
	}
	
	private void playOpenIdle()
	{
		// Open-idle sounds also chain through didFinishSound.
		playSound((int)(Math.random()*4)+YummConstants.SND_OPEN_IDLE_0,true);		
	}
	
	private void playCloseMouth()
	{
		playSound((int)(Math.random()*4)+YummConstants.SND_CLOSE_0);		
	}
	
	private void playPoint()
	{
		playSound((int)(Math.random()*3)+YummConstants.SND_POINT_0);		
	}
	
	private void playShut()
	{
		playSound((int)(Math.random()*4)+YummConstants.SND_SHUT_0);		
	}
	
	private void playWin()
	{
		playSound((int)(Math.random()*4)+YummConstants.SND_WIN_0);		
	}
	
	private void playLose()
	{
		playSound((int)(Math.random()*4)+YummConstants.SND_LOSE_0);		
	}
	
	private void playCount()
	{
		playSound((int)(Math.random()*4)+YummConstants.SND_COUNT_0);		
	}
	
	private void playLaughing()
	{
		playSound((int)(Math.random()*4)+YummConstants.SND_TICKLE_0);		
	}
	
	private void playRocket()
	{
		playSound((int)(Math.random()*2)+YummConstants.SND_ROCKET_0);		
	}
	
	
	/**
	 * Chains the next sound only while idle or open-idle is still playing; any other animation
	 * ends the chain.
	 */
	private void didFinishSound()
	{
		if(!this.paused)
		{
			switch(mCurrentAnimation)
			{
				case ANIM_IDLE:
					 playIdle();
					 break;
				case ANIM_OPEN_IDLE:
					playOpenIdle();
					break;
			}
		}
	}
	
	/**
	 * Removes only runnables posted with the activity as token (mDoOpenMouth, mDoShutMouth).
	 */
	private void clearTimers()
	{
		mHandler.removeCallbacksAndMessages(this);
	}

	/**
	 * Resets state and mouth-pointing count, then sets the mouth to open after a random 2000 to
	 * 8000 ms.
	 */
	private void doIdle() {
		clearTimers();
		mCurrentAnimation =  ANIM_IDLE;
		mCurrentState = TOUCH_OIDLE;
		
		playIdle();
		
		mAnimation.setResourceList(idleAnimation);
		mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
		// PLAY_LOOPED loops until another animation replaces it, so finishedAnimation does not fire
		// for plain idle.
		mAnimation.setLoops(FrameAnimation.PLAY_LOOPED); //rotate forever
        mAnimation.start();
        
        mPointed = 0;
        mFingerIn = false;
        //set to the open mouth animation
        mHandler.postAtTime(mDoOpenMouth, this, SystemClock.uptimeMillis()+(int)(2000.0+Math.random()*6000.0));
	}
	
	/**
	 * Does nothing while the rocket already plays; in TOUCH_MAGICIAN the touch handlers match no
	 * case, so touches do nothing until finishedAnimation sees ANIM_ROCKET and calls doIdle.
	 */
	private void doLaunchRocket() {
		
		if(mCurrentState!=TOUCH_MAGICIAN)
		{
			clearTimers();
			mCurrentAnimation =  ANIM_ROCKET;
			mCurrentState = TOUCH_MAGICIAN;
			
			playRocket();
			
			mAnimation.setResourceList(rocketAnimation);
			mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
			mAnimation.setLoops(FrameAnimation.PLAY_ONCE); 
		    mAnimation.start();
		        
		}
	}


	/**
	 * Plays the idle frames once under ANIM_IDLE with state TOUCH_LAUGHING; that state is what
	 * makes finishedAnimation's ANIM_IDLE case return to doIdle, while looped idle never ends.
	 */
	private void doFinishLaughing() {
		clearTimers();
		mCurrentAnimation =  ANIM_IDLE;
		mCurrentState = TOUCH_LAUGHING;
		
		playFinishLaughing1();
		
		mAnimation.setResourceList(idleAnimation);
		mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
		mAnimation.setLoops(FrameAnimation.PLAY_ONCE); 
	    mAnimation.start();
	}

	private Runnable mDoOpenMouth = new Runnable() {
		
		@Override
		public void run() {
			doOpenMouth();
		}
	};


	private Runnable mDoShutMouth = new Runnable() {
		
		@Override
		public void run() {
			doShutMouth();
		}
	};

	/**
	 * The check keeps the opening from restarting when both the timer and a tap in idle ask for
	 * it.
	 */
	private void doOpenMouth() {
		if(mCurrentAnimation!=ANIM_OPEN_MOUTH)
		{
			mCurrentAnimation =  ANIM_OPEN_MOUTH;
			mCurrentState = TOUCH_OPENING;
			mAnimation.setResourceList(openMouthAnimation);
			mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
			mAnimation.setLoops(FrameAnimation.PLAY_ONCE); 
			mAnimation.start();

			playOpenMouth();
		}		
	}

	/**
	 * The open-idle loop repeats (int)(random*4+2) times, 2 to 5; when it ends, finishedAnimation
	 * calls doPointMouth. Reached after the mouth opens and after each pointing.
	 */
	private void didOpenMouth() {
		clearTimers();
		mCurrentAnimation =  ANIM_OPEN_IDLE;
		mCurrentState = TOUCH_OPENIDLE;
		mAnimation.setResourceList(openIdleAnimation);
		mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
		mAnimation.setLoops((int)(Math.random()*4+2)); //rotate few times 
	    mAnimation.start();
		playOpenIdle();
	}

	/**
	 * Trace from idle: mPointed goes 1 and 2, each playing pointing and returning to didOpenMouth;
	 * on 3 the mouth closes with TOUCH_POSITIONED, which finishedAnimation treats as a return to
	 * idle, not a loss.
	 */
	private void doPointMouth() {
		mPointed++;
		if(mPointed>2)
		{
			mCurrentAnimation =  ANIM_SHUTTING_MOUTH;
			mCurrentState = TOUCH_POSITIONED;
			mAnimation.setResourceList(closeMouthAnimation);
			mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
			mAnimation.setLoops(FrameAnimation.PLAY_ONCE); 
			mAnimation.start();
			playCloseMouth();
				
		}
		else
		{
			mCurrentAnimation =  ANIM_POINTING;
			mAnimation.setResourceList(pointMouthAnimation);
			mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
			mAnimation.setLoops(FrameAnimation.PLAY_ONCE); 
			mAnimation.start();
			playPoint();
		}
		
	}

	
	/**
	 * The mouth stays open for 100 to 7100 ms in TOUCH_CLOSING; lifting the finger then counts as
	 * too early.
	 */
	private void didFinishCounting() {
		clearTimers();
		mCurrentState = TOUCH_CLOSING; 
		int waitTime = (int)(Math.random()*7000.0+100.0); //wait few seconds

		mCurrentAnimation =  ANIM_OPEN_IDLE;
		mAnimation.setResourceList(openIdleAnimation);
		mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
		mAnimation.setLoops(FrameAnimation.PLAY_LOOPED); //rotate forever
	    mAnimation.start();
		playOpenIdle();

	    mHandler.postAtTime(mDoShutMouth, this, SystemClock.uptimeMillis()+waitTime);
	}

	/**
	 * Chop speed is random: easy uses 8 to 21 fps, a delay of 47 to 125 ms; hard uses 10 to 24
	 * fps, 41 to 100 ms. With 5 chop frames, easy gives about 0.24 to 0.63 s to lift the finger
	 * and hard 0.21 to 0.5 s.
	 */
	private void doShutMouth() {
		
		if(mCurrentAnimation!=ANIM_CHOPPING)
		{
			mCurrentState = TOUCH_CLOSEFINISHED;
			mCurrentAnimation =  ANIM_CHOPPING; 
			mAnimation.setResourceList(chopAnimation);
			if(easyPlay)
				mAnimation.setDelayPerFrame((int)(1000.0/(Math.random()*13.0+8.0))); //easy
			else
				mAnimation.setDelayPerFrame((int)(1000.0/(Math.random()*14.0+10.0))); //hard
			mAnimation.setLoops(FrameAnimation.PLAY_ONCE);
			mAnimation.start();
			playShut();
		}
		
	}

	/**
	 * TOUCH_STARTED makes later lifts fall to touchEnded's default case. A loss vibrates 300 ms
	 * and shows blood unless hideBlood is set; a win uses the plain shut frames.
	 */
	private void didChop() {
		mCurrentState = TOUCH_STARTED;
		if(win)
		{
			mCurrentAnimation =  ANIM_SHUT_MOUTH;
			mAnimation.setResourceList(shutMouthAnimation);
			mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
			mAnimation.setLoops(FrameAnimation.PLAY_ONCE); 
			mAnimation.start();
		}
		else
		{
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(300);
			if(hideBlood)
			{
				mCurrentAnimation =  ANIM_SHUT_MOUTH;
				mAnimation.setResourceList(shutMouthAnimation);
				mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
				mAnimation.setLoops(FrameAnimation.PLAY_ONCE); 
				mAnimation.start();
			}
			else
			{
				mCurrentAnimation =  ANIM_BLOOD_AND_LOSE;
				mAnimation.setResourceList(chopAndLoseAnimation);
				mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
				mAnimation.setLoops(FrameAnimation.PLAY_ONCE); 
				mAnimation.start();
			}
			
		}
	}

	/**
	 * The win count lives in mAnimation; finishedAnimation reads it through getWins for the share
	 * prompt.
	 */
	private void didWin() {
		mCurrentAnimation = ANIM_YOU_WIN;
		mAnimation.setResourceList(youWinAnimation);
		mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
		mAnimation.setLoops(FrameAnimation.PLAY_ONCE); 
	    mAnimation.start();
		playWin();
	    mAnimation.increaseWins();
	    updateLabels();

	}

	private void updateLabels() {
	}

	private void didLose(boolean withBlood) {
		
		mCurrentAnimation = ANIM_YOU_LOSE;
		mAnimation.setResourceList(withBlood?youLoseWithBloodAnimation:youLoseAnimation);
		mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
		mAnimation.setLoops(FrameAnimation.PLAY_ONCE); 
	    mAnimation.start();
		playLose();
	    mAnimation.increaseLoses();
	}
	
	private void showFinalAnimation(boolean blood) {
		if(win)
			didWin();
		else
			didLose(blood);
	}


	/**
	 * The running animation is stopped before its frame list is swapped.
	 */
	private void didPutFingerInMouth() {
		clearTimers();
		mCurrentState = TOUCH_START_COUNTING;
		mCurrentAnimation = ANIM_COUNTING ;
		mAnimation.stop();
		mAnimation.setResourceList(countingAnimation);
		mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
		mAnimation.setLoops(FrameAnimation.PLAY_ONCE); 
	    mAnimation.start();
	    playCount();

	}

	private void didPutFingerAtWrongPlace() {
		clearTimers();
		doPointMouth();
	}

	/**
	 * State TOUCH_STARTED, not TOUCH_POSITIONED, makes finishedAnimation follow this close with
	 * didLose(false).
	 */
	private void didRemoveFingerEarlier() {
		clearTimers();
		mCurrentState = TOUCH_STARTED;
		mCurrentAnimation = ANIM_SHUTTING_MOUTH;
		mAnimation.stop();
		mAnimation.setResourceList(closeMouthAnimation);
		mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
		mAnimation.setLoops(FrameAnimation.PLAY_ONCE); 
	    mAnimation.start();
	    playCloseMouth();
	}

	private void didScratchTummy() {
		clearTimers();
		mCurrentState = TOUCH_TICKLING;
		mCurrentAnimation = ANIM_TICKLE;
		mAnimation.stop();
		mAnimation.setResourceList(tickleAnimation);
		mAnimation.setDelayPerFrame(FrameAnimation.DELAY_15FPS);  
		mAnimation.setLoops(FrameAnimation.PLAY_ONCE); 
	    mAnimation.start();
	    playLaughing();

	}

	

	/**
	 * Listener callback from the frame drawable when a non-looped animation ends; it picks the
	 * next step from mCurrentAnimation.
	 */
	public void finishedAnimation() {
		if(!paused)
		{
			//advance to the next step when the current animation ends
			switch(mCurrentAnimation)
			{
				case ANIM_IDLE:
					 // Looped idle never ends, so this case only acts after doFinishLaughing.
					 if(mCurrentState==TOUCH_LAUGHING)
					 	doIdle();
					 break;
				case ANIM_OPEN_IDLE:
					doPointMouth();	
					break;
				case ANIM_OPEN_MOUTH:
				case ANIM_POINTING:
					didOpenMouth();	
					break;
				case ANIM_COUNTING:
					didFinishCounting();	
					break;
				case ANIM_SHUTTING_MOUTH:
					// Two paths share the closing frames: the third pointing (TOUCH_POSITIONED)
					// returns to idle, and an early lift loses.
					if(mCurrentState==TOUCH_POSITIONED)
					{
						doIdle();
					}
					else
						didLose(false);
					break;
				case ANIM_CHOPPING:
					didChop();	
					break;				
				case ANIM_SHUT_MOUTH:
				case ANIM_BLOOD_AND_LOSE:
					// The flag is true only after the blood frames and picks the lose-with-blood
					// list; a win ignores it.
					showFinalAnimation( (mCurrentAnimation == ANIM_BLOOD_AND_LOSE));	
					break;
				case ANIM_YOU_LOSE:
				// The lose-with-blood animation id is handled the same as a loss.
				case YummConstants.YOU_LOSE_WITH_BLOOD_ANIMATION:
					doIdle();
					break;
				case ANIM_YOU_WIN:
					doIdle();
					// doIdle runs first so the game goes on behind the dialog; e.g. at 10 wins the
					// prompt shows unless the don't-tell flag is stored.
					if(mAnimation.getWins()%TELL_FRIENDS_AFTER_WINS==0 && !isToldToFriends())
					{
						
						final CharSequence[] items = {getString(R.string.post_on_facebook),
								getString(R.string.post_on_twitter),
								getString(R.string.remind_later)};
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.tell_friends))
						.setCancelable(false)
						.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int choice) {
								dialog.cancel();
								switch(choice)
								{
								case 0:
									shareOnFacebook();
									break;
								case 1:
									shareOnTwitter();
									break;
								}
									
							}
						})
						.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Declining stores the don't-tell flag, which ends all later
								// prompts.
								dontTellFriends();
	                            dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
						
					}
					break;
				case ANIM_ROCKET:
					doIdle();
					break;
				case ANIM_TICKLE:
					doFinishLaughing();
					break;
				
			}
		}
	}

	/**
	 * Each touch-down resets the scratch count; only in TOUCH_OPENIDLE does it start a round,
	 * inside the mouth or at the wrong place.
	 */
	private void touchBegan(int x, int y) {
		 scratchCount = 0;
		 lastMove.x = x;
		 lastMove.y = y;

		switch( mCurrentState )
		{
			case TOUCH_OIDLE:
				break;
			case TOUCH_OPENIDLE:
				{
					win = false;
					if(mouthRect.contains(x, y))
					{
						didPutFingerInMouth();
						mFingerIn = true;
					}
					else
					{
						didPutFingerAtWrongPlace();
						mFingerIn = false;
					}
				}
				break;
		}
	}

	
	/**
	 * A move counts only when its percent position changes and it lies in the tummy area for the
	 * current state; after didScratchTummy the state is TOUCH_TICKLING, so counting stops.
	 */
	private void touchMoved(int x, int y) {
		if(lastMove.x!=x || lastMove.y!=y)
		{
			 lastMove.x = x;
			 lastMove.y = y;

			if( (mCurrentState == TOUCH_OIDLE && tummyCloseRect.contains(x, y))
					|| (mCurrentState == TOUCH_OPENIDLE && tummyOpenRect.contains(x, y))
			)
			{
				scratchCount++;
				if(scratchCount>SCRATCHES_TO_TICKLE)
				{
					didScratchTummy();
				}
			}
		}
	}

	private void touchEnded(int x, int y) {
		switch( mCurrentState)
		{
			case TOUCH_OIDLE:
				// A tap in idle opens the mouth early.
				doOpenMouth();
				break;
			case TOUCH_CLOSING:
				didRemoveFingerEarlier();
				break;
			case TOUCH_CLOSEFINISHED:
				{
					win = true;
				}
				break;
			case TOUCH_START_COUNTING:
				{
					// Lifting during counting resets the pointing count, so doPointMouth sets it
					// to 1 and pointing starts over.
					mPointed = 0;
					mCurrentState = TOUCH_OPENIDLE;
					doPointMouth();
					mFingerIn = false;															
					
				}
				break;
			default:
				// In other states, such as TOUCH_STARTED after the chop, a lift with the finger in
				// the mouth clears win.
				if(mFingerIn )
				{
					win = false;
				}
				break;
		}
	}

	
  /**
   * Worked example: coef 1.5, deltaY 80, touch at (240, 480) gives eventY 400, px 240*100/1.5/320
   * = 50 and py 40000/1.5/480 = 55, inside mouthRect. touchDown gets the raw coordinates.
   */
  @Override
    public boolean onTouchEvent(MotionEvent event) {
		boolean rez = false;
		
		float coef = mAnimation.getScaleCoef();
		int dY = mAnimation.getDeltaY();
		int eventX = (int)event.getX();
	    int eventY = (int)(event.getY()-dY);
	    
	    int px = (int)(eventX*100/coef/IMAGE_WIDTH); 
	    int py = (int)(eventY*100/coef/IMAGE_HEIGHT);

	    switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	{
	        		mAnimation.touchDown((int)event.getX(),(int)event.getY());
	        		touchBegan(px,py);
	        	}
	        	rez = true;
	               break;
	        case MotionEvent.ACTION_MOVE:
	               touchMoved(px,py);
	               rez = true;
			       break;
	        case MotionEvent.ACTION_UP:
	               touchEnded(px,py);
	               rez = true;
			       break;
	    }

		// Actions other than down, move and up go to the default handler.
		if(!rez)
			rez = super.onTouchEvent(event);
		
	    return rez;
    }

	
	private int[] generateAnimation(String mask, int i1, int i2)
	{
		return generateAnimation(null, mask, i1, i2);
	}

	/**
	 * Appends frames i1 to i2 inclusive after prev; "idle_%05d" with 7 gives "idle_00007". A
	 * missing drawable is logged and stored as id 0.
	 */
	private int[] generateAnimation(int [] prev, String mask, int i1, int i2)
	{
		int prevLen = prev==null?0:prev.length;
		int [] rez = new int[i2-i1+1+prevLen];
		if(prev!=null)
			System.arraycopy(prev, 0, rez, 0, prev.length);
			
		int res, t=prevLen;
		Resources r = getResources();
		for(int i=i1;i<=i2;i++,t++)
		{
			String name = String.format(mask,i);
			res = r.getIdentifier(name, "drawable", getPackageName());
			if(res==0)
				System.err.println("Resource not found: "+name);
			rez[t]=res;
		}
		return rez;
	}
	

	  
	  /**
	   * Returns the stored don't-tell flag, set after sharing or declining.
	   */
	  public boolean isToldToFriends()
	  {
		  SharedPreferences settings = getSharedPreferences(YUMM_PREFS_NAME, MODE_PRIVATE);
		  return settings.getBoolean(PREF_DONT_TELL, false);		  
	  }
	  
	  public void dontTellFriends()
	  {
			 SharedPreferences settings = getSharedPreferences(YUMM_PREFS_NAME, MODE_PRIVATE);
			 SharedPreferences.Editor editor = settings.edit();
			 editor.putBoolean(PREF_DONT_TELL, true);
			 editor.commit();		  
	  }
	  
	  /**
	   * A checked toggle means blood is shown; changes update the fields at once but are saved
	   * only when the dialog is dismissed.
	   */
	  public void showInfo() {
		  
		    final Dialog dialog = new Dialog(this);
		    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    dialog.setTitle(R.string.how_to_play);

		    dialog.setContentView(R.layout.help);
		    dialog.setCancelable(true);
		   
		    ToggleButton bloodToggle = dialog.findViewById(R.id.toggleBlood);
		    bloodToggle.setChecked(!hideBlood);
		    bloodToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					hideBlood = !isChecked;
					
				}
			});
		    
		    RadioGroup difficultyRadios = dialog.findViewById(R.id.radioDifficulty);
		    difficultyRadios.check(easyPlay?R.id.radioEasy:R.id.radioHard);
		    difficultyRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
					easyPlay = checkedId == R.id.radioEasy;
					
				}
			});

		    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					saveSettings();
				}
			});
		    
            ImageButton facebook = dialog.findViewById(R.id.facebookButton);
            facebook.setOnClickListener(new View.OnClickListener() {
			
        	public void onClick(View v) {
        			shareOnFacebook();
        		}
            }); 
            
            
            ImageButton twitter = dialog.findViewById(R.id.twitterButton);
            twitter.setOnClickListener(new View.OnClickListener() {
			
        	public void onClick(View v) {
        			shareOnTwitter();
        		}
            }); 
            

    		    
		    dialog.show();
	  }
	  void storeSession(Facebook facebook) {
    	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    editor.putString("access_token", facebook.getAccessToken());
    	    editor.putLong("access_expire", facebook.getAccessExpires());
    	    editor.commit(); 
    	  }

    	  /**
    	   * With nothing stored, the token is null and expiry 0; the result is the SDK's own
    	   * session check.
    	   */
    	  boolean restoreSession(Facebook facebook) {

    	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
    	    String accessToken = settings.getString("access_token", null);
    	    long accessExpires = settings.getLong("access_expire", 0); 

    	    facebook.setAccessToken(accessToken);
    	    facebook.setAccessExpires(accessExpires);

    	    return facebook.isSessionValid();
    	  }

 
          /**
           * Only a returned post_id marks sharing as done, so cancelling or an error keeps the
           * prompt active.
           */
          private void postOnFacebook()
          {
      		Bundle params = new Bundle();
        	params.putString("message", getString(R.string.social_msg));
        	params.putString("picture", "http://www.gamestudio.example/fb/yumm/santa.png");
        	params.putString("link", "http://www.gamestudio.example/yumm");
        	facebook.dialog(YummNativeActivity.this, "stream.publish",params , new Facebook.DialogListener() {
    			
    			public void onFacebookError(FacebookError e) {}
    			
    			public void onError(DialogError e) {}
    			
    			public void onComplete(Bundle v) {
    				
    				    String postId = v.getString("post_id");
    				    if (postId != null) {
    				    	dontTellFriends();
    				    }

    			}
    			
    			public void onCancel() {
    				// User clicked the Cancel button
    				
    			}
    		});
          }

          /**
           * Reuses a stored session; otherwise it authorizes first, and only a completed
           * authorization stores the session and posts.
           */
          public void shareOnFacebook()
          {
    	      if(restoreSession(facebook))
    	      {
    	    	  postOnFacebook();
    	      }
    	      else
    	      {
    	    	//authorize with publish_stream permission first, then post
            	facebook.authorize(YummNativeActivity.this, new String[]{"publish_stream"}, new Facebook.DialogListener() {
            	
					@Override
					public void onCancel() {
						System.out.println("facebook.auth.onCancel");
					}
					
					@Override
					public void onComplete(Bundle values) {
						 System.out.println("facebook.auth.onComplete");
						 storeSession(facebook);
					    	postOnFacebook();
					}
					
					@Override
					public void onError(DialogError e) {
						System.out.println("facebook.auth.onError");
						
					}
					
					@Override
					public void onFacebookError(FacebookError e) {
						System.out.println("facebook.auth.onFacebookError");
					}
				});
    	      
    	      
    	      }
            	
     	  
         }

          /**
           * Passes results to the Facebook SDK so an authorization that went through another
           * activity can complete.
           */
          protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        	    super.onActivityResult(requestCode, resultCode, data);
        	    facebook.authorizeCallback(requestCode, resultCode, data);
        	  }
    	  

    	  
          /**
           * Marks sharing as done before opening the browser, since nothing comes back from it;
           * the link and message are URL-encoded into the share address.
           */
          public void shareOnTwitter() {
        	    
        	  dontTellFriends();
        	  String twitterUrl = "http://twitter.com/share?url="+ Uri.encode("http://www.gamestudio.example/yumm")+"&text="+Uri.encode(getString(R.string.social_msg)+" #Yumm #Android");
        	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
        	    startActivity(browserIntent);

      }


		/**
		 * Required by AdWhirlInterface.
		 */
		@Override
		public void adWhirlGeneric() {
			
		}

    	  
    	  
  }
