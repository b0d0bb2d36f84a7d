/*
 * Serves GNSS orbit records from CelesTrak as a JSON response for the WebView's orbit endpoint. It
 * makes at most one network attempt every two hours and returns 429 with Retry-After in between.
 * The attempt time is stored in SharedPreferences before fetching, so failed attempts also count.
 * download is synchronized, so overlapping requests run one after another and the second is
 * throttled by the first one's timestamp.
 */
package ua.jalnedex.land.caves;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OrbitUpdates {
    /**
     * Two hours, or 7,200,000 ms.
     */
    private static final long INTERVAL_MS = 2L * 60 * 60 * 1000;
    private static final String SOURCE = "https://celestrak.org/NORAD/elements/gp.php?GROUP=gnss&FORMAT=json";
    private final SharedPreferences preferences;
    private final ConnectivityManager connectivity;

    OrbitUpdates(Context context) {
        preferences = context.getSharedPreferences("orbit-updates", Context.MODE_PRIVATE);
        connectivity = context.getSystemService(ConnectivityManager.class);
    }

    synchronized WebResourceResponse download() {
        long now = System.currentTimeMillis();
        long elapsed = now - preferences.getLong("lastAttempt", 0);
        // A negative elapsed time, from a clock set backwards, allows a new attempt.
        if (elapsed >= 0 && elapsed < INTERVAL_MS) {
            Map<String, String> headers = new HashMap<>();
            // Rounds up to whole seconds: with elapsed 1,000,500 ms, (7,200,000 + 999 − 1,000,500)
            // / 1000 gives 6200.
            headers.put("Retry-After", Long.toString((INTERVAL_MS + 999 - elapsed) / 1000));
            return response(429, "Too Many Requests", headers, "{}");
        }
        // Without a network it returns 503 and records no attempt, so the next request may try
        // again at once.
        if (connectivity.getActiveNetwork() == null) return unavailable();
        preferences.edit().putLong("lastAttempt", now).apply();
        try {
            JSONArray source = new JSONArray(NetworkData.get(SOURCE, 1_200_000));
            // An array with fewer than 4 or more than 600 records counts as unavailable.
            if (source.length() < 4 || source.length() > 600) return unavailable();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Wraps the source array unchanged under records, stamped with the UTC fetch time to
            // the second.
            JSONObject payload = new JSONObject()
                    .put("schema", "caves-gnss-orbits-v1")
                    .put("obtainedAt", format.format(new Date()))
                    .put("records", source);
            return response(200, "OK", Collections.singletonMap("X-Caves-Orbits-Status", "updated"), payload.toString());
        } catch (IOException | JSONException ignored) {
            return unavailable();
        }
    }

    private static WebResourceResponse unavailable() {
        return response(503, "Service Unavailable", Collections.emptyMap(), "{}");
    }

    private static WebResourceResponse response(int status, String reason, Map<String, String> headers, String body) {
        Map<String, String> allHeaders = new HashMap<>(headers);
        // Every response, including 429 and 503, is marked no-store.
        allHeaders.put("Cache-Control", "no-store");
        return new WebResourceResponse("application/json", "UTF-8", status, reason, allHeaders,
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }
}
