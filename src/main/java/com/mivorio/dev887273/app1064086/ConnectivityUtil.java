package com.mivorio.dev887273.app1064086;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the device has a network connection and storage for the audio cache.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) applicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The cache lives on external storage, so it can be kept only while that storage is mounted.
     */
    public static boolean canKeepCache() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean canDownload() {
        return isConnected() && canKeepCache();
    }

    /**
     * The callers pass no context, so the process's application is taken from the framework.
     */
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
