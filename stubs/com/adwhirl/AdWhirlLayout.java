package com.adwhirl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the AdWhirl ad banner, an outside ad service: it takes its place in the layout,
 * keeps the size limits it is given and shows no ad, so the banner stays empty.
 */
public class AdWhirlLayout extends FrameLayout
{
  /**
   * Implemented by the activity that hosts the banner; AdWhirl calls it back for generic ads.
   */
  public interface AdWhirlInterface
  {
    void adWhirlGeneric();
  }

  private int maxWidth;
  private int maxHeight;

  public AdWhirlLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setMaxWidth(int width)
  {
    maxWidth = width;
  }

  public void setMaxHeight(int height)
  {
    maxHeight = height;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int width = maxWidth > 0 ? Math.min(getMeasuredWidth(), maxWidth) : getMeasuredWidth();
    int height = maxHeight > 0 ? Math.min(getMeasuredHeight(), maxHeight) : getMeasuredHeight();
    setMeasuredDimension(width, height);
  }
}
