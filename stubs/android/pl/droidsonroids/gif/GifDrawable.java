/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable. The served library decodes with a native library
 * built for Android devices, which the JVM host cannot load. This one decodes the GIF resource with
 * the platform's decoder and shows it as a still drawable.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {
    public GifDrawable(Resources res, int id) throws IOException {
        super(res, decode(res, id));
    }

    private static Bitmap decode(Resources res, int id) throws IOException {
        Bitmap bitmap;
        try {
            // PNG or JPEG resources decode here too, where the library rejects anything that is
            // not a GIF.
            bitmap = BitmapFactory.decodeResource(res, id);
        } catch (Resources.NotFoundException e) {
            throw new IOException(e);
        }
        if (bitmap == null) {
            throw new IOException("Not a GIF image: resource " + id);
        }
        return bitmap;
    }
}
