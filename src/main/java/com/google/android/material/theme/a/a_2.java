package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;
import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Dimension resource ids, each naming an entry in the app's dimension table; the values are fixed
 * at build time.
 */
public class a_2 {

    /**
     * Order matters: index 0 is android:theme, index 1 the app theme attribute.
     */
    private static final int[] a = {android.R.attr.theme, R.attr.theme};
    private static final int[] b = {R.attr.materialThemeOverlay};

    // android:theme wins; the app theme attribute is the fallback
    private static int a(Context context, AttributeSet set) {
        TypedArray styledAttributes = context.obtainStyledAttributes(set, a);
        int resourceId = styledAttributes.getResourceId(0, 0);
        int resourceValue = styledAttributes.getResourceId(1, 0);
        styledAttributes.recycle();
        return resourceId != 0 ? resourceId : resourceValue;
    }

    private static int a(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        TypedArray styledAttributes = context.obtainStyledAttributes(set, b, defStyleAttr, defStyleRes);
        int resourceId = styledAttributes.getResourceId(0, 0);
        styledAttributes.recycle();
        return resourceId;
    }

    /**
     * Wraps the context in the overlay named by materialThemeOverlay and returns it, or returns
     * the given context unchanged when no overlay is set or the context already carries that
     * overlay.
     */
    public static Context b(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        int overlayResource = a(context, set, defStyleAttr, defStyleRes);
        // Skipping an overlay already applied keeps repeated calls from stacking the same wrapper
        // on itself.
        boolean hasSameOverlay = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == overlayResource;

        if (!(overlayResource == 0) && !hasSameOverlay) {
            ContextThemeWrapper overlayContext = new ContextThemeWrapper(context, overlayResource);
            // The view's own theme is read from the original context and applied with force, so it
            // overrides any matching values from the overlay.
            int themeResource = a(context, set);
            if (themeResource != 0) {
                overlayContext.getTheme().applyStyle(themeResource, true);
            }
            return overlayContext;
        } else {
            return context;
        }
    }
}
