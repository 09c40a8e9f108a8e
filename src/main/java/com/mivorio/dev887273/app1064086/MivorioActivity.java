package com.mivorio.dev887273.app1064086;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content view through the setContentView() hook, sets
 * up the toolbar, leads Up to a parent screen, and tells the screen its toolbar's colours once they
 * are known and when to load its ads.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000;
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Whether a parent screen of getParentClassNamesArray() is in the app, so that Up can lead to
     * it.
     */
    public static class ThemeHelper {
        public boolean isParentReachable(Activity activity, String theme) {
            return parentClass(activity) != null;
        }

        static Class<?> parentClass(Activity activity) {
            if (activity instanceof MivorioActivity) {
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // not in this app: try the next parent
                    }
                }
            }
            return null;
        }
    }

    /**
     * Sets the screen's content view.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the status bar takes the toolbar's colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    /**
     * Told the toolbar's background colour and text colour once they are known; -1 for none.
     */
    protected void onToolbarSwatchReady(int swatch, int text) {
    }

    /**
     * Called a moment after the screen resumes, to load its ads.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    Drawable background = toolbar.getBackground();
                    int swatch = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
                    int styleResId = ThemeAttrs.getResourceId(MivorioActivity.this, R.attr.toolbar_theme);
                    int text = styleResId == 0 ? -1 : ThemeAttrs.getPrimaryTextColor(ThemeAttrs.obtainStyle(MivorioActivity.this, styleResId));
                    if (getHandleCustomWindowColor() && swatch != -1) {
                        getWindow().setStatusBarColor(swatch);
                    }
                    onToolbarSwatchReady(swatch, text);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * The screens' options menus end here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = item.getItemId() == android.R.id.home && isParentReachable() ? ThemeHelper.parentClass(this) : null;
        if (parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
