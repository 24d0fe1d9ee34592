/*
 * Builds the context a view is created with. wrap reads the overlay resource from the view's
 * attributes, default style attribute and default style resource. If one is set and differs from
 * the theme the context already holds, it wraps the context in a ContextThemeWrapper with that
 * overlay. It then forces the view's own theme on top of the overlay.
 */
package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;
import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Applies the theme overlay that a view's materialThemeOverlay attribute names to the context the
 * view is built with.
 */
public class MaterialThemeOverlay {

    /**
     * The order matters, because obtainThemeResId reads index 0 as android:theme and index 1 as
     * the app theme.
     */
    private static final int[] THEME_ATTRS = {android.R.attr.theme, R.attr.theme};
    private static final int[] OVERLAY_ATTRS = {R.attr.materialThemeOverlay};

    // android:theme wins; the app theme attribute is the fallback
    private static int obtainThemeResId(Context context, AttributeSet set) {
        TypedArray styledAttributes = context.obtainStyledAttributes(set, THEME_ATTRS);
        int resourceId = styledAttributes.getResourceId(0, 0);
        int resourceValue = styledAttributes.getResourceId(1, 0);
        styledAttributes.recycle();
        // For example, with android:theme unset (0) and the app theme set to X, this returns X.
        return resourceId != 0 ? resourceId : resourceValue;
    }

    private static int obtainOverlayResId(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        TypedArray styledAttributes = context.obtainStyledAttributes(set, OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        int resourceId = styledAttributes.getResourceId(0, 0);
        styledAttributes.recycle();
        return resourceId;
    }

    public static Context wrap(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        int overlayResource = obtainOverlayResId(context, set, defStyleAttr, defStyleRes);
        // This stops an already wrapped context from being wrapped again with the same overlay.
        boolean hasSameOverlay = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == overlayResource;

        if (overlayResource != 0 && !hasSameOverlay) {
            ContextThemeWrapper overlayContext = new ContextThemeWrapper(context, overlayResource);
            int themeResource = obtainThemeResId(context, set);
            if (themeResource != 0) {
                // force=true lets the view's theme replace values that the overlay set.
                overlayContext.getTheme().applyStyle(themeResource, true);
            }
            return overlayContext;
        } else {
            return context;
        }
    }
}
