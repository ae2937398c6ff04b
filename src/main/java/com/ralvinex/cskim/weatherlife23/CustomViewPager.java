/*
 * A ViewPager subclass with only the constructor that layout inflation needs, so it behaves
 * exactly as ViewPager does.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The main screen's pager (R.id.fragment_container).
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
