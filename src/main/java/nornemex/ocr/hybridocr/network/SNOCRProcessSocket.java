/*
 * Builds and drives the socket.io client for one OCR session. Construct it, set the secure and
 * polling flags, and call init before connect, emit or close, since the socket stays null until
 * init runs. init splits the server URL so that the host keeps the query string and the server
 * path plus "/ocr/v1" goes into the options path. emit swaps a trailing SNAckWithTimeout for its
 * inner Ack before sending.
 */
package nornemex.ocr.hybridocr.network;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import nornemex.ocr.common.SNLogger;
import nornemex.ocr.common.SNUtils;

final class SNOCRProcessSocket {
    private static final String TAG = SNOCRProcessSocket.class.getName();

    private static final long READ_WRITE_TIMEOUT_MINUTES = 1;

    private static final long CONNECTION_TIMEOUT_FOR_ANY_SOCKET_EMIT_REQUEST_SECONDS = 20;

    private static final long CONNECTION_TIMEOUT_MILLISECONDS = 5000;

    /**
     * Collapses runs of slashes into one, except where they follow "http:" or "https:".
     */
    private static final String NO_REDUNDANT_SLASH_REGEX = "(?<!(http:|https:))[//]+";
    private final String SERVER_INTERNAL_SEGMENT = "/ocr/v1";

    private Socket socket;
    private boolean isSecure;
    private boolean forcePolling;

    private String queryParams;
    private String serverURLString;

    public SNOCRProcessSocket(String serverURLString,
                              String queryParams) {
        this.serverURLString = serverURLString;

        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "URL: " + serverURLString);

        this.queryParams = queryParams;

        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "socket query params: " + queryParams);
    }

    public void setSecure(boolean secure) {
        isSecure = secure;
    }

    public void setForcePolling(boolean forcePolling) {
        this.forcePolling = forcePolling;
    }

    public void init() {
        IO.Options options = SNSocketOptionsManager.getInstance().getOptions();
        if (options == null) {
            options = new IO.Options();
        }

        try {
            URL url = new URL(serverURLString);
            // The new URL keeps protocol, host and port. Its path becomes "/" plus the query
            // params, and the original path moves into options.path below.
            URL newURL = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/" + queryParams);

            // Store internal path in options
            if (url.getPath() != null
                    && !url.getPath().isEmpty()) {
                // For example, a path of "/app/" gives "/app//ocr/v1", which the regex turns into
                // "/app/ocr/v1".
                options.path = (url.getPath() + SERVER_INTERNAL_SEGMENT).replaceAll(NO_REDUNDANT_SLASH_REGEX, "/");
            } else {
                options.path = SERVER_INTERNAL_SEGMENT;
            }

            // Stays secure if either this flag or preset options ask for it, so preset options
            // cannot be downgraded here.
            options.secure = isSecure || options.secure;

            if (forcePolling) {
                // Polling only. The OkHttp client allows 20 s to connect and 1 minute for each
                // read and write. It is installed as the IO library defaults, not per socket.
                options.transports = new String[]{"polling"};

                // Setting read and write timeout
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(CONNECTION_TIMEOUT_FOR_ANY_SOCKET_EMIT_REQUEST_SECONDS, TimeUnit.SECONDS)
                        .writeTimeout(READ_WRITE_TIMEOUT_MINUTES, TimeUnit.MINUTES)
                        .readTimeout(READ_WRITE_TIMEOUT_MINUTES, TimeUnit.MINUTES)
                        .build();

                IO.setDefaultOkHttpCallFactory(okHttpClient);
                IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
            } else {
                // WebSocket only, with no polling fallback.
                options.transports = new String[]{"websocket"};
            }

            try {
                this.socket = IO.socket(newURL.toString(), options);
                // The manager's connection timeout is set to 5000 ms.
                this.socket.io().timeout(CONNECTION_TIMEOUT_MILLISECONDS);
            } catch (URISyntaxException e) {
                // On a bad URI no socket can be built, so the error is passed to the caller.
                throw new IllegalArgumentException("Invalid server URI", e);
            }
        } catch (MalformedURLException e) {
            // A malformed URL is passed to the caller as an IllegalArgumentException, just like a
            // bad URI.
            throw new IllegalArgumentException("Invalid server URL", e);
        }
    }

    public void emit(SNServerEvent serverEvent, Object... args) {
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "ocr event: " + serverEvent);

        // The caller's args array is changed in place. The unwrapped Ack's timer has been running
        // since it was constructed, not since this emit.
        if (args.length > 0
                && args[args.length - 1] != null && args[args.length - 1] instanceof SNAckWithTimeout) {
            SNAckWithTimeout ackWithTimeout = (SNAckWithTimeout) args[args.length - 1];
            args[args.length - 1] = ackWithTimeout.getAck();
        }

        // The event is sent under its string form, not its enum name.
        this.socket.emit(serverEvent.getStringRepresentation(), args);
    }

    public void emit(String serverEvent) {
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "ocr event: " + serverEvent);
        this.socket.emit(serverEvent);
    }

    public void connect() {
        this.socket.connect();
    }

    public void close() {
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "closing socket");

        this.socket.close();
    }

    public Socket getSocket() {
        return socket;
    }
}
