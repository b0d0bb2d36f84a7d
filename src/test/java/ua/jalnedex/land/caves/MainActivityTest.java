/*
 * Robolectric tests of the activity that hosts the page in a WebView. The activity serves bundled
 * assets and blocks other hosts through the request intercept. It takes bridge messages only from
 * the app's origin and hands a short list of links to other apps. It also saves plans through the
 * document picker, grants location to the app's origin, and mirrors the lifecycle, the back key
 * and window insets into the page. The Host helpers play the WebView's and the page's side, so
 * each check reads the activity's answers rather than a rendered page.
 */
package ua.jalnedex.land.caves;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.jalnedex.land.caves.stubs.Host.load;
import static ua.jalnedex.land.caves.stubs.Host.navigate;
import static ua.jalnedex.land.caves.stubs.Host.post;
import static ua.jalnedex.land.caves.stubs.Host.request;
import static ua.jalnedex.land.caves.stubs.Host.web;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ua.jalnedex.land.caves.stubs.ShadowServiceWorkerController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "https://appassets.androidplatform.net/assets/";
    /**
     * Calling setup() in the field gives every test a freshly created, started and resumed
     * activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @Test public void startsOnTheBundledPage() {
        assertEquals(PAGE + "index.html", shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test public void servesTheBundledPages() throws Exception {
        // The origin's root is served as index.html, with a Content-Security-Policy header.
        WebResourceResponse index = load(activity, request("GET", PAGE, true));
        assertEquals("text/html", index.getMimeType());
        assertEquals("UTF-8", index.getEncoding());
        assertTrue(index.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self';"));
        assertTrue(new String(index.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<title>Caves GPS</title>"));
        assertEquals("text/javascript", load(activity, request("GET", PAGE + "index.js", false)).getMimeType());
        // A missing asset still gets its MIME type from the .json extension but carries no data.
        WebResourceResponse missing = load(activity, request("GET", PAGE + "missing.json", false));
        assertEquals("application/json", missing.getMimeType());
        assertNull(missing.getData());
        // The same host on port 8443 is not the app's origin, so it gets an empty 404.
        assertEmpty404(load(activity, request("GET", "https://appassets.androidplatform.net:8443/assets/index.html", false)));
    }

    @Test public void serviceWorkerRequestsGoThroughTheSameIntercept() throws Exception {
        // Service-worker fetches follow the same rules. An unknown host gets an empty 404, while
        // map tile hosts return null, which leaves the WebView to load them from the network.
        assertEmpty404(ShadowServiceWorkerController.client().shouldInterceptRequest(request("GET", "https://example.com/x.js", false)));
        assertNull(ShadowServiceWorkerController.client().shouldInterceptRequest(
                request("GET", "https://server.arcgisonline.com/tile/1/2/3", false)));
        assertNull(load(activity, request("GET", "https://a.tile-cyclosm.openstreetmap.fr/1/2/3.png", false)));
    }

    @Test public void keepsTheScreenOnOnlyForTheTopFrameWhileResumed() {
        // A sub-frame message is ignored, and so is a top-frame message from a foreign origin.
        // Only a top-frame message from the app's origin sets the flag.
        post(activity, "{\"type\":\"screen\",\"enabled\":true}", false);
        assertFalse(screenKeptOn());
        SupportLibReflectionUtil.postMessage(web(activity), "{\"type\":\"screen\",\"enabled\":true}", Uri.parse("https://example.com"), true);
        assertFalse(screenKeptOn());
        post(activity, "{\"type\":\"screen\",\"enabled\":true}", true);
        assertTrue(screenKeptOn());
        post(activity, "{\"type\":\"screen\",\"enabled\":false}", true);
        assertFalse(screenKeptOn());
        post(activity, "{\"type\":\"screen\",\"enabled\":true}", true);
        // Pause clears the flag, and messages sent while paused do not set it again.
        controller.pause();
        assertFalse(screenKeptOn());
        post(activity, "{\"type\":\"screen\",\"enabled\":true}", true);
        assertFalse(screenKeptOn());
    }

    @Test public void savesAPlanToTheChosenDocument() {
        // A name outside the plan-file pattern starts no picker.
        post(activity, "{\"type\":\"save-json\",\"name\":\"plan.json\",\"data\":{}}", false);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A matching name opens a create-document picker titled with it, even from a sub-frame.
        post(activity, "{\"type\":\"save-json\",\"name\":\"caves-gnss-plan-2026-12-15T07-20-00Z.json\",\"data\":{\"a\":[1]}}", false);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("caves-gnss-plan-2026-12-15T07-20-00Z.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // While that picker is open, a second save starts nothing.
        post(activity, "{\"type\":\"save-json\",\"name\":\"caves-gnss-plan-2026-12-15T07-21-00Z.json\",\"data\":{}}", true);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        Uri document = Uri.parse("content://documents/plan.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        // The saved JSON is pretty-printed with two-space indentation.
        assertEquals("{\n  \"a\": [\n    1\n  ]\n}", written.toString(StandardCharsets.UTF_8));

        post(activity, "{\"type\":\"save-json\",\"name\":\"caves-gnss-plan-2026-12-15T07-22-00Z.json\",\"data\":{}}", true);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled picker frees the next save, which opens a new picker.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        post(activity, "{\"type\":\"save-json\",\"name\":\"caves-gnss-plan-2026-12-15T07-23-00Z.json\",\"data\":{}}", true);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, new OutputStream() {
            @Override public void write(int unused) throws IOException {
                throw new IOException("Disk full");
            }
        });
        // A write that throws IOException ends in the save-failed toast.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("Не вдалося зберегти файл.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void handsAllowedLinksToOtherApps() {
        // A bundled page returns false, so the WebView navigates in place.
        assertFalse(navigate(activity, PAGE + "planner.html"));
        // Only exact matches pass. mailto maps to ACTION_SENDTO, tel to ACTION_DIAL and https to
        // ACTION_VIEW, each with the URL as data.
        String[] allowed = {"mailto:app@speleo.example", "tel:+380000000000", "https://speleo.example/app/help-ua.html",
                "https://speleo.example/app/help-en.html", "https://www.esri.com/", "https://author.example/",
                "https://speleo.example/app/donat.php"};
        String[] actions = {Intent.ACTION_SENDTO, Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_VIEW,
                Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        for (int i = 0; i < allowed.length; i++) {
            assertTrue(navigate(activity, allowed[i]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(actions[i], started.getAction());
            assertEquals(allowed[i], started.getDataString());
        }
        // Near misses are consumed without starting anything: another host, another number, a
        // port, another path, a query, and the intent scheme.
        for (String dropped : new String[] {"https://example.com/", "tel:+380000000001", "https://speleo.example:8443/app/help-en.html",
                "https://speleo.example/app/other.html", "https://www.esri.com/?x", "intent://x"}) {
            assertTrue(navigate(activity, dropped));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // With activity checking on, no app resolves the mail intent, so startActivity throws
        // ActivityNotFoundException and the activity answers with the mail-unavailable toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        navigate(activity, "mailto:app@speleo.example");
        assertEquals("Поштовий додаток недоступний.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backClicksThePagesCloseControlOrMovesTheTaskBack() {
        // Back runs a script that asks the page to click the close control of an open dialog, and
        // the script's result decides what happens next.
        activity.onBackPressed();
        WebView web = web(activity);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("#diagnosticsDialog[open] #closeDiagnostics"));
        // "true" means the page closed something, so the task stays; "false" moves the task to the
        // back.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void asksForLocationOnceForTheAppsOwnOrigin() {
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        // A foreign origin is denied at once, without a permission request.
        prompt("https://example.com", callback);
        assertEquals(List.of("https://example.com false"), answers);
        prompt("https://appassets.androidplatform.net", callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
        // A second prompt while the request is pending neither asks again nor answers.
        prompt("https://appassets.androidplatform.net", callback);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, answers.size());
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only coarse location is granted and the result arrays are empty, yet both waiting
        // callbacks get true. So the answer follows the granted state, not the arrays.
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertEquals(List.of("https://example.com false", "https://appassets.androidplatform.net true",
                "https://appassets.androidplatform.net true"), answers);
        // Once permission is granted, a prompt is answered at once with no new request.
        prompt("https://appassets.androidplatform.net", callback);
        assertEquals(4, answers.size());
    }

    @Test public void followsTheLifecycle() {
        WebView web = web(activity);
        controller.pause();
        assertEquals("document.dispatchEvent(new Event('freeze'));", shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume();
        assertEquals("document.dispatchEvent(new Event('resume'));", shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(shadowOf(web).wasOnResumeCalled());

        // System-bar insets of 1, 2, 3, 4 become the root's left, top, right and bottom padding.
        // They are consumed, so the WebView sees none.
        View root = (View) web.getParent();
        WindowInsets bars = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build();
        assertEquals(Insets.NONE, root.dispatchApplyWindowInsets(bars).getInsets(WindowInsets.Type.systemBars()));
        assertEquals(List.of(1, 2, 3, 4), List.of(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));

        List<Boolean> answers = new ArrayList<>();
        prompt("https://appassets.androidplatform.net", (origin, allow, retain) -> answers.add(allow));
        // After destroy, a late permission result must not answer a prompt made before.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertTrue(answers.isEmpty());
    }

    /**
     * Calls the chrome client the activity set, as the WebView would when a page asks for
     * geolocation.
     */
    private void prompt(String origin, GeolocationPermissions.Callback callback) {
        shadowOf(web(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, callback);
    }

    /**
     * Reads FLAG_KEEP_SCREEN_ON from the window's current layout flags.
     */
    private boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void assertEmpty404(WebResourceResponse response) throws Exception {
        assertEquals(404, response.getStatusCode());
        assertEquals(0, response.getData().readAllBytes().length);
    }
}
