/*
 * Fetches an HTTPS resource as UTF-8 text, with fixed timeouts, no redirects and no caching, and
 * decodes it when the response is gzip-encoded. It throws IOException for a non-https address, any
 * status other than 200, or a body larger than the caller's byte limit.
 */
package ua.jalnedex.land.caves;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

final class NetworkData {
    private NetworkData() {
    }

    static String get(String address, int limit) throws IOException {
        URL url = new URL(address);
        if (!"https".equals(url.getProtocol())) throw new IOException("HTTPS required");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            // Redirects are not followed, so a 3xx answer fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "Caves-GPS-Android/" + BuildConfig.VERSION_NAME);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP response");
            try (InputStream raw = connection.getInputStream();
                 InputStream input = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(raw) : raw;
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The limit applies to decoded bytes, so a gzip body is measured after
                    // expansion; with limit 1,200,000, the read that would take the total past it
                    // throws.
                    if (output.size() + count > limit) throw new IOException("Response too large");
                    output.write(buffer, 0, count);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs after the try-with-resources has already closed the streams.
            connection.disconnect();
        }
    }
}
