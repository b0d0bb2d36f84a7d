/*
 * Stand-in for the Play Store: AppUpdateManagerFactory hands out the app-update library's own
 * FakeAppUpdateManager, which offers no update unless a test's own call sets one.
 */
package ua.jalnedex.land.caves.stubs;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each create call builds a fresh fake and replaces the static one, so manager() returns only the
 * latest.
 */
@Implements(value = AppUpdateManagerFactory.class, isInAndroidSdk = false)
public class ShadowAppUpdateManagerFactory {
    private static FakeAppUpdateManager manager;

    @Implementation
    protected static AppUpdateManager create(Context context) {
        manager = new FakeAppUpdateManager(context);
        return manager;
    }

    /** The manager handed out last. */
    public static FakeAppUpdateManager manager() {
        return manager;
    }
}
