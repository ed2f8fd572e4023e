/*
 * Adds a switch to a ViewPager that turns swipe paging off by refusing to intercept or handle
 * touches.
 */
package llc.chinesepod.android.models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off with {@link #setPagingEnabled(boolean)}.
 */
public class CustomViewPager extends ViewPager {
	
	/**
	 * Starts as true, so the pager swipes normally until setPagingEnabled(false) is called.
	 */
	private boolean isPagingEnabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Short-circuits, so the parent pager never sees the touch while paging is disabled.
		return this.isPagingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		boolean result = false;
		
		try {
			result = this.isPagingEnabled && super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}     

		return result;
	}
	
	public void setPagingEnabled(boolean pagingEnabled)	{
		this.isPagingEnabled = pagingEnabled;
	}
}
