/*
 * Connects to a liveness server over a socket.io connection, streams camera frames to it and turns
 * the server's events into callbacks. The constructor only stores the URL, token, case id and
 * security flag; init builds the socket and registers every listener, and connect must follow
 * init. Socket callbacks write shared state (onInitLibraryCalled, passiveCheckStarted,
 * processingCount) that processFrame reads to decide whether a frame is sent. Connection, timeout
 * and server errors end the session through the events listener with a cancellation rationale. The
 * user agent and dev mode are read only when their events fire, so setting them before connect
 * makes them apply.
 */
package sydedor.core.liveness;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;
import io.socket.engineio.client.Transport;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sydedor.control.activities.SNLivenessActivity;
import sydedor.core.common.SNByteArray;
import sydedor.core.common.SNKey;
import sydedor.core.common.SNLogger;
import sydedor.core.common.SNUtils;
import sydedor.core.common.server.SNConnectionType;

public class SNLivenessProcessorWebImpl implements SNLivenessProcessor {
    private static final String TAG = SNLivenessProcessorWebImpl.class.getName();

    private LivenessProcessSocket livenessProcessSocket;
    private SNLivenessEventsListener livenessEventsListener;
    /**
     * Counts frame requests sent whose acknowledgement has not yet arrived. It is volatile so
     * processFrame sees decrements made on the socket's callback thread, and it is only changed
     * inside blocks synchronized on this instance.
     */
    private volatile int processingCount = 0;
    private String livenessURL;
    private SNOnLivenessStatusCallback onStatusCallback;
    /**
     * Set by the first passive-check progress event and never cleared here, so from then on
     * processFrame sends nothing.
     */
    private boolean passiveCheckStarted;
    private String token;
    private boolean isSecure;
    /**
     * Stays false until the server's init-library event, and processFrame drops every frame until
     * then.
     */
    private boolean onInitLibraryCalled;
    private String userAgent;
    private String caseId;
    private boolean devMode;

    /**
     * Key names for the JSON payload that recordFrame emits.
     */
    @SNKey
    private static final String KEY_TIMESTAMP="timestamp";

    @SNKey
    private static final String KEY_INDEX="index";

    @SNKey
    private static final String KEY_FRAME="frame";



    /**
     * Opens no connection; nothing talks to the server until init and then connect are called.
     */
    public SNLivenessProcessorWebImpl(String url, String token,String caseId,boolean isSecure){
        this.livenessURL=url;
        this.token=token;
        this.caseId =caseId;
        this.isSecure = isSecure;
    }

    /**
     * Any exception while building the socket or registering listeners is logged, not rethrown, so
     * a failed init leaves livenessProcessSocket unset for connect, processFrame and terminate.
     */
    public void init() {
        try {
            // Token and case id travel as query parameters; with token "abc" and caseId "42" the
            // suffix is "?token=abc&caseId=42".
            livenessProcessSocket = new LivenessProcessSocket(livenessURL, SNConnectionType.WEB_SOCKET,"?token="+token +"&caseId="+ caseId, isSecure);
            livenessProcessSocket.setURLParamsForLogging("?token="+token,"&caseId="+ caseId);
            Log.d(TAG,"Socket created for url: "+ livenessProcessSocket.getUrlForLogging());

            livenessProcessSocket.getSocket().on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    logLivenessServerEvent(args, "connect");
                }
            });

            // Ignores a missing or null first argument. Otherwise the message passed on is the
            // cause's text for an EngineIOException with a cause, the exception's own text without
            // one, the string itself for a String, and null for any other type.
            livenessProcessSocket.getSocket().on(SNLivenessServerEvent.CONNECT_ERROR.getStringRepresentation(), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if (args == null || args.length <= 0 || args[0] == null) return;

                    if (args[0] instanceof EngineIOException) {
                        EngineIOException ex = (EngineIOException) args[0];
                        if (ex.getCause() != null) {
                            logLivenessServerEvent(new Object[]{ex.getCause().toString()}, SNLivenessServerEvent.CONNECT_ERROR);
                            livenessEventsListener.onProcessEndWithCancellationRationale(SNLivenessActivity.SNCancellationRationale.SNCancellationRationaleConnectionError, ex.getCause().toString());
                        } else {
                            logLivenessServerEvent(new Object[]{ex.toString()}, SNLivenessServerEvent.CONNECT_ERROR);
                            livenessEventsListener.onProcessEndWithCancellationRationale(SNLivenessActivity.SNCancellationRationale.SNCancellationRationaleConnectionError, ex.toString());
                        }


                    } else if (args[0] instanceof String) {
                        logLivenessServerEvent(new Object[]{args[0]}, SNLivenessServerEvent.CONNECT_ERROR);
                        livenessEventsListener.onProcessEndWithCancellationRationale(SNLivenessActivity.SNCancellationRationale.SNCancellationRationaleConnectionError, (String) args[0]);
                    } else {

                        logLivenessServerEvent(new Object[]{args[0]}, SNLivenessServerEvent.CONNECT_ERROR);
                        livenessEventsListener.onProcessEndWithCancellationRationale(SNLivenessActivity.SNCancellationRationale.SNCancellationRationaleConnectionError, null);
                    }
                }
            });

            // A timeout ends the session with the connection-error rationale and no message.
            livenessProcessSocket.getSocket().on("connect_timeout", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    logLivenessServerEvent(args, "connect_timeout");
                    livenessEventsListener.onProcessEndWithCancellationRationale(SNLivenessActivity.SNCancellationRationale.SNCancellationRationaleConnectionError, null);

                }
            });

            // Handled exactly like a connect error, including the connection-error rationale and
            // logging under the connect_error event name.
            livenessProcessSocket.getSocket().on(SNLivenessServerEvent.EVENT_ERROR.getStringRepresentation(), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if (args == null || args.length <= 0 || args[0] == null) return;

                    if (args[0] instanceof EngineIOException) {
                        EngineIOException ex = (EngineIOException) args[0];
                        if (ex.getCause() != null) {
                            logLivenessServerEvent(new Object[]{ex.getCause().toString()}, SNLivenessServerEvent.CONNECT_ERROR);
                            livenessEventsListener.onProcessEndWithCancellationRationale(SNLivenessActivity.SNCancellationRationale.SNCancellationRationaleConnectionError, ex.getCause().toString());
                        } else {
                            logLivenessServerEvent(new Object[]{ex.toString()}, SNLivenessServerEvent.CONNECT_ERROR);
                            livenessEventsListener.onProcessEndWithCancellationRationale(SNLivenessActivity.SNCancellationRationale.SNCancellationRationaleConnectionError, ex.toString());
                        }
                    } else if (args[0] instanceof String) {
                        logLivenessServerEvent(new Object[]{args[0]}, SNLivenessServerEvent.CONNECT_ERROR);
                        livenessEventsListener.onProcessEndWithCancellationRationale(SNLivenessActivity.SNCancellationRationale.SNCancellationRationaleConnectionError, (String) args[0]);
                    } else {

                        logLivenessServerEvent(new Object[]{args[0]}, SNLivenessServerEvent.CONNECT_ERROR);
                        livenessEventsListener.onProcessEndWithCancellationRationale(SNLivenessActivity.SNCancellationRationale.SNCancellationRationaleConnectionError,null);
                    }
                }
            });

            // The first argument must be a Base64 string; its bytes are decoded into a bitmap,
            // converted to an RGBA byte array and handed with width and height to the status
            // callback.
            livenessProcessSocket.getSocket().on(SNLivenessServerEvent.ON_FACE_IMAGE.getStringRepresentation(), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    byte[] decodedString = Base64.decode((String) args[0], Base64.DEFAULT);

                    SNByteArray array = SNUtils.convertBitmapARGBtoRGBASNByteArray(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                    onStatusCallback.setJavaFaceArray(array.data, array.width, array.height);
                    logLivenessServerEvent(args, SNLivenessServerEvent.ON_FACE_IMAGE);
                }
            });

            livenessProcessSocket.getSocket().on(SNLivenessServerEvent.PROCESS_COMPLETED.getStringRepresentation(), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    logLivenessServerEvent(args, SNLivenessServerEvent.PROCESS_COMPLETED);
                    livenessEventsListener.onProcessCompleted();

                }
            });

            livenessProcessSocket.getSocket().on(SNLivenessServerEvent.ON_INIT_LIBRARY.getStringRepresentation(), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    logLivenessServerEvent(args, SNLivenessServerEvent.ON_INIT_LIBRARY);
                    // dev_mode is sent before doReset so the server has dev mode set before the
                    // reset.
                    if(devMode){
                        livenessProcessSocket.send("dev_mode");
                    }
                    livenessProcessSocket.send("doReset");
                    // Set only after both messages are sent, which opens the gate in processFrame.
                    onInitLibraryCalled=true;

                }
            });

            livenessProcessSocket.getSocket().on(SNLivenessServerEvent.ON_TARGET_UPDATE.getStringRepresentation(), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    logLivenessServerEvent(args, SNLivenessServerEvent.ON_TARGET_UPDATE);
                    // The payload must be a JSONObject with an int "direction" and numeric
                    // "directionProgress" and "waitProgress"; a wrong type or missing key lands in
                    // the catch and the update is dropped after logging.
                    if(args.length == 0 || livenessEventsListener == null) return;
                    JSONObject jsonObject;
                    try{
                        jsonObject = (JSONObject) args[0];
                        int dir = jsonObject.getInt("direction");
                        double progress = jsonObject.getDouble("directionProgress");
                        double waitTime = jsonObject.getDouble("waitProgress");

                        // The numeric direction is mapped onto the manager's target enum before
                        // reaching the listener.
                        SNLivenessManager.LIVENESS_TARGET direction = SNLivenessManager.LIVENESS_TARGET.fromValue(dir);
                        livenessEventsListener.onNewProgressAndDirection(direction, (float)progress,(float)waitTime);
                    }catch (Exception e){
                        SNLogger.getInstance().e(TAG,SNLivenessServerEvent.ON_TARGET_UPDATE.getStringRepresentation(),e);
                    }
                }
            });

            livenessProcessSocket.getSocket().on(SNLivenessServerEvent.ON_FRAME_UPDATE.getStringRepresentation(), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    logLivenessServerEvent(args, SNLivenessServerEvent.ON_FRAME_UPDATE);
                }
            });

            livenessProcessSocket.getSocket().on(SNLivenessServerEvent.ON_PASSIVE_CHECK_PROGRESS.getStringRepresentation(), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    logLivenessServerEvent(args, SNLivenessServerEvent.ON_PASSIVE_CHECK_PROGRESS);
                    if(args.length == 0 || livenessEventsListener == null) return;
                    // The first progress value switches processFrame off for the rest of the
                    // session.
                    passiveCheckStarted = true;
                    Number progress = (Number) args[0];
                    livenessEventsListener.onPassiveCheckProgress(progress.floatValue());
                }
            });

            livenessProcessSocket.getSocket().on(SNLivenessServerEvent.STATUS.getStringRepresentation(), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    logLivenessServerEvent(args, SNLivenessServerEvent.STATUS);
                    // Unboxes the first argument, which must be an Integer, or a
                    // ClassCastException is thrown in the handler.
                    int status = (int) args[0];
                    if(livenessEventsListener == null) return;
                    onStatusCallback.onStatusCallback(status);
                }
            });

            livenessProcessSocket.getSocket().on(SNLivenessServerEvent.SERVER_ERROR.getStringRepresentation(), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    logLivenessServerEvent(args, SNLivenessServerEvent.SERVER_ERROR);
                    // A null first argument is passed on as a null message rather than the text
                    // "null".
                    String error = args[0]!=null? args[0].toString():null;
                    livenessEventsListener.onProcessEndWithCancellationRationale(SNLivenessActivity.SNCancellationRationale.SNCancellationRationaleServerError, error);
                }
            });

            // Registered on the manager so each new transport gets a request-header hook that adds
            // the user agent and the cookies stored for the liveness URL.
            livenessProcessSocket.getSocket().io().on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    logLivenessServerEvent(args, "transport");

                    Transport transport = (Transport) args[0];
                    if(transport==null) return;

                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            if (headers != null) {
                                // Set before the cookie checks, so the user agent is added even
                                // when the cookie lookup returns early.
                                headers.put("user-agent", Collections.singletonList(userAgent));

                                List<HttpCookie> cookies;
                                try {
                                    // Returns without a Cookie header when no default handler or
                                    // cookie store exists; the cast assumes the default handler is
                                    // a CookieManager, and a ClassCastException there goes to the
                                    // catch below.
                                    if (CookieManager.getDefault() == null || ((CookieManager) CookieManager.getDefault()).getCookieStore() == null || ((CookieManager) CookieManager.getDefault()).getCookieStore().getCookies() == null) {
                                        return;
                                    }
                                    // Picks the stored cookies that match the liveness URL.
                                    cookies = ((CookieManager) CookieManager.getDefault()).getCookieStore().get(URI.create(livenessURL));
                                } catch (Exception ex) {
                                    SNLogger.getInstance().w(TAG, "EVENT_TRANSPORT", " Exception " + ex.toString());
                                    return;
                                }
                                if (cookies.isEmpty()) {
                                    Log.d(TAG, "no cookies to send to server");
                                } else {
                                    ArrayList<String> cookieArray = new ArrayList<>();
                                    for (HttpCookie cookie : cookies) {
                                        // Each cookie becomes "name=value;" and duplicates are
                                        // skipped, so two identical cookies yield one entry.
                                        String val = cookie.toString() + ";";
                                        if (!cookieArray.contains(val)) {
                                            cookieArray.add(val);
                                        }

                                    }
                                    // cookie values are not logged, only their count
                                    SNLogger.getInstance().d(TAG, "EVENT_TRANSPORT", "cookies before putting to socket header: " + cookieArray.size());
                                    // Replaces any Cookie header already present with the
                                    // deduplicated list.
                                    headers.put("Cookie", cookieArray);
                                }
                            } else {
                                Log.w(TAG, "Null headers returned from socket");
                            }
                        }
                    });
                }
            });
        }catch (Exception e){
            SNLogger.getInstance().e(TAG,"SNLivenessProcessorWebImpl constructor",e);
        }
    }

    @Override
    public void processFrame(SNByteArray data, long timeStamp, int index) {
        if(!onInitLibraryCalled){
            SNLogger.getInstance().d(TAG,SNUtils.getCurrentMethodName(),"Lib not yet initialized");
            return;
        }

        // With 0 or 1 pending acknowledgements the frame goes out and the count rises to 1 or 2;
        // at 2 the next frame is rejected until an ack decrements it.
        if (processingCount > 1) {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(),"Rejecting frame due to processing count");

            return;
        }

        if(passiveCheckStarted){
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(),"Frame not sent due to passive check");
            return;
        }

        synchronized (this) {
            processingCount++;
        }

        byte[] base64 = SNUtils.convertYuvByteArrayToJpegByteArray(data);
        // The acknowledgement from the server is what frees a slot; without an ack the count never
        // drops and frames stay blocked.
        livenessProcessSocket.emit(SNLivenessServerEvent.FRAME_REQUEST, base64, new Ack() {
            @Override
            public void call(Object... args) {
                synchronized (SNLivenessProcessorWebImpl.this) {
                    processingCount--;
                }
            }
        });

        // Recording happens for every frame that passed the gates, without waiting for the frame
        // request's ack.
        recordFrame(base64, timeStamp, index);
    }

    /**
     * Sends the converted frame bytes with their timestamp and index to the recorder event; if
     * building the JSON fails the error is logged and whatever keys were already set are still
     * emitted.
     */
    private void recordFrame(byte[] frame, long timestamp, int index) {
        JSONObject params = new JSONObject();
        try {
            params.put(KEY_TIMESTAMP, timestamp);
            params.put(KEY_INDEX, index);
            params.put(KEY_FRAME,frame); // byte[]
        } catch (JSONException e) {
            e.printStackTrace();
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(),"processFrame: error putting params in json " + e.toString());
        }


        // The acknowledgement is ignored, so recorded frames do not count toward processingCount.
        livenessProcessSocket.emit(SNLivenessServerEvent.FRAME_RECORD, params, new Ack() {
            @Override
            public void call(Object... args) {
                //no-op
            }
        });

    }

    @Override
    public void connect() {
        livenessProcessSocket.connect();
    }

    @Override
    public void setEventsListener(SNLivenessEventsListener listener) {
        this.livenessEventsListener = listener;
    }

    @Override
    public void terminate() {
        livenessProcessSocket.close();
    }

    public void setOnStatusCallback(SNOnLivenessStatusCallback onStatusCallback) {
        this.onStatusCallback = onStatusCallback;
    }

    /**
     * Logs only the event name when there is no first argument, otherwise appends that argument's
     * text; the overload below does the same using an enum's wire name.
     */
    private void logLivenessServerEvent(Object[] args, String eventName){
        if(args==null || args.length<=0 || args[0]==null){
            SNLogger.getInstance().d(TAG,SNUtils.getCurrentMethodName(),eventName);
        }else{
            SNLogger.getInstance().d(TAG,SNUtils.getCurrentMethodName(),eventName + " data: "+args[0]);
        }
    }

    private void logLivenessServerEvent(Object[] args, SNLivenessServerEvent event){
        if(args==null || args.length<=0 || args[0]==null){
            SNLogger.getInstance().d(TAG,SNUtils.getCurrentMethodName(),event.getStringRepresentation());
        }else{
            SNLogger.getInstance().d(TAG,SNUtils.getCurrentMethodName(),event.getStringRepresentation() + " data: "+args[0]);
        }
    }

    public void setUserAgent(String ua){
        this.userAgent = ua;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }
}
