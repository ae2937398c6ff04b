package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroller whose touch handling can be switched off as a whole.
 */
public class CustomScrollView extends HorizontalScrollView {
    private boolean scrollEnabled = true;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY) {
        getChildAt(getChildCount() - 1);

        super.onScrollChanged(scrollX, scrollY, oldX, oldY);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // Every release that reaches this point counts as a click, including the end of a
            // drag.
            case MotionEvent.ACTION_UP:
                performClick();
                break;
        }
        // we are returning false if we have disabled the scrolling
        return scrollEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        return super.performClick();
    }

    // Touch events are only dispatched while scrolling is enabled.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.dispatchTouchEvent(ev);
    }

    // Events are only intercepted while scrolling is enabled.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }


    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public void setOnScrollChangeListener(OnScrollChangeListener l) {
        super.setOnScrollChangeListener(l);
    }

    /**
     * When disabled, the view and its children receive no touches at all. Scrolling from code is
     * unaffected.
     */
    public void setEnableScrolling(boolean enableScrolling) {
        this.scrollEnabled = enableScrolling;
    }
}
