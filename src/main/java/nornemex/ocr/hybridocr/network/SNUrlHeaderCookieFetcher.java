/*
 * Sends a GET request to a URL and returns the response's Set-Cookie header. fetch first parses
 * the string into the url field, then opens the connection, logs the response code and reads the
 * header. A malformed URL or an I/O failure is logged and returns null. retrieveSessionId is
 * public but reads url, which only fetch sets, so it needs an earlier fetch.
 */
package nornemex.ocr.hybridocr.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import nornemex.ocr.common.SNLogger;
import nornemex.ocr.common.SNUtils;

public class SNUrlHeaderCookieFetcher {

    private static final String TAG = SNUrlHeaderCookieFetcher.class.getName();
    private static final String COOKIE_KEY = "Set-Cookie";
    private URL url;

    public String fetch(String baseUrl) {
        if (!setValidUrl(baseUrl))
            return null;

        return retrieveSessionCookie();
    }

    private boolean setValidUrl(String baseUrl) {
        try {
            url = new URL(baseUrl);
            return true;
        } catch (MalformedURLException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            return false;
        }
    }

    private String retrieveSessionCookie() {
        try {
            return retrieveSessionId();
        } catch (IOException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            return null;
        }
    }

    /**
     * getResponseCode is what sends the request and waits for the reply. The finally block
     * disconnects even if reading fails. The result is null when the response has no Set-Cookie
     * header.
     */
    public String retrieveSessionId() throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = sendHttpRequest();
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(),
                    "cookie fetch response code: " + conn.getResponseCode());
            // HttpURLConnection returns only the last value when the server sends several
            // Set-Cookie headers.
            return conn.getHeaderField(COOKIE_KEY);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private HttpURLConnection sendHttpRequest() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setInstanceFollowRedirects(true);
        // The 1500 ms limit covers only connecting; no read timeout is set here.
        conn.setConnectTimeout(1500);
        conn.setRequestMethod("GET");

        return conn;
    }
}
