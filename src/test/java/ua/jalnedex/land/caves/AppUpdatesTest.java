/*
 * Tests the update check that the page starts with an update message. Outside Play, the activity
 * fetches a JSON release manifest over HTTPS from a local test server and checks every field. It
 * then either offers a download dialog or toasts the result in the requested language. When the
 * app is installed from Play, it asks Play's update manager instead and runs an immediate update.
 * Each check first shows a checking toast, and awaitCheck watches that toast to tell when the
 * background work has ended.
 */
package ua.jalnedex.land.caves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.jalnedex.land.caves.stubs.Host.navigate;
import static ua.jalnedex.land.caves.stubs.Host.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ua.jalnedex.land.caves.stubs.ShadowAppUpdateManagerFactory;
import ua.jalnedex.land.caves.stubs.StubHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    /**
     * Filled in order with package name, version code, version name and APK URL. The version code
     * is unquoted, so out-of-range numbers can be tried.
     */
    private static final String MANIFEST =
            "{\"packageName\":\"%s\",\"versionCode\":%s,\"versionName\":\"%s\",\"apkUrl\":\"%s\"}";
    private static final String CHECK = "{\"type\":\"update\",\"lang\":\"en\"}";
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private HttpsServer server;

    @Before public void serve() throws Exception {
        // Each test gets a fresh HTTPS server over its own temporary folder, and the server is
        // stopped after the test.
        server = StubHttpsServer.start(folder.getRoot().toPath());
    }

    @After public void stop() {
        server.stop(0);
    }

    @Test public void offersAHigherVersionFromTheManifest() throws Exception {
        MainActivity activity = controller.setup().get();
        // 1030904 is one above the code these tests treat as installed, since a manifest with
        // 1030903 gets the latest-version reply.
        manifest("ua.jalnedex.land.caves", "1030904", "1.4.1", "https://caves.example/app/caves-1.4.1.apk");
        post(activity, CHECK, true);
        assertEquals("Checking the version…", ShadowToast.getTextOfLatestToast());
        awaitCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(dialog).getTitle());
        assertEquals("Caves GPS 1.4.1", shadowOf(dialog).getMessage());
        assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Download opens the manifest's APK URL in another app once the main looper has run the
        // click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://caves.example/app/caves-1.4.1.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void saysTheSameVersionIsTheLatestInThePagesLanguage() throws Exception {
        MainActivity activity = controller.setup().get();
        manifest("ua.jalnedex.land.caves", "1030903", "1.4.0", "https://caves.example/app/caves.apk");
        // A check from a sub-frame is ignored and shows no toast.
        post(activity, "{\"type\":\"update\",\"lang\":\"uk\"}", false);
        assertNull(ShadowToast.getTextOfLatestToast());
        post(activity, "{\"type\":\"update\",\"lang\":\"uk\"}", true);
        assertEquals("Перевіряю версію…", ShadowToast.getTextOfLatestToast());
        assertEquals("У вас остання версія додатка.", awaitCheck());
        // The update URL, taken as a navigation, starts the same check in English, and navigate
        // reports it as consumed.
        assertTrue(navigate(activity, "https://appassets.androidplatform.net/assets/_android/update?lang=en"));
        assertEquals("You have the latest version.", awaitCheck());
    }

    @Test public void refusesABrokenManifestAndFreesTheNextCheck() throws Exception {
        MainActivity activity = controller.setup().get();
        // Each row breaks one rule: a foreign package, version code 0, a code one past the int
        // range, an empty name, a 41-character name, plain HTTP, no host, user info, and a
        // fragment.
        String[][] refused = {
                {"other.package", "1030904", "1.4.1", "https://caves.example/a.apk"},
                {"ua.jalnedex.land.caves", "0", "1.4.1", "https://caves.example/a.apk"},
                {"ua.jalnedex.land.caves", "2147483648", "1.4.1", "https://caves.example/a.apk"},
                {"ua.jalnedex.land.caves", "1030904", "", "https://caves.example/a.apk"},
                {"ua.jalnedex.land.caves", "1030904", "1".repeat(41), "https://caves.example/a.apk"},
                {"ua.jalnedex.land.caves", "1030904", "1.4.1", "http://caves.example/a.apk"},
                {"ua.jalnedex.land.caves", "1030904", "1.4.1", "https:/a.apk"},
                {"ua.jalnedex.land.caves", "1030904", "1.4.1", "https://user@caves.example/a.apk"},
                {"ua.jalnedex.land.caves", "1030904", "1.4.1", "https://caves.example/a.apk#x"}};
        for (String[] fields : refused) {
            manifest(fields);
            post(activity, CHECK, true);
            // The row's joined fields label a failure. Because every row gets the same answer, a
            // refused check leaves the next check free to start.
            assertEquals(String.join(" ", fields), "Could not check for an update.", awaitCheck());
        }
        // Without the manifest file the fetch fails with the same message.
        Files.delete(folder.getRoot().toPath().resolve("app/android-release.json"));
        post(activity, CHECK, true);
        assertEquals("Could not check for an update.", awaitCheck());
    }

    /**
     * With no Play update, and with one whose code 1030903 is not higher, the reply is the
     * latest-version toast in the requested language.
     */
    @Test public void playCountsNoUpdateOrNoHigherVersionAsCurrent() {
        MainActivity activity = fromPlay();
        post(activity, CHECK, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You have the latest version.", ShadowToast.getTextOfLatestToast());
        ShadowAppUpdateManagerFactory.manager().setUpdateAvailable(1030903, AppUpdateType.IMMEDIATE);
        post(activity, "{\"type\":\"update\",\"lang\":\"uk\"}", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("У вас остання версія додатка.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void playStartsAnImmediateUpdateAndResumesItUntilItsResult() {
        MainActivity activity = fromPlay();
        FakeAppUpdateManager play = ShadowAppUpdateManagerFactory.manager();
        play.setUpdateAvailable(1030904, AppUpdateType.IMMEDIATE);
        post(activity, CHECK, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(play.isImmediateFlowVisible());
        assertEquals(Integer.valueOf(AppUpdateType.IMMEDIATE), play.getTypeForUpdateInProgress());
        // Accepting leaves an immediate update in progress, which the next resume tries to enter
        // again.
        play.userAcceptsUpdate();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The fake gives an update in progress no flow to enter again, so the resumed start fails.
        assertEquals("Не вдалося перевірити оновлення.", ShadowToast.getTextOfLatestToast());
        int shown = ShadowToast.shownToastCount();
        // A result for PLAY_UPDATE, even a cancel, ends that resuming, so the later resume adds no
        // toast.
        shadowOf(activity).callOnActivityResult(AppUpdates.PLAY_UPDATE, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    /**
     * Naming the Play Store as installer before setup makes the activity use Play's update
     * manager, here the fake one from the stub factory.
     */
    private MainActivity fromPlay() {
        shadowOf(controller.get().getPackageManager())
                .setInstallSourceInfo("ua.jalnedex.land.caves", "com.android.vending", "com.android.vending");
        return controller.setup().get();
    }

    private void manifest(String... fields) throws Exception {
        Path file = folder.getRoot().toPath().resolve("app/android-release.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, String.format(MANIFEST, (Object[]) fields));
    }

    /** Waits for the background check to end and returns its toast, or null for a dialog. */
    private static String awaitCheck() throws InterruptedException {
        // The toast shown by the post is remembered, so any different text means the check has
        // answered.
        String checking = ShadowToast.getTextOfLatestToast();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Up to 1000 rounds of idling the main looper with 10 ms sleeps, about ten seconds in all,
        // let results posted from the background thread run.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowAlertDialog.getLatestAlertDialog() != before) return null;
            if (!checking.equals(ShadowToast.getTextOfLatestToast())) return ShadowToast.getTextOfLatestToast();
            Thread.sleep(10);
        }
        throw new AssertionError("The check did not end");
    }
}
