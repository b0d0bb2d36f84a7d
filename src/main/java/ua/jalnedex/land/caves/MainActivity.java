/*
 * Hosts one WebView that loads a bundled web app from the asset-loader origin and connects that
 * app to Android features. Every page and service-worker request goes through intercept. It serves
 * bundled files and a native orbit endpoint, lets the two map tile hosts reach the network, and
 * answers everything else with an empty 404. Navigation away from the local origin never happens
 * inside the WebView; a few recognised links are handed to other apps instead. Messages posted to
 * CavesNative turn screen wake-lock on or off, start update checks and save JSON plans through the
 * document picker. The resumed flag, set in onResume and cleared in onPause, gates compass events
 * and keep-screen-on.
 */
package ua.jalnedex.land.caves;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.ServiceWorkerClientCompat;
import androidx.webkit.ServiceWorkerControllerCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String ROOT = "/assets/";
    private static final String PAGE = ORIGIN + ROOT + "index.html";
    /**
     * Attached only to HTML responses; the two image hosts listed here are the same ones intercept
     * lets through to the network.
     */
    private static final String CONTENT_POLICY =
            "default-src 'self'; img-src 'self' data: blob: https://a.tile-cyclosm.openstreetmap.fr " +
            "https://server.arcgisonline.com; style-src 'self' 'unsafe-inline'; object-src 'none'; base-uri 'none'";
    /**
     * Request codes route results in onRequestPermissionsResult and onActivityResult; SAVE_JSON
     * must also differ from AppUpdates.PLAY_UPDATE, which shares onActivityResult.
     */
    private static final int LOCATION_PERMISSION = 101;
    private static final int SAVE_JSON = 102;
    /**
     * Geolocation callbacks waiting on a single outstanding permission request; all are drained
     * together when the result arrives.
     */
    private final List<Runnable> pendingLocation = new ArrayList<>();
    private WebView web;
    private WebViewAssetLoader assets;
    private AndroidCompass compass;
    private OrbitUpdates orbits;
    private AppUpdates updates;
    /**
     * Pretty-printed JSON held between launching the picker and its result; while non-null,
     * further save-json messages are ignored.
     */
    private String pendingJson;
    private boolean resumed;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        orbits = new OrbitUpdates(getApplicationContext());
        updates = new AppUpdates(this);
        // The reading is spliced into the script as raw JavaScript after "detail:", so it must
        // already be a valid expression; readings that arrive while paused are dropped.
        compass = new AndroidCompass(this, reading -> {
            if (resumed) evaluate("window.dispatchEvent(new CustomEvent('cavesorientation',{detail:" + reading + "}));");
        });
        WebViewAssetLoader.PathHandler bundled = new WebViewAssetLoader.AssetsPathHandler(getApplicationContext());
        // Maps a path under /assets/ to web/ inside the APK assets, and an empty path to
        // index.html, so "/assets/" serves web/index.html. It also overrides MIME types for .js
        // and .json files.
        assets = new WebViewAssetLoader.Builder().addPathHandler(ROOT, path -> {
            if (path.isEmpty()) path = "index.html";
            WebResourceResponse response = bundled.handle("web/" + path);
            // Returning null makes the loader decline the request, and intercept then answers 404.
            if (response == null) return null;
            if (path.endsWith(".js")) { response.setMimeType("text/javascript"); response.setEncoding("UTF-8"); }
            if (path.endsWith(".json")) { response.setMimeType("application/json"); response.setEncoding("UTF-8"); }
            if (path.endsWith(".html")) {
                response.setEncoding("UTF-8");
                response.setResponseHeaders(Collections.singletonMap("Content-Security-Policy", CONTENT_POLICY));
            }
            return response;
        }).build();
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setTextZoom(100);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // File and content URLs are disabled and mixed content is refused, so pages reach bundled
        // files only through the https asset origin.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClientCompat() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView unusedView, WebResourceRequest request) {
                return intercept(request);
            }

            // Local URLs load normally, except the main-frame update path, which starts an update
            // check (English when lang=en) and cancels the navigation. Every non-local URL returns
            // true, so it never loads here. Only main-frame mailto links, the fixed tel link, the
            // help and attribution pages and two fixed addresses are opened in another app; the
            // rest are dropped silently.
            @Override public boolean shouldOverrideUrlLoading(WebView unusedView, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (local(uri)) {
                    if (request.isForMainFrame() && "/assets/_android/update".equals(uri.getPath())) {
                        updates.check("en".equals(uri.getQueryParameter("lang")));
                        return true;
                    }
                    return false;
                }
                if (request.isForMainFrame() && "mailto".equals(uri.getScheme())) openMail(uri);
                if (request.isForMainFrame() && "tel:+380000000000".equals(uri.toString())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_DIAL, uri));
                    } catch (ActivityNotFoundException unused) {
                        toast("Не вдалося відкрити набір номера.");
                    }
                }
                if (request.isForMainFrame() &&
                    (isHelpPage(uri) || isAttributionPage(uri) || "https://author.example/".equals(uri.toString()) ||
                     "https://speleo.example/app/donat.php".equals(uri.toString()))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException unused) {
                        toast("Не вдалося відкрити посилання.");
                    }
                }
                return true;
            }

            @Override public void onPageFinished(WebView unusedView, String unusedUrl) {
                // Runs after every page load, including reloads, so the compass can push its state
                // to the new document.
                compass.resend();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                requestLocation(origin, callback);
            }
        });
        // Messages are accepted only from ORIGIN, and local() checks the source again. Without
        // this feature the page gets no native message handler.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(web, "CavesNative", Collections.singleton(ORIGIN),
                    (unusedView, message, sourceUri, topFrame, unusedReplyProxy) -> {
                        if (local(sourceUri)) handleMessage(message.getData(), topFrame);
                    });
        // Service-worker fetches get the same routing as page requests, but only when both
        // features are available.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE) &&
                WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST)) {
            ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(new ServiceWorkerClientCompat() {
                @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                    return intercept(request);
                }
            });
        }
        FrameLayout root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // On API 35 and later, the root is padded by the system bars and display cutout. Those
        // inset types are then returned as zero, so the WebView does not apply them a second time.
        if (Build.VERSION.SDK_INT >= 35) root.setOnApplyWindowInsetsListener((view, insets) -> {
            int systemInsets = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
            android.graphics.Insets bars = insets.getInsets(systemInsets);
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return new WindowInsets.Builder(insets).setInsets(systemInsets, android.graphics.Insets.NONE).build();
        });
        setContentView(root);
        // Predictive back on API 33 and later; older versions reach navigateBack through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        web.loadUrl(PAGE);
    }

    /**
     * The checks run in order. A local GET to the orbits path goes to OrbitUpdates. Local paths
     * under /assets/ go to the asset loader. Https requests to either tile host return null, so
     * the WebView fetches them itself. Everything else, including missing assets and http tile
     * URLs, gets an empty 404. For example, /assets/app.js serves web/app.js, while /other returns
     * 404.
     */
    private WebResourceResponse intercept(WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getPath();
        if (local(uri)) {
            if ("/assets/_android/orbits".equals(path) && "GET".equals(request.getMethod())) return orbits.download();
            if (path != null && path.startsWith(ROOT)) {
                WebResourceResponse bundled = assets.shouldInterceptRequest(uri);
                if (bundled != null) return bundled;
            }
        } else if ("https".equals(uri.getScheme()) &&
                ("a.tile-cyclosm.openstreetmap.fr".equals(uri.getHost()) ||
                 "server.arcgisonline.com".equals(uri.getHost()))) {
            return null;
        }
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * True only for https, the asset host, and no port or 443; for example, port 8443 on the same
     * host returns false.
     */
    private static boolean local(Uri uri) {
        return "https".equals(uri.getScheme()) && ORIGIN.substring(8).equals(uri.getHost()) &&
                (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Non-local origins are denied, and an existing grant is passed on without being remembered.
     * Otherwise the callback is queued, and only the first queued callback triggers the system
     * dialog, so concurrent prompts share one request.
     */
    private void requestLocation(String origin, GeolocationPermissions.Callback callback) {
        Uri uri = Uri.parse(origin);
        if (!local(uri)) {
            callback.invoke(origin, false, false);
            return;
        }
        if (locationAllowed()) {
            callback.invoke(origin, true, false);
            return;
        }
        // The permission is checked again when this runs, not when it is queued.
        pendingLocation.add(() -> callback.invoke(origin, locationAllowed(), false));
        if (pendingLocation.size() == 1)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
    }

    private boolean locationAllowed() {
        // Either fine or coarse location is enough for the page to be granted geolocation.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != LOCATION_PERMISSION) return;
        // The list is copied and cleared before the callbacks run, so a prompt arriving afterwards
        // starts a new request. The results array is not read because each callback checks the
        // permission itself.
        List<Runnable> callbacks = new ArrayList<>(pendingLocation);
        pendingLocation.clear();
        for (Runnable callback : callbacks) callback.run();
    }

    private void handleMessage(String payload, boolean topFrame) {
        // Payloads over 2,000,000 characters are dropped. Malformed JSON or missing fields end in
        // the empty catch, with no effect.
        if (payload == null || payload.length() > 2_000_000) return;
        try {
            JSONObject message = new JSONObject(payload);
            String type = message.optString("type");
            if (topFrame && "screen".equals(type)) {
                // Keep-screen-on is set only while resumed and when enabled is true; a missing or
                // false flag clears it.
                if (resumed && message.optBoolean("enabled"))
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if (topFrame && "update".equals(type)) {
                updates.check("en".equals(message.optString("lang")));
            } else if ("save-json".equals(type) && pendingJson == null) {
                String name = message.getString("name");
                // The middle part must be 10 to 40 characters from digits, T, Z and hyphen. For
                // example, "123-456-78" (10 characters) passes and "12345" fails.
                if (!name.matches("caves-gnss-plan-[0-9TZ-]{10,40}\\.json")) return;
                // If data is missing or not an object, getJSONObject throws before the assignment,
                // so pendingJson stays null. toString(2) indents by two spaces.
                pendingJson = message.getJSONObject("data").toString(2);
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, name);
                try {
                    startActivityForResult(intent, SAVE_JSON);
                } catch (ActivityNotFoundException unused) {
                    // Cleared so that a later save can still go ahead when no picker app exists.
                    pendingJson = null;
                    toast("Не вдалося відкрити збереження файлу.");
                }
            }
        } catch (JSONException ignored) {
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Update results are forwarded before the SAVE_JSON check because both share this
        // callback.
        if (request == AppUpdates.PLAY_UPDATE) updates.playResult();
        if (request != SAVE_JSON) return;
        String json = pendingJson;
        // Cleared before the result checks, so a cancelled picker also frees the slot for the next
        // save.
        pendingJson = null;
        if (result != RESULT_OK || data == null || data.getData() == null || json == null) return;
        // Mode "w" writes to the chosen document. A null stream is turned into an IOException so
        // it shares the failure toast.
        try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "w")) {
            if (output == null) throw new IOException("Document unavailable");
            output.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | SecurityException unused) {
            toast("Не вдалося зберегти файл.");
        }
    }

    private void openMail(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_SENDTO, uri));
        } catch (ActivityNotFoundException unused) {
            toast("Поштовий додаток недоступний.");
        }
    }

    private static boolean isHelpPage(Uri uri) {
        // The path is compared without the query, so a help link with a query string still opens.
        return "https".equals(uri.getScheme()) && "speleo.example".equals(uri.getHost()) &&
                (uri.getPort() == -1 || uri.getPort() == 443) &&
                ("/app/help-ua.html".equals(uri.getPath()) || "/app/help-en.html".equals(uri.getPath()));
    }

    private static boolean isAttributionPage(Uri uri) {
        // The whole URL string must match exactly, so any extra query or missing trailing slash is
        // rejected.
        String value = uri.toString();
        return "https://www.openstreetmap.org/copyright".equals(value) ||
                "https://www.cyclosm.org/".equals(value) ||
                "https://www.openstreetmap.fr/open-data/".equals(value) ||
                "https://www.esri.com/".equals(value) ||
                "https://www.arcgis.com/home/item.html?id=10df2279f9684e4a9f6a7f08febac2a9".equals(value);
    }

    @Override protected void onResume() {
        super.onResume();
        // The flag is set first so that compass readings arriving after start() are forwarded.
        resumed = true;
        web.onResume();
        evaluate("document.dispatchEvent(new Event('resume'));");
        compass.start();
        updates.resume();
    }

    @Override protected void onPause() {
        resumed = false;
        compass.stop();
        // Cleared on pause whatever the page asked for; the page must ask again after resuming.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        evaluate("document.dispatchEvent(new Event('freeze'));");
        web.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Drops waiting geolocation callbacks, so a permission result arriving late runs nothing.
        pendingLocation.clear();
        updates.close();
        web.destroy();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        navigateBack();
    }

    private void navigateBack() {
        // Clicks the first close control found: the planner back button inside an open planning
        // dialog's iframe, then the diagnostics close button, then the close button of any visible
        // panel. evaluateJavascript hands the result back JSON-encoded, so anything other than
        // "true" sends the task to the background instead of finishing the activity.
        web.evaluateJavascript("(() => {const back=document.querySelector('#planningDialog[open] iframe')?." +
                "contentDocument?.getElementById('plannerBack') || " +
                "document.querySelector('#diagnosticsDialog[open] #closeDiagnostics, " +
                ".panel:not([hidden]) [data-close-panel]');if(!back)return false;back.click();return true;})()",
                value -> {
            if (!"true".equals(value)) moveTaskToBack(true);
        });
    }

    private void evaluate(String script) {
        // Fire-and-forget: the script's result is discarded.
        web.evaluateJavascript(script, null);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
