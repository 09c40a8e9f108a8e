package com.mivorio.dev887273.app1064086;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values of the current theme and of theme overlays.
 */
public final class ThemeAttrs {
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeAttrs() {
    }

    /**
     * The resource that a theme attribute names, or 0 when it names none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The text colours of a style, for getPrimaryTextColor and getSecondaryTextColor.
     */
    public static TypedArray obtainStyle(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, TEXT_COLORS);
    }

    public static int getPrimaryTextColor(TypedArray style) {
        return style.getColor(0, -1);
    }

    public static int getSecondaryTextColor(TypedArray style, int defaultColor) {
        return style.getColor(1, defaultColor);
    }

    /**
     * The colour of a theme attribute, or 0 when it has none.
     */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }
}
