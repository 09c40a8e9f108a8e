package com.mivorio.dev887273.app1064086;

import android.content.Context;

/**
 * What the app says of itself.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The theme's primary colour.
     */
    public static int getDefaultColor(Context context) {
        return ThemeAttrs.getColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's label.
     */
    public static String getAppName(Context context, int defaultColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
