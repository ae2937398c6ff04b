/*
 * Lets Picasso load images from the app's assets. A request is accepted when its URI uses the file
 * scheme and its first path segment is android_asset. Loading opens the rest of the path through
 * the AssetManager as an Okio source and reports it as loaded from disk. The AssetManager is
 * fetched lazily on the first load.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

class AndroidAssetRequestHandler extends RequestHandler {
    // length of "file:///android_asset/"
    private static final int ASSET_PREFIX_LENGTH = 22;

    private final Context context;
    private AssetManager assetManager;
    private final Object lock = new Object();

    AndroidAssetRequestHandler(Context context) {
        this.context = context;
    }

    @Override public boolean canHandleRequest(Request data) {
        Uri uri = data.uri;
        // The empty-segment check must come before get(0), which would throw on a bare "file:"
        // URI.
        return ("file".equals(uri.getScheme())
                && !uri.getPathSegments().isEmpty()
                && "android_asset".equals(uri.getPathSegments().get(0)));
    }

    @Override public RequestHandler.Result load(Request data, int networkPolicy) throws IOException {
        // The lock guards the one-time assignment of the asset manager.
        if (assetManager == null) {
            synchronized (lock) {
                if (assetManager == null) {
                    assetManager = context.getAssets();
                }
            }
        }
        Source source = Okio.source(assetManager.open(getFilePath(data)));
        // DISK is reported because assets are read locally, not over the network.
        return new RequestHandler.Result(source, Picasso.LoadedFrom.DISK);
    }

    static String getFilePath(Request request) {
        return request.uri.toString().substring(ASSET_PREFIX_LENGTH);
    }
}
