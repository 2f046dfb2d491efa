package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages vertically: each page is moved back over its horizontal offset and
 * placed by the vertical one, and touch coordinates are swapped so a vertical drag pages.
 */
class VerticalViewPagerWrapper extends ViewPager {

	public VerticalViewPagerWrapper(Context context) {
		super(context);
		setPageTransformer(true, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// Undoes the built-in horizontal slide and moves the page vertically instead: at
				// position 1 a page is shifted back by its width and down by its height.
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(page.getHeight() * position);
			}
		});
	}

	private MotionEvent swapXY(MotionEvent event) {
		float width = getWidth();
		float height = getHeight();
		// Scales as it swaps, so a point keeps its relative place on a view that isn't square: y
		// at half the height becomes x at half the width.
		event.setLocation(event.getY() / height * width, event.getX() / width * height);
		return event;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
		// Swap back, so children that get the event when it is not intercepted see their own
		// coordinates.
		swapXY(event);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Here the event is left swapped, unlike in onInterceptTouchEvent.
		return super.onTouchEvent(swapXY(event));
	}
}
