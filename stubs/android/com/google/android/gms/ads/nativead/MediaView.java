/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no open registry serves.
 * Only the members the app calls; no ad is ever loaded: every load reports "no fill".
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain view that layouts can hold. */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
