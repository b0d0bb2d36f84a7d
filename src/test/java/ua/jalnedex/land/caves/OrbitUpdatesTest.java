/*
 * Tests the orbits endpoint that the activity serves under the app's origin. On request it
 * downloads element records from the local HTTPS test server and wraps them in a versioned JSON
 * payload. It allows one download attempt per two hours and answers 429 with Retry-After in
 * between. NetworkData.get is also tested directly for its HTTPS, redirect and size rules.
 */
package ua.jalnedex.land.caves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.jalnedex.land.caves.stubs.Host.load;
import static ua.jalnedex.land.caves.stubs.Host.request;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ua.jalnedex.land.caves.stubs.StubHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class OrbitUpdatesTest {
    private static final String ORBITS = "https://appassets.androidplatform.net/assets/_android/orbits";
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    private HttpsServer server;

    @Before public void serve() throws Exception {
        server = StubHttpsServer.start(folder.getRoot().toPath());
    }

    @After public void stop() {
        server.stop(0);
    }

    @Test public void servesDownloadedOrbitsOnceInTwoHours() throws Exception {
        // Four records are enough for a 200, while three give 503 in the next test.
        records(4);
        WebResourceResponse response = load(activity, request("GET", ORBITS, false));
        assertEquals(200, response.getStatusCode());
        assertEquals("updated", response.getResponseHeaders().get("X-Caves-Orbits-Status"));
        assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
        JSONObject payload = new JSONObject(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("caves-gnss-orbits-v1", payload.getString("schema"));
        assertTrue(payload.getString("obtainedAt").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        // Records keep their order, so the fourth has OBJECT_ID 3.
        assertEquals(3, payload.getJSONArray("records").getJSONObject(3).getInt("OBJECT_ID"));

        response = load(activity, request("GET", ORBITS, false));
        assertEquals(429, response.getStatusCode());
        assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
        // Two hours are 7200 s, and the lower bound of 7000 allows for time spent in the test.
        long wait = Long.parseLong(response.getResponseHeaders().get("Retry-After"));
        assertTrue(wait > 7000 && wait <= 7200);
    }

    @Test public void answersUnavailableOfflineOrForTooFewRecords() throws Exception {
        records(3);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, the request gets 503 and uses no slot, because the next call, made online,
        // still fetches.
        assertEquals(503, load(activity, request("GET", ORBITS, false)).getStatusCode());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Online, three records are too few, so this is again 503. This attempt does use the
        // two-hour slot, so the next call gets 429.
        assertEquals(503, load(activity, request("GET", ORBITS, false)).getStatusCode());
        assertEquals(429, load(activity, request("GET", ORBITS, false)).getStatusCode());
    }

    @Test public void networkDataRefusesHttpRedirectsAndLargeBodies() throws Exception {
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "https://caves.example/small");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        Files.writeString(folder.getRoot().toPath().resolve("small"), "0123456789");
        // A body of exactly the 10-byte limit is returned, and the query string does not change
        // the file served.
        assertEquals("0123456789", NetworkData.get("https://caves.example/small?x=1", 10));
        assertEquals("HTTPS required", assertThrows(IOException.class, () -> NetworkData.get("http://caves.example/small", 10)).getMessage());
        // A 302 is not followed but refused.
        assertEquals("HTTP response", assertThrows(IOException.class, () -> NetworkData.get("https://caves.example/moved", 10)).getMessage());
        // Ten bytes against a limit of 9 exceed it.
        assertEquals("Response too large", assertThrows(IOException.class, () -> NetworkData.get("https://caves.example/small", 9)).getMessage());
    }

    private void records(int count) throws IOException {
        StringBuilder records = new StringBuilder("[");
        // Builds a JSON array of count objects whose OBJECT_ID runs from 0 to count - 1.
        for (int i = 0; i < count; i++) records.append(i == 0 ? "" : ",").append("{\"OBJECT_ID\":").append(i).append('}');
        Path file = folder.getRoot().toPath().resolve("NORAD/elements/gp.php");
        Files.createDirectories(file.getParent());
        Files.writeString(file, records.append(']'));
    }
}
