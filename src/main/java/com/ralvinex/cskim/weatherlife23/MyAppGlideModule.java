/*
 * Marks the app's Glide module, so Glide's annotation processor generates the app-wide Glide API.
 */
package com.ralvinex.cskim.weatherlife23;

import com.bumptech.glide.annotation.GlideModule;

@GlideModule
public final class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {

}
