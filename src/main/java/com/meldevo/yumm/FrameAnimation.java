/*
 * Plays a list of raw-resource frames as an opaque Drawable, choosing the frame from the time
 * elapsed since startTime. setBitmapSize must run before frames load, since it allocates the pixel
 * array and bitmap, and setResourceList supplies the frame ids. start calls nextFrame, which picks
 * the index, loads it through loadResource and reschedules itself with scheduleSelf until the loop
 * count runs out. loadResource caches compressed bytes in allBuffer by frame position, has the
 * native decoder fill data, and copies that into bitmap. draw scales bitmap into mDstRect, which
 * is rebuilt from the bounds, deltaY and scaleCoef.
 */
package com.meldevo.yumm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class FrameAnimation extends Drawable implements Runnable, Animatable
{

  /**
   * Values for loops: nextFrame decrements loops after each pass and stops at zero, so PLAY_ONCE
   * stops after one pass, while -1 moves away from zero and keeps going.
   */
  public final static int PLAY_LOOPED = -1;
  public final static int PLAY_ONCE = 1;

  /**
   * Milliseconds per frame, roughly 1000 divided by the rate: 1000/15 ≈ 67 and 1000/24 ≈ 42.
   */
  public final static int DELAY_15FPS = 67;
  public final static int DELAY_24FPS = 42;
  
  private int[] resources;

  private boolean isRunning;
  private int loops;

  private int delayPerFrame = DELAY_15FPS;
  protected Context mContext;
  private long startTime;
  protected Rect mDstRect = new Rect();
  private Rect srcRect = new Rect();
  private Bitmap bitmap;

  private byte[] buffer;
  private ByteBuffer bitmapBuffer;

  /**
   * RGB_565 pixels produced by the native decoder; bitmapBuffer wraps this same array so it can be
   * copied into bitmap.
   */
  private byte[] data;
  private int imageWidth;
  private int imageHeight;

  /**
   * Position in resources of the current frame; loadResource uses it as the cache key, so
   * nextFrame sets it before each load.
   */
  private int curIndex;

  /**
   * Id of the last decoded resource; -1 makes the next loadResource decode whatever id it gets.
   */
  private int lastOpenResource = -1;

  private float scaleCoef = 1;

  private int deltaY;

  private Thread thread;

  private FrameAnimationListener listener;
  
  public FrameAnimation()
  {
  }

  public FrameAnimation(Context context)
  {
    setContext(context);
  }

  /**
   * fileBuffer holds one compressed frame for the decoder; allBuffer stores frames back to back,
   * with lastBufferIndex as the next free offset.
   */
  private byte[] fileBuffer = new byte[MAX_BUFFER];
  private byte[] allBuffer = new byte[MAX_FILE_SIZE];
  private int lastBufferIndex = 0;
  private static final int MAX_FILE_SIZE = 2000000;
  private static final int MAX_BUFFER = 50000;


  private static final int MAX_FILES = 200;
  /**
   * Offset and length of each frame position's bytes in allBuffer, an offset of -1 meaning not
   * cached; positions must stay below MAX_FILES.
   */
  private int[] indecies = new int[MAX_FILES];
  private int[] filesizes = new int[MAX_FILES];
  
  /**
   * Only offsets reset; old bytes in allBuffer are overwritten as frames are read again from
   * offset 0.
   */
  public void clearIndecies()
  {
	  for (int i=0;i<indecies.length;i++) indecies[i] = -1;
	  lastBufferIndex = 0;
  }

  static
  {
    System.loadLibrary("yumm");
  }

  private static native Bitmap nativeDecodeByteArray(byte[] data, int offset, int bufsize, int width, int height, byte[] buffer, int startIndex, int bufferSize);

  /**
   * Bytes per RGB_565 pixel: a 320x240 frame needs 320*240*2 = 153600 bytes in data.
   */
  private static final int BITMAP_COMPONENTS = 2;

  public void setListener(FrameAnimationListener listener)
  {
    this.listener = listener;
  }

  public void setContext(Context context)
  {
    this.mContext = context;
  }

  /**
   * Resetting lastOpenResource and the cache makes the next load decode into the new bitmap
   * instead of skipping a repeated id.
   */
  public void setBitmapSize(int imageWidth, int imageHeight)
  {
    this.lastOpenResource = -1;

    this.imageHeight = imageHeight;
    this.imageWidth = imageWidth;
    this.data = new byte[this.imageWidth * this.imageHeight * BITMAP_COMPONENTS];
    bitmapBuffer = ByteBuffer.wrap(this.data);
    this.bitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.RGB_565);
    this.bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

    srcRect.left = 0;
    srcRect.top = 0;
    srcRect.bottom = this.imageHeight;
    srcRect.right = this.imageWidth;
    clearIndecies();
    updateDestRect();
  }

  public void loadResource(int newResource)
  {
    if (newResource != lastOpenResource)
    {
      lastOpenResource = newResource;

      int offset = 0;
      int size = 0;
      
      boolean useBuffer = true;
      
      // Frames already read are cached in allBuffer, indexed by frame position
      if (indecies[curIndex]>=0)
      {
    	  offset = indecies[curIndex];
    	  size = filesizes[curIndex];
      }
      else
      {
	      InputStream is = null;
	      try
	      {
	        is = mContext.getResources().openRawResource(newResource);
	        size = is.available();
	        // The decoder reads whole frames from fileBuffer, so it grows to the largest frame.
	        if (size > fileBuffer.length)
	        	fileBuffer = new byte[size];
	        offset = lastBufferIndex;
	        // With 1,990,000 bytes used, a 15,000-byte frame would pass 2,000,000, so it is read
	        // straight into fileBuffer and never cached.
	        if (lastBufferIndex+size<MAX_FILE_SIZE)
	        {
	        	indecies[curIndex] = offset;
	        	filesizes[curIndex] = size;
	        	lastBufferIndex += size;
	        	is.read(allBuffer,offset,size);
	        }
	        else 
	        {
	        	useBuffer = false;
	        	is.read(fileBuffer,0,size);
	        	System.out.println("Can not use buffer");
	        	
	        }
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	      }
	      finally
	      {
	        if (is != null)
	        {
	          try
	          {
	            is.close();
	          }
	          catch (IOException e)
	          {
	            e.printStackTrace();
	          }
	        }
	      }
      }
      
      // Cached frames live in allBuffer and must be copied to offset 0 of fileBuffer, where the
      // decoder reads.
      if (useBuffer)
      {
    	  System.arraycopy(allBuffer, offset, fileBuffer, 0, size);
      }
      
      nativeDecodeByteArray(fileBuffer, 0, size, imageWidth, imageHeight, data, 0, data.length);
      // copyPixelsFromBuffer advances the buffer's position, so each frame copies from the start.
      bitmapBuffer.rewind();
      bitmap.copyPixelsFromBuffer(bitmapBuffer);

      invalidateSelf();
    }
  }

  public int[] getResourceList()
  {
    return resources;
  }

  public void setResourceList(int[] resources)
  {
    this.resources = resources;
    // Loops reset to PLAY_ONCE here, so setLoops must come after setResourceList.
    this.loops = PLAY_ONCE;
    clearIndecies();
    if (isRunning)
    {
    	
      restart();
    }
  }

  public int getLoops()
  {
    return loops;
  }

  public void setLoops(int loops)
  {
    this.loops = loops;
  }

  public int getDelayPerFrame()
  {
    return delayPerFrame;
  }

  public void setDelayPerFrame(int delayPerFrame)
  {
    // The delay divides elapsed time in nextFrame, so zero would throw there.
    if (delayPerFrame <= 0)
      throw new IllegalArgumentException("Delay should be grater than zero");

    this.delayPerFrame = delayPerFrame;
  }

  @Override
  public boolean isRunning()
  {
    return isRunning;
  }

  public void restart()
  {
    startTime = System.nanoTime();
  }

  @Override
  public void start()
  {
    // The clock resets even when already running, which only restarts timing from frame 0.
    restart();
    if (!isRunning())
    {
      isRunning = true;
      run();
    }
  }

  @Override
  public void stop()
  {
    if (isRunning())
    {
      isRunning = false;
      unscheduleSelf(this);
    }
  }


  @Override
  public void run()
  {
	  nextFrame();
  }
  
  public void nextFrame()
  {
	  if (resources == null || resources.length == 0)
    {
      System.out.println("No resources for animation");
      return;
    }

    long currentTime = System.nanoTime();
    // At delayPerFrame 67, 200 ms elapsed gives index 200/67 = 2.
    long elapsedTime = (currentTime - startTime) / 1000000;
    long nextIndex = elapsedTime / delayPerFrame;

    if (nextIndex < 0)
      nextIndex = 0;

    boolean anotherLoop = true;
    boolean animationFinished = false;

    // With 10 frames at 67 ms, index 11 is reached after 737 ms and ends the pass.
    if (nextIndex > resources.length)
    {
      loops--;
      if (loops != 0)
      {
        // The next pass starts its own timing from the first frame, so loops counts passes.
        restart();
        nextIndex = 0;
      }
      else
      {
        nextIndex = resources.length - 1;
        isRunning = false;
        unscheduleSelf(this);
        anotherLoop = false;
        animationFinished = true;
      }
    }

    if (nextIndex >= 0 && nextIndex < resources.length)
    {
    	curIndex = (int) nextIndex;
        loadResource(resources[(int) nextIndex]);
    }

    if (anotherLoop)
    {
      // Polls about every 10 ms; a frame that is still current is not decoded again, since
      // loadResource skips a repeated id.
      long nextFrameTime = SystemClock.uptimeMillis() + 10;
      this.scheduleSelf(this, nextFrameTime);
    }
        
    if (animationFinished && listener != null)
      listener.finishedAnimation();
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom)
  {
    super.setBounds(left, top, right, bottom);
    updateDestRect();
  }

  public int getDeltaY()
  {
    return deltaY;
  }

  public void setDeltaY(int deltaY)
  {
    this.deltaY = deltaY;
    updateDestRect();
  }

  public float getScaleCoef()
  {
    return scaleCoef;
  }

  public void setScaleCoef(float scaleCoef)
  {
    this.scaleCoef = scaleCoef;
    updateDestRect();
  }

  /**
   * A 320-pixel-wide bitmap at scaleCoef 1.5 with bounds.left 0 gets right = 480; deltaY shifts
   * top and bottom alike.
   */
  protected void updateDestRect()
  {
    if (bitmap != null)
    {
      final Rect bounds = this.getBounds();
      mDstRect.left = bounds.left;
      mDstRect.top = bounds.top + deltaY;
      mDstRect.right = (int) (bounds.left + bitmap.getWidth() * scaleCoef);
      mDstRect.bottom = (int) (bounds.top + bitmap.getHeight() * scaleCoef + deltaY);
    }
  }

  @Override
  public void draw(Canvas canvas)
  {
    final Bitmap b = bitmap;
    // Black fill covers any area outside mDstRect, matching the OPAQUE reported by getOpacity.
    canvas.drawColor(Color.BLACK);
    canvas.drawBitmap(b, null, mDstRect, null);
  }

  @Override
  public int getOpacity()
  {
    return PixelFormat.OPAQUE;
  }

  /**
   * Alpha and color filters are ignored; frames always draw unmodified.
   */
  @Override
  public void setAlpha(int alpha)
  {
  }

  @Override
  public void setColorFilter(ColorFilter cf)
  {
  }
  
  
}
