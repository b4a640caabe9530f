/*
 * Draws the win/lose label and the score bar on top of the frame animation it extends.
 * increaseWins and increaseLoses bump a counter, cache its text and restart the label timer.
 * nextFrame then grows the label's text over LABEL_SHOW_TIME and hides it once the wait time has
 * also passed. updateDestRect places the score and reset bitmaps from the bounds and scale. draw
 * paints the label while it is shown and the score while either count is above zero. touchDown
 * zeroes both counts when the point falls in the reset rectangle.
 */
package com.meldevo.yumm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class YummAnimation extends FrameAnimation {

	/**
	 * The two ids are resolved to strings once here, so a later locale change is not picked up.
	 * mContext is read from the superclass after super(context).
	 */
	public YummAnimation(Context context, int youWinStringId, int youLoseStringId) {
		super(context);

		mScoreBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.score);
		mResetBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.reset);

		mTextPaint = new Paint();
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setColor(Color.RED);
		mTextPaint.setTextSize(TEXT_SIZE);
		mTextPaint.setTypeface(Typeface.SANS_SERIF);
		mTextPaint.setAntiAlias(true);

		mWinsTextPaint = new Paint();
		mWinsTextPaint.setTextAlign(Paint.Align.RIGHT);
		mWinsTextPaint.setColor(Color.WHITE);
		mWinsTextPaint.setTextSize(SCORE_TEXT_SIZE);
		mWinsTextPaint.setTypeface(Typeface.SERIF);
		mWinsTextPaint.setAntiAlias(true);

		mLosesTextPaint = new Paint();
		mLosesTextPaint.setTextAlign(Paint.Align.LEFT);
		mLosesTextPaint.setColor(Color.WHITE);
		mLosesTextPaint.setTextSize(SCORE_TEXT_SIZE);
		mLosesTextPaint.setTypeface(Typeface.SERIF);
		mLosesTextPaint.setAntiAlias(true);
		
		winString = mContext.getString(youWinStringId);
		loseString = mContext.getString(youLoseStringId);
	}

	public void increaseWins() {
		wins++;
		// The wins text keeps a trailing colon; in draw it is right-aligned and the losses are
		// left-aligned next to it, so 3 wins and 2 losses read as "3: 2".
		mWinsString = wins + ":";
		mTextPaint.setColor(Color.GREEN);
		mLabelText = winString;
		// Calling again while a label is shown restarts its timer and replaces its text and
		// colour.
		startLabel();
	}
	
	public int getWins() {
		return wins;
	}
	
	public void increaseLoses() {
		loses++;
		mLosesString = "" + loses;
		mTextPaint.setColor(Color.RED);
		mLabelText = loseString;
		startLabel();
	}
	
	public void startLabel() {
		mLabelStartTime = System.currentTimeMillis();
		mShowingLabel = true;
	}
	
	public void hideLabel() {
		mShowingLabel = false;
	}
	
	@Override
	public void setScaleCoef(float scaleCoef) {
		super.setScaleCoef(scaleCoef);
		// This sets the full label size. During the first LABEL_SHOW_TIME ms, nextFrame overwrites
		// it with the growing size.
		mTextPaint.setTextSize(scaleCoef * TEXT_SIZE);
		mWinsTextPaint.setTextSize(scaleCoef * SCORE_TEXT_SIZE);
		mLosesTextPaint.setTextSize(scaleCoef * SCORE_TEXT_SIZE);
	}
	protected void updateDestRect() {
		super.updateDestRect();

		Rect currentRect = getBounds();
		float scaleCoef = getScaleCoef();
		
		mScoreDstRect.bottom = currentRect.bottom;
		// Offsets are fractions of a 320x480 reference scaled by scaleCoef. At scale 1 with bottom
		// 480: left is (int)89.6 = 89, top is (int)(480 - 35.04) = 444, and right is (int)(89 +
		// 140.16) = 229.
		mScoreDstRect.left = (int) (320 * scaleCoef * 0.28);
		mScoreDstRect.top = (int) (mScoreDstRect.bottom - 480 * scaleCoef * 0.073);
		mScoreDstRect.right = (int) (mScoreDstRect.left + 320 * scaleCoef * 0.438);
		
		mResetDstRect.left = mScoreDstRect.right + 2;
		mResetDstRect.top = mScoreDstRect.top;
		mResetDstRect.bottom = mScoreDstRect.bottom;
		// The width is height*80/70 in integer math, so with height 36 the width is 2880/70 = 41.
		// The reset box starts 2 px right of the score box.
		mResetDstRect.right = mResetDstRect.left + mResetDstRect.height()*80/70;
	}

	public void nextFrame() {
		super.nextFrame();

		if (mShowingLabel) {
			long dt = System.currentTimeMillis() - mLabelStartTime;
			// The label lasts 3500 ms in all and is hidden on the first frame after that. Nothing
			// here hides it exactly on time.
			if (dt > LABEL_SHOW_TIME + LABEL_WAIT_TIME) {
				mShowingLabel = false;
			} else if (dt < LABEL_SHOW_TIME) {
				// The size grows linearly from 10 to 50 using long division, which truncates. At
				// dt = 250 it is 10 + 40*250/500 = 30, times the scale.
				mTextPaint.setTextSize((TEXT_START_SIZE + (TEXT_SIZE - TEXT_START_SIZE)*dt/LABEL_SHOW_TIME) * getScaleCoef());
			} else {
				mTextPaint.setTextSize(TEXT_SIZE * getScaleCoef());
			}
		}
	}

	public void touchDown(int x, int y) {
		// Only the counts and their texts are reset; a label still showing stays up. With both
		// counts at zero, draw stops painting the score bar.
		if (mResetDstRect.contains(x, y)) {
			wins = 0;
			loses = 0;
			mWinsString = "0:";
			mLosesString = "0";
		}
	}
	
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int textX = (mDstRect.right + mDstRect.left) / 2;
		 
		if (mShowingLabel) {
			// TEXT_POSITION is scaled like the other offsets, so the baseline sits 75 px below the
			// top of the frame at scale 1.
			canvas.drawText(mLabelText, textX, mDstRect.top + TEXT_POSITION * getScaleCoef() , mTextPaint);
		}
			
		if (wins > 0 || loses > 0) {
			canvas.drawBitmap(mScoreBitmap, null, mScoreDstRect, null);
			canvas.drawBitmap(mResetBitmap, null, mResetDstRect, null);
			// The wins text ends at textX + 4*scale and the losses text starts at textX + 6*scale,
			// leaving a small scaled gap between them.
			canvas.drawText(mWinsString, textX + getScaleCoef() * 4, mScoreDstRect.bottom - getScaleCoef() * 4 , mWinsTextPaint);
			canvas.drawText(mLosesString, textX + getScaleCoef() * 6, mScoreDstRect.bottom - getScaleCoef() * 4 , mLosesTextPaint);
		}
	}

	private int loses;
	private int wins;
	
	private String mWinsString = "0:";
	private String mLosesString = "0";

	private String winString , loseString;
	
	private Paint mTextPaint;
	private Paint mWinsTextPaint;
	private Paint mLosesTextPaint;
	
	private Bitmap mScoreBitmap;
	private Bitmap mResetBitmap;
	
	private Rect mScoreDstRect = new Rect();
	private Rect mResetDstRect = new Rect();

	private boolean mShowingLabel = false;
	private long mLabelStartTime = 0;
	private String mLabelText = "";
	private static final int TEXT_SIZE = 50;
	private static final int SCORE_TEXT_SIZE = 37;
	private static final int TEXT_START_SIZE = 10;
	private static final int TEXT_POSITION = 75;
	private static final long LABEL_SHOW_TIME = 500;
	private static final long LABEL_WAIT_TIME = 3000;

}
