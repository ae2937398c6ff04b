/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview), which no open registry serves:
 * a plain ImageView, without the pinch zoom.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoView extends androidx.appcompat.widget.AppCompatImageView {
    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
