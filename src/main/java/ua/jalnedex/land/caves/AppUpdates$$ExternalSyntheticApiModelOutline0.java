package ua.jalnedex.land.caves;

import android.view.WindowInsets;
import android.window.OnBackInvokedDispatcher;

/**
 * Static wrappers for newer platform calls. Callers must check the API level first.
 */
public final class AppUpdates$$ExternalSyntheticApiModelOutline0 {
    public static WindowInsets.Builder m(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    public static OnBackInvokedDispatcher m(MainActivity mainActivity) {
        return mainActivity.getOnBackInvokedDispatcher();
    }
}
