/*
 * A WebView subclass with the two constructors used for creation in code and for inflation from
 * XML, so it behaves as a plain WebView.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that ForecastLoader loads the Windy page into (layout id weather_back_webview).
 */
public class CustomWebview extends WebView {

    public CustomWebview(Context context) {
        super(context);
    }

    public CustomWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
