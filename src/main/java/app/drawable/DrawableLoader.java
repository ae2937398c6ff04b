package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.annotation.AnyRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Tries the themed loader first, then falls back to ResourcesCompat or ContextCompat.
 */
public final class DrawableLoader {
    /**
     * Cleared once the themed loader's classes turn out not to be loadable at runtime.
     */
    private static volatile boolean useAppCompatResources = true;

    @NonNull
    private static Drawable loadDrawableWithFallback(
            @NonNull Context context,
            @NonNull Context appContext,
            @AnyRes int resourceId,
            @Nullable Resources.Theme theme) {
        try {
            // Only try the themed loader if the runtime can support it.
            if (useAppCompatResources) {
                return loadVectorDrawable(appContext, resourceId, theme);
            }
        } catch (NoClassDefFoundError e) {
            // The class is missing at runtime. The volatile flag makes every later call, on any
            // thread, go straight to the compat loader.
            useAppCompatResources = false;
        } catch (IllegalStateException e) {
            if (!context.getPackageName().equals(appContext.getPackageName())) {
                // We are trying to load a remote drawable and the vector drawable was not found. Let's try
                // the compat lib instead.
                return ContextCompat.getDrawable(appContext, resourceId);
            }
            // Else there was a real error in the app, rethrow.
            throw e;
        } catch (Resources.NotFoundException e) {
            // Intentionally empty
        }

        // Reached when the flag is off or the resource was not found. With no theme given, the
        // theme of appContext is used.
        return loadCompatDrawable(
                appContext, resourceId, theme != null ? theme : appContext.getTheme());
    }

    @Nullable
    private static Drawable loadCompatDrawable(
            @NonNull Context appContext, @AnyRes int resourceId, @Nullable Resources.Theme theme) {
        return ResourcesCompat.getDrawable(appContext.getResources(), resourceId, theme);
    }

    @Nullable
    private static Drawable loadVectorDrawable(
            @NonNull Context appContext, @AnyRes int resourceId, @Nullable Resources.Theme theme) {
        // Wraps the context only when a theme is given. Otherwise appContext is used unchanged.
        if (theme != null) {
            appContext = new ContextThemeWrapper(appContext, theme);
        }

        return AppCompatResources.getDrawable(appContext, resourceId);
    }

    /** Load a drawable from the same context as the one provided. */
    @Nullable
    public static Drawable getDrawable(
            @NonNull Context context, @AnyRes int resourceId, @Nullable Resources.Theme theme) {
        return loadDrawableWithFallback(context, context, resourceId, theme);
    }

    /**
     * Load a drawable using the provided appContext to read the resource.
     */
    @Nullable
    public static Drawable getDrawableForContext(
            @NonNull Context context, @NonNull Context appContext, @AnyRes int resourceId) {
        // Passes no theme, so the compat fallback uses the theme of appContext.
        return loadDrawableWithFallback(context, appContext, resourceId, null);
    }
}
