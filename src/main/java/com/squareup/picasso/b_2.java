package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

class b_2 extends RequestHandler {
    // length of "file:///android_asset/"
    private static final int d = 22;

    private final Context a;
    private AssetManager c;
    private final Object b = new Object();

    b_2(Context context) {
        this.a = context;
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
        // Lock b guards the one-time assignment of the asset manager.
        if (c == null) {
            synchronized (b) {
                if (c == null) {
                    c = a.getAssets();
                }
            }
        }
        Source source = Okio.source(c.open(j(data)));
        return new RequestHandler.Result(source, Picasso.LoadedFrom.DISK);
    }

    static String j(Request request) {
        return request.uri.toString().substring(d);
    }
}
