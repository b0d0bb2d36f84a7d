/*
 * Wraps two calls from newer platform levels: a WindowInsets builder seeded from given insets, and
 * the activity's back-invocation dispatcher.
 */
package ua.jalnedex.land.caves;

import android.view.WindowInsets;
import android.window.OnBackInvokedDispatcher;

/**
 * Static wrappers for newer platform calls. Callers must check the API level first.
 */
public final class PlatformApi {
    public static WindowInsets.Builder windowInsetsBuilder(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    public static OnBackInvokedDispatcher onBackInvokedDispatcher(MainActivity mainActivity) {
        return mainActivity.getOnBackInvokedDispatcher();
    }
}
