/*
 * Stand-in for the Android host and the page it shows: creates MainActivity as Android would, and
 * plays the page's part, its requests and its bridge messages. Run alone (see README) it starts
 * the app and prints what its WebView loaded and was served for it.
 */
package ua.jalnedex.land.caves.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ua.jalnedex.land.caves.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Host {
    public static final String ORIGIN = "https://appassets.androidplatform.net";

    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String url = shadowOf(web(activity)).getLastLoadedUrl();
        WebResourceResponse response = load(activity, request("GET", url, true));
        System.out.println("Loaded " + url);
        System.out.println(response.getStatusCode() + " " + response.getMimeType());
        System.out.println(new BufferedReader(new InputStreamReader(response.getData(), StandardCharsets.UTF_8)).readLine());
    }

    public static WebView web(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The WebView's request for a resource, through the client that the activity set. */
    public static WebResourceResponse load(Activity activity, WebResourceRequest request) {
        WebView web = web(activity);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
    }

    /** A main-frame navigation as the WebView offers it to the activity. */
    public static boolean navigate(Activity activity, String url) {
        WebView web = web(activity);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("GET", url, true));
    }

    /** The page's CavesNative.postMessage, from the app's origin. */
    public static void post(Activity activity, String data, boolean topFrame) {
        SupportLibReflectionUtil.postMessage(web(activity), data, Uri.parse(ORIGIN), topFrame);
    }

    public static WebResourceRequest request(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override public boolean isForMainFrame() {
                return mainFrame;
            }

            // Every request here reports no redirect, a gesture exactly for main-frame requests,
            // and no headers, where a real WebView fills these from the actual load.
            @Override public boolean isRedirect() {
                return false;
            }

            @Override public boolean hasGesture() {
                return mainFrame;
            }

            @Override public String getMethod() {
                return method;
            }

            @Override public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
