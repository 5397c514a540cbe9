/*
 * Wraps a Socket.IO client for the liveness server. The constructor builds the socket from the
 * server's protocol, host and port, the query parameters and a path ending in /liveness/v1; it
 * throws IllegalArgumentException if either URL cannot be built, so the other methods can use
 * socket without a null check. connect must be called for the socket to reach the server, and
 * close turns off the manager's reconnection before closing so it does not reconnect afterwards.
 * setURLParamsForLogging rebuilds the same base URL and joins it with options.path to make a
 * string for logging.
 */
package sydedor.core.liveness;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import sydedor.core.common.SNLogger;
import sydedor.core.common.SNUtils;
import sydedor.core.common.server.SNConnectionType;

public class LivenessProcessSocket {
    private static final String TAG = LivenessProcessSocket.class.getName();
    private static final long CONNECTION_TIMEOUT_MILLISECONDS = 5000; // in ms
    /**
     * Matches runs of slashes not preceded by http: or https:, so replacing each with one slash
     * keeps a scheme's double slash; for example /api/ plus /liveness/v1 gives /api//liveness/v1,
     * which becomes /api/liveness/v1.
     */
    private static final String NO_REDUNDANT_SLASH_REGEX = "(?<!(http:|https:))[//]+";
    private final String SERVER_INTERNAL_SEGMENT = "/liveness/v1";
    private IO.Options options;
    private Socket socket;
    private final String serverURLString;
    private String queryParams;
    private String urlForLogging;

    public LivenessProcessSocket(String serverURLString, SNConnectionType protocol, String queryParams, boolean secure) {
        this.serverURLString = serverURLString;
        this.queryParams = queryParams;
        options = new IO.Options();

        try {
            URL serverURL = new URL(serverURLString);
            // Only protocol, host and port are kept, with the query parameters placed after the
            // root slash as given; the server's own path goes into options.path instead. A port of
            // -1, meaning none was given, makes the URL use the protocol's default.
            URL urlWithParams = new URL(serverURL.getProtocol(), serverURL.getHost(), serverURL.getPort(), "/" + queryParams);

            if (serverURL.getPath() == null || serverURL.getPath().isEmpty()) {
                options.path = SERVER_INTERNAL_SEGMENT;
            } else {
                options.path =  (serverURL.getPath() + SERVER_INTERNAL_SEGMENT).replaceAll(NO_REDUNDANT_SLASH_REGEX, "/");
            }

            options.secure = secure;
            try
            {
                // If either URL fails to parse, the constructor throws IllegalArgumentException,
                // so socket is never left null.
                socket = IO.socket(urlWithParams.toString(), options);
                socket.io().timeout(CONNECTION_TIMEOUT_MILLISECONDS);
            }
            catch(URISyntaxException e)
            {
                throw new IllegalArgumentException(e);
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void on(SNLivenessServerEvent msg, final Object... args) {
        // Each time the server sends this event, the listener logs and replies by emitting doReset
        // with no arguments.
        socket.on(msg.getStringRepresentation(), new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                Log.d(TAG, "onInitLibrary");
                socket.emit("doReset");
            }
        });
    }
    public void emit(SNLivenessServerEvent msg, final Object... args) {
        if (args != null) {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), msg + " " + args);
        } else {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), msg + "");
        }
        socket.emit(msg.getStringRepresentation(), args);
    }

    public void emit(String msg) {
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), msg);
        socket.emit(msg);
    }

    public void connect() {
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "before socket connect");
        socket.connect();
    }

    public void close() {
        socket.io().reconnection(false);
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "close: Terminating socket");
        socket.close();
    }

    public void send(String msg){
        socket.emit(msg);
    }

    public Socket getSocket() {
        return socket;
    }

    public void setURLParamsForLogging(String fileName, String value) {
        // A name without a dot leaves urlForLogging unchanged, as does a failed URL parse below.
        if (!fileName.contains(".")) {
            return;
        }

        String fileNameWithoutExt = fileName.substring(0, fileName.lastIndexOf("."));

        URL url = null;
        try {
            URL serverURL = new URL(serverURLString);
            url = new URL(serverURL.getProtocol(), serverURL.getHost(), serverURL.getPort(), "/" + queryParams);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (url != null) {
            urlForLogging = url.getProtocol() + "://" + url.getAuthority() + options.path + "/" + fileNameWithoutExt + value;
        }
    }

    protected String getUrlForLogging() {
        return urlForLogging;
    }
}
