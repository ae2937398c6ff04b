/*
 * Wraps one Drawable for the ResourceHolder and Preparable contracts. prepareToDraw2 calls
 * prepareToDraw on the bitmap of a BitmapDrawable or the frame of a FrameDrawable and does nothing
 * for other types. get hands out a new drawable built from the wrapped one's ConstantState.
 */
package app.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import engine.Preparable;
import engine.ResourceHolder;
import frames.FrameDrawable;
import util.Checks;

/**
 * A base {@link ResourceHolder} implementation that wraps a {@link Drawable}.
 *
 * @param <T> The type of {@link Drawable} wrapped by this wrapper.
 */
public abstract class DrawableResource<T extends Drawable> implements ResourceHolder<T>, Preparable {
    protected final T drawable;
    public DrawableResource(T drawable) {
        this.drawable = Checks.checkNotNull(drawable);
    }

    @Override
    public void prepareToDraw2() {
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
        } else if (drawable instanceof FrameDrawable) {
            ((FrameDrawable) drawable).getFrame().prepareToDraw();
        }
    }


    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public final T get() {
        Drawable.ConstantState constantState = drawable.getConstantState();
        // Without a ConstantState no copy can be made, so the wrapped instance itself is shared
        // with the caller.
        if (constantState == null) {
            return drawable;
        } else {
            return (T) constantState.newDrawable();
        }
    }

}
