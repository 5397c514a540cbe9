/*
 * Opens a GET connection to a given URL and returns the value of its Set-Cookie response header,
 * logging and returning null when the URL does not parse or the request throws an IOException.
 * fetch stores the parsed URL in a field that sendHttpRequest then reads, so setValidUrl must
 * succeed first; retrieveSessionId, though public, depends on that field already being set. The
 * field is replaced on each fetch call.
 */
package sydedor.core.common.server;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import sydedor.core.common.SNLogger;
import sydedor.core.common.SNUtils;

/**
 * Fetch Cookie from URL
 */
public class SNUrlHeaderCookieFetcher {

    private static final String TAG = SNUrlHeaderCookieFetcher.class.getName();
    private static final String COOKIE_KEY = "Set-Cookie";
    private URL url;

    /**
     * Fetches a cookie from the given URL.
     *
     * @return null if the URL is invalid or the session cookie could not be retrieved.
     */
    public String fetch(String urlString) {
        if (setValidUrl(urlString)) {
            return retrieveSessionCookie();
        }
        return null;
    }

    private boolean setValidUrl(String urlString) {
        try {
            url = new URL(urlString);
            return true;
        } catch (MalformedURLException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
        }
        return false;
    }

    private String retrieveSessionCookie() {
        try {
            return retrieveSessionId();
        } catch (IOException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
        }
        return null;
    }

    public String retrieveSessionId() throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = sendHttpRequest();
            // getResponseCode sends the request and waits for the reply, so the header below is
            // read from a completed response.
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(),"cookie fetch response code: " + connection.getResponseCode());
            return connection.getHeaderField(COOKIE_KEY);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection sendHttpRequest() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(1500); // 1.5 seconds timeout
        connection.setRequestMethod("GET");
        return connection;
    }
}
