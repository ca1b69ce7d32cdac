/*
 * Stand-in for the third-party slide-out menu container com.agimind.widget.SlideHolder, which no
 * package registry serves. It holds only what the app calls: the first child is the menu, laid out
 * at the left edge; the second is the content, drawn on top and slid right by the menu's width
 * when the menu opens. A tap on the uncovered strip of content closes the menu.
 */
package com.agimind.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SlideHolder extends FrameLayout {

	/** Share of the holder's width that the open menu takes. */
	private static final float MENU_SHARE = 0.8f;
	private static final int DURATION = 250;

	private final Scroller mScroller;
	private boolean mOpened;
	private int mOffset;

	public SlideHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public boolean isOpened() {
		return mOpened;
	}

	public boolean open() {
		return slideTo(true);
	}

	public boolean close() {
		return slideTo(false);
	}

	private boolean slideTo(boolean opened) {
		if (mOpened == opened)
			return false;
		mOpened = opened;
		int target = opened ? getMenuWidth() : 0;
		mScroller.startScroll(mOffset, 0, target - mOffset, 0, DURATION);
		getMenu().setVisibility(View.VISIBLE);
		invalidate();
		return true;
	}

	private View getMenu() {
		return getChildAt(0);
	}

	private View getContent() {
		return getChildAt(1);
	}

	private int getMenuWidth() {
		return (int) (getWidth() * MENU_SHARE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		getMenu().measure(MeasureSpec.makeMeasureSpec((int) (getMeasuredWidth() * MENU_SHARE), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left, height = bottom - top;
		if (mScroller.isFinished())
			mOffset = mOpened ? getMenuWidth() : 0;
		getMenu().layout(0, 0, getMenu().getMeasuredWidth(), height);
		getContent().layout(mOffset, 0, mOffset + width, height);
		getMenu().setVisibility(mOffset > 0 || mOpened ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			getContent().offsetLeftAndRight(x - mOffset);
			mOffset = x;
			invalidate();
		} else if (!mOpened && mOffset == 0) {
			getMenu().setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only a tap closes the menu here; the library's holder also lets a swipe open or close
		// it.
		return mOpened && ev.getX() >= mOffset;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mOpened && ev.getX() >= mOffset) {
			if (ev.getAction() == MotionEvent.ACTION_UP)
				close();
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
