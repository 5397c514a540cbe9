/*
 * Streams camera frames to a remote OCR server over a socket.io connection and turns server events
 * into callbacks on an SNOCRWebEventsListener. init builds the socket with token, case id and
 * service in the query, registers all event handlers and arms a 7.5 s connection watchdog;
 * initInfrastructureComponents then connects. After onInitLibrary a 7 s countdown runs, and
 * processFrame sends one JPEG frame at a time, gated by processingCount. Connection, error and
 * timeout events clear the shared isConnected and isLibraryInitialized flags and mostly end in
 * listener.onAbort. deallocInfrastructureComponents cancels both timers and closes the socket.
 */
package nornemex.ocr.hybridocr.network;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;
import io.socket.engineio.client.Transport;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import nornemex.control.models.SNHybridOCRAbortReason;
import nornemex.ocr.common.SNByteArray;
import nornemex.ocr.common.SNLogger;
import nornemex.ocr.common.SNUtils;

/**
 * Holds one listener at a time, and most handlers call it without a null check, so
 * setWebEventsListener must run before the socket connects.
 */
public final class SNProcessorWebImpl implements SNWebProcessor {

    private static final String TAG = SNProcessorWebImpl.class.getName();
    /**
     * Counts frames sent but not yet acknowledged; processFrame sends only when it reads zero, and
     * the ack callback decrements it again.
     */
    private volatile AtomicInteger processingCount = new AtomicInteger();
    private SNOCRWebEventsListener ocrWebEventsListener;
    private volatile boolean isLibraryInitialized;
    private volatile boolean isConnected;
    private SNOCRProcessSocket snOCRProcessSocket;
    private String ocrURL;
    private String caseId;
    private SNHybridOCRService snHybridOCRService;
    private String userAgent;
    private String token;
    /**
     * Number of frameRequest acks that reported "No Ack"; successful acks do not reset it, only
     * deallocInfrastructureComponents does, so any second timeout in a session aborts.
     */
    private int frameRequestTimeoutCounter;
    /**
     * Read only in init, so it must be set before init to affect the socket.
     */
    private boolean forcePolling;
    private boolean isSecure;
    private boolean devMode;
    /**
     * Created on the main looper in startInitialImageSendTimer and replaced each time
     * onInitLibrary arrives.
     */
    private CountDownTimer initialImageReportCountdownTimer;
    /**
     * Main-thread handler for the connection watchdog; deallocInfrastructureComponents clears
     * every callback posted to it.
     */
    private final Handler connectionCheckHandler = new Handler(Looper.getMainLooper());
    private int timeoutForSendingImages;
    private int processImageQuality;

    /**
     * Passed to SNAckWithTimeout when reporting a failure; the socket is only torn down once that
     * ack callback runs.
     */
    private static final long REPORT_SESSION_FAILURE_TIMEOUT = 500;

    public SNProcessorWebImpl(String ocrURL, String token, String caseId, boolean isSecure, SNHybridOCRService snHybridOCRService) {
        this.ocrURL = ocrURL;
        this.token = token;
        this.caseId = caseId;
        this.isSecure = isSecure;
        this.snHybridOCRService = snHybridOCRService;
        this.timeoutForSendingImages = 7; // seconds
        // Passed as quality to the YUV-to-JPEG conversion of every frame; setProcessImageQuality
        // overrides it.
        this.processImageQuality = 90;
    }

    /**
     * Must run before initInfrastructureComponents, which connects the socket created here.
     * Polling and secure flags are applied before the socket's own init, and handlers are
     * registered before any connect so no early event is missed. Any exception is printed and
     * swallowed, leaving the socket unassigned if its constructor failed.
     */
    public void init() {
        try {
            // Values are concatenated without encoding, e.g. token t1 and case c9 give
            // ?token=t1&caseId=c9&ocrService= followed by the service's toString().
            String query = "?token=" + this.token + "&caseId=" + this.caseId + "&ocrService=" + this.snHybridOCRService.toString();
            this.snOCRProcessSocket = new SNOCRProcessSocket(this.ocrURL, query);
            this.snOCRProcessSocket.setForcePolling(this.forcePolling);
            this.snOCRProcessSocket.setSecure(this.isSecure);
            this.snOCRProcessSocket.init();
            this.registerToServerEvents();
            // The watchdog starts here rather than at connect, so its 7.5 s window also covers any
            // delay before initInfrastructureComponents is called.
            this.startConnectionTimeoutCheckTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * All handlers attach to the one socket, where its lifecycle events and the SNServerEvent
     * names share a namespace; the transport hook sits on the underlying manager so it covers
     * every transport the client opens.
     */
    private void registerToServerEvents() {
        /*
        ########### Server events
         */

        this.snOCRProcessSocket.getSocket().on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... _args) {
                isConnected = true;
                // Only the card detector service gets a configuration message, an empty JSON
                // object, right after connecting; other services send nothing.
                if (snHybridOCRService != null && snHybridOCRService == SNHybridOCRService.CARD_DETECTOR) {
                    // send configuration to server for the card detection flow
                    JSONObject jsonObject = new JSONObject();
                    snOCRProcessSocket.emit(SNServerEvent.CLIENT_CONFIGURATION, jsonObject);
                }
                logServerEvent(_args, "connect");
            }
        });

        this.snOCRProcessSocket.getSocket().on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... _args) {
                isConnected = false;
                isLibraryInitialized = false;
                // Aborts only when the event carries a non-null first argument; an empty payload
                // just clears the flags.
                callOnAbortListenerWithConnectionError("connect_error", _args);
            }
        });

        this.snOCRProcessSocket.getSocket().on("error", new Emitter.Listener() {
            @Override
            public void call(Object... _args) {
                isConnected = false;
                isLibraryInitialized = false;
                callOnAbortListenerWithConnectionError("error", _args);
            }
        });

        this.snOCRProcessSocket.getSocket().on("connect_timeout", new Emitter.Listener() {
            @Override
            public void call(Object... _args) {
                logServerEvent(_args, "connect_timeout");
                isConnected = false;
                isLibraryInitialized = false;

                // Unlike connect_error, this aborts even with no payload, and the message passed
                // is null.
                ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.ConnectionError, null, null);
            }
        });

        this.snOCRProcessSocket.getSocket().on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... _args) {
                logServerEvent(_args, "disconnect");
                isConnected = false;
                // Only the flags change here, with no abort; processFrame then returns empty maps
                // until a connect sets isConnected again.
                isLibraryInitialized = false;
            }
        });

        this.snOCRProcessSocket.getSocket().on(SNServerEvent.FINAL_FRAME_RESPONSE.getStringRepresentation(), new Emitter.Listener() {
            @Override
            public void call(Object... _args) {
                logServerEvent(_args, SNServerEvent.FINAL_FRAME_RESPONSE);

                try {
                    // A zero-length payload throws ArrayIndexOutOfBoundsException, a subclass of
                    // the caught IndexOutOfBoundsException, so both a missing and a non-JSON
                    // payload end in a ServerError abort.
                    if (_args[0] instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) _args[0];
                        ocrWebEventsListener.onSuccess(jsonObject);
                    } else {
                        SNLogger.getInstance().e(TAG, SNServerEvent.FINAL_FRAME_RESPONSE.getStringRepresentation(), "Server response is not an instance of JSONObject. The source of this error is the Lantabex's android native code");
                        ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.ServerError, null, null);
                    }
                } catch (IndexOutOfBoundsException ex) {
                    SNLogger.getInstance().e(TAG, SNServerEvent.FINAL_FRAME_RESPONSE.getStringRepresentation(), ex);
                    ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.ServerError, null, null);
                }
            }
        });

        this.snOCRProcessSocket.getSocket().on(SNServerEvent.ON_INIT_LIBRARY.getStringRepresentation(), new Emitter.Listener() {
            @Override
            public void call(Object... _args) {
                logServerEvent(_args, SNServerEvent.ON_INIT_LIBRARY);
                // The buffer-timeout countdown is restarted on every onInitLibrary, before the
                // listener is notified.
                startInitialImageSendTimer();

                if (ocrWebEventsListener != null) {
                    ocrWebEventsListener.onInitLibrary();
                }

                // Set after onInitLibrary returns, so isLibraryInitialized() called from inside
                // that callback still reports the previous value.
                isLibraryInitialized = true;

                // only in dev mode
                if (devMode) {
                    snOCRProcessSocket.emit("dev_mode");
                }
                // ask the server to reset
                snOCRProcessSocket.emit("doReset");
            }
        });

        this.snOCRProcessSocket.getSocket().on(SNServerEvent.CARD_DETECTION.getStringRepresentation(), new Emitter.Listener() {
            @Override
            public void call(Object... _args) {
                logServerEvent(_args, SNServerEvent.CARD_DETECTION);

                try {
                    // A payload that is not a JSONObject is ignored without any callback.
                    if (_args[0] instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) _args[0];
                        ocrWebEventsListener.onCardDetection(jsonObject);
                    }
                } catch (IndexOutOfBoundsException ex) {
                    SNLogger.getInstance().e(TAG, SNServerEvent.FINAL_FRAME_RESPONSE.getStringRepresentation(), ex);
                    ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.SystemError, null, ex.toString());
                }
            }
        });

        this.snOCRProcessSocket.getSocket().on(SNServerEvent.PROCESSING_FINISHED.getStringRepresentation(), new Emitter.Listener() {
            @Override
            public void call(Object... _args) {
                logServerEvent(_args, SNServerEvent.PROCESSING_FINISHED);
                ocrWebEventsListener.onProcessingFinished();
            }
        });

        this.snOCRProcessSocket.getSocket().on(SNServerEvent.PROCESS_COMPLETED.getStringRepresentation(), new Emitter.Listener() {
            @Override
            public void call(Object... _args) {
                logServerEvent(_args, SNServerEvent.PROCESS_COMPLETED);
                ocrWebEventsListener.onCompleted();
            }
        });

        this.snOCRProcessSocket.getSocket().on(SNServerEvent.TIMEOUT.getStringRepresentation(), new Emitter.Listener() {
            @Override
            public void call(Object... _args) {
                logServerEvent(_args, SNServerEvent.TIMEOUT);
                try {
                    // The server's JSON payload, when present, travels with the SessionTimeout
                    // abort; otherwise null is passed.
                    if (_args[0] instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) _args[0];
                        ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.SessionTimeout, jsonObject, null);
                    } else {
                        Log.w(TAG, "args[0] did not contain JSONObject");
                        ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.SessionTimeout, null, null);
                    }
                } catch (IndexOutOfBoundsException ex) {
                    Log.w(TAG, "No args from server");
                    ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.SessionTimeout, null, null);
                }
            }
        });

        this.snOCRProcessSocket.getSocket().on(SNServerEvent.SERVER_ERROR.getStringRepresentation(), new Emitter.Listener() {
            @Override
            public void call(Object... _args) {
                logServerEvent(_args, SNServerEvent.SERVER_ERROR);
                try {
                    // A null first argument gives a null message rather than the text "null".
                    String message = _args[0] != null ? _args[0].toString() : null;
                    ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.ServerError, null, message);
                } catch (IndexOutOfBoundsException ex) {
                    String causeOfException = ex.getCause() != null ? ex.getCause().toString() : ex.toString();
                    // With no payload the message starts with the enum name, so it reads
                    // "SERVER_ERROR" followed by the exception text.
                    ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.ServerError, null, SNServerEvent.SERVER_ERROR + causeOfException);
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // EVENT_ERROR maps to "error", the same name as the handler registered earlier, so both
        // listeners run when "error" is emitted: that one may abort with ConnectionError, this one
        // with ServerError.
        this.snOCRProcessSocket.getSocket().on(SNServerEvent.EVENT_ERROR.getStringRepresentation(), new Emitter.Listener() {
            @Override
            public void call(Object... _args) {
                logServerEvent(_args, SNServerEvent.EVENT_ERROR);
                try {
                    String message = _args[0] != null ? _args[0].toString() : null;
                    ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.ServerError, null, message);
                } catch (IndexOutOfBoundsException ex) {
                    String causeOfException = ex.getCause() != null ? ex.getCause().toString() : ex.toString();
                    ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.ServerError, null, SNServerEvent.SERVER_ERROR + causeOfException);
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // The manager emits "transport" each time it creates a transport, and each new transport
        // gets its own requestHeaders hook.
        this.snOCRProcessSocket.getSocket().io().on("transport", new Emitter.Listener() {
            @Override
            public void call(final Object... _args) {
                logServerEvent(_args, "transport");
                Transport transport = (Transport) _args[0];
                if (transport != null) {
                    transport.on("requestHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            // The headers map is changed in place before the request goes out;
                            // user-agent is set first so it stays even if the cookie lookup below
                            // throws.
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            if (headers != null) {
                                headers.put("user-agent", Collections.singletonList(userAgent));
                                try {
                                    if (CookieManager.getDefault() != null && ((CookieManager)CookieManager.getDefault()).getCookieStore() != null && ((CookieManager)CookieManager.getDefault()).getCookieStore().getCookies() != null) {
                                        // adding existing cookies to socket header manually
                                        List<HttpCookie> cookieList = ((CookieManager)CookieManager.getDefault()).getCookieStore().get(new URL(ocrURL).toURI());
                                        if(cookieList.isEmpty()) {
                                            Log.d(TAG, "no cookies to send to server");
                                        } else {
                                            ArrayList<String> cookiesToSend = new ArrayList<>();

                                            for (HttpCookie cookie: cookieList) {
                                                if(cookie.hasExpired()) {
                                                    continue;
                                                }

                                                // Each cookie becomes its toString() plus ";", e.g.
                                                // "sid=abc;"; expired ones are skipped, exact
                                                // duplicates dropped and any entry with a character
                                                // outside ASCII 32–126 left out.
                                                String c = cookie.toString() + ";";
                                                if (!cookiesToSend.contains(c) && isAsciiPrintable(c)) {
                                                    cookiesToSend.add(c);
                                                }
                                            }

                                            SNLogger.getInstance().d(TAG, "transport", "number of cookies before putting to socket header: " + cookiesToSend.size());
                                            // Replaces any Cookie header the transport already had
                                            // with this list, one entry per cookie.
                                            headers.put("Cookie", cookiesToSend);

                                        }

                                    }
                                } catch (Exception ex) {
                                    SNLogger.getInstance().w(TAG, "transport", " Exception " + ex.toString());
                                }
                            } else {
                                Log.w(TAG, "Null headers returned from socket");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns false for null and true for an empty string; otherwise every char must pass the char
     * overload, so "a=b;" passes while a tab or "é" fails.
     */
    private boolean isAsciiPrintable(String string) {
        if (string == null) {
            return false;
        }
        int sz = string.length();
        for (int i = 0; i < sz; i++) {
            if (isAsciiPrintable(string.charAt(i)) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns a connection failure payload into a ConnectionError abort with a readable message, and
     * does nothing when there is no non-null first argument. For an EngineIOException the message
     * is event, cause and exception, e.g. "connect_error: <cause>\n<exception>"; a String payload
     * passes through unchanged and any other object uses toString().
     */
    private void callOnAbortListenerWithConnectionError(final String event, Object[] _args) {
        if (_args != null && _args.length > 0 && _args[0] != null) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), _args.toString());

            if (_args[0] instanceof EngineIOException) {
                EngineIOException ex = (EngineIOException) _args[0];

                if (ex.getCause() != null) {
                    logServerEvent(new Object[] {ex.getCause().toString()}, event);
                    ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.ConnectionError, null, event + ": " + ex.getCause().toString() + "\n" + ex.toString());
                } else {
                    logServerEvent(new Object[] {ex.toString()}, event);
                    ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.ConnectionError, null, event + ": " + ex.toString() + ". " +
                            "EngineIOException's cause is null");
                }

            } else if (_args[0] instanceof String) {
                logServerEvent(_args, event);
                ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.ConnectionError, null, (String) _args[0]);

            } else {
                logServerEvent(_args, event);
                ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.ConnectionError, null, _args[0].toString());
            }
        }
    }

    @Override
    public void setWebEventsListener(SNOCRWebEventsListener webEventsListener) {
        this.ocrWebEventsListener = webEventsListener;
    }

    @Override
    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    @Override
    public void stopImagesCountdownTimer() {
        if (this.initialImageReportCountdownTimer != null) {
            this.initialImageReportCountdownTimer.cancel();
        }
    }

    @Override
    public void initInfrastructureComponents() {
        this.snOCRProcessSocket.connect();
    }

    @Override
    public void deallocInfrastructureComponents() {
        this.frameRequestTimeoutCounter = 0;
        this.connectionCheckHandler.removeCallbacksAndMessages(null);
        stopImagesCountdownTimer();
        this.snOCRProcessSocket.close();
    }

    @Override
    public boolean isLibraryInitialized() {
        return isLibraryInitialized;
    }

    @Override
    public HashMap<String, Object> processFrame(SNByteArray frame) {
        if (!isConnected) {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Rejecting because server is not connected");
            return new HashMap<>();
        }

        if (this.processingCount.get() > 0) {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "processingCount.get() > 0");
            return new HashMap<>();
        }
        this.processingCount.incrementAndGet();

        final byte[] imageByte = SNUtils.convertYuvByteArrayToJpegByteArray(frame, this.processImageQuality);

        this.snOCRProcessSocket.emit(SNServerEvent.FRAME_REQUEST, imageByte, new SNAckWithTimeout(new Ack() {
            @Override
            public void call(Object... args) {
                // A "No Ack" value (case-insensitive) counts as a timeout: the first makes the
                // counter 1 with no other effect, the second makes it 2 and triggers the failure
                // report and a CannotOpenCamera abort.
                if (args.length > 0 && args[0] != null && args[0].toString().equalsIgnoreCase("No Ack")) {
                    frameRequestTimeoutCounter++;
                }
                if (frameRequestTimeoutCounter > 1) {
                    onSessionFailure("stopAfterTimeout: frameRequest timeout");
                    ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.CannotOpenCamera, null, "frameRequest timeout");
                }
                // Decremented on every ack, timed out or not, so the next frame can go out; if
                // this callback never runs, the count stays at 1 and later frames are rejected.
                processingCount.decrementAndGet();
            }
        }));

        return new HashMap<>();
    }

    @Override
    public void processFrameForDebug(SNByteArray frame, String debugSessionName) {
        // debug frames are not sent in hybrid mode
    }

    /**
     * Logs the first argument when present; the two overloads differ only in taking a raw event
     * name or an SNServerEvent.
     */
    private void logServerEvent(Object[] _args, String event) {
        if (_args != null && _args.length > 0 && _args[0] != null) {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), event + " data: " + _args[0]);
        } else {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), event);
        }
    }

    private void logServerEvent(Object[] _args, SNServerEvent event) {
        if (_args != null && _args.length > 0 && _args[0] != null) {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), event.getStringRepresentation() + " data: " + _args[0]);
        } else {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), event.getStringRepresentation());
        }
    }

    private void startConnectionTimeoutCheckTimer() {
        // Fires once on the main thread unless deallocInfrastructureComponents cancels it, and
        // relies on isConnected alone.
        connectionCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checks only the flag at that moment, so a connection made and dropped again
                // within 7.5 s still aborts.
                if (!isConnected) {
                    ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.ConnectionError, null, "Server did not respond to connection attempts");
                }
            }
        }, 7500);
    }

    @Override
    public void onSessionFailure(String errorMessage) {
        if (isConnected) {
            JSONObject data = new JSONObject();
            try {
                data.put("error_message", errorMessage);
            } catch (JSONException e) {
                // If the put fails, the report still goes out with an empty object.
                Log.e(TAG, "Error reporting failure to server while putting value in JSONObject", e);
            }
            snOCRProcessSocket.emit(SNServerEvent.REPORT_FAILURE, data, new SNAckWithTimeout(REPORT_SESSION_FAILURE_TIMEOUT, new Ack() {
                @Override
                public void call(Object... _args) {
                    String ackInfo = _args.length > 0 && _args[0] != null ? _args[0].toString() : "";
                    SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Reported failure to server: frameRequest timeout. ack info: " + ackInfo);
                    deallocInfrastructureComponents();
                }
            }));
        }
    }

    @Override
    public int getRequiredSuccessfulFrames() {
        return 1;
    }

    /**
     * CountDownTimer delivers its callbacks through a Handler on the thread that creates it, so
     * building it on the main looper works whichever thread delivers onInitLibrary.
     */
    private void startInitialImageSendTimer() {
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        stopImagesCountdownTimer();
                        // 7 s × 1000 gives 7000 ms with 1 s ticks that do nothing; unless
                        // stopImagesCountdownTimer cancels it first, onFinish aborts with "Buffer
                        // timeout".
                        initialImageReportCountdownTimer = new CountDownTimer(timeoutForSendingImages * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                if (ocrWebEventsListener != null) {
                                    ocrWebEventsListener.onAbort(SNHybridOCRAbortReason.CannotOpenCamera, null, "Buffer timeout");
                                }
                            }
                        }.start();
                    }
                });
    }

    private boolean isAsciiPrintable(char ch) {
        // Printable ASCII runs from 32 (space) through 126 (~), so control characters and 127
        // (DEL) are rejected.
        return ch >= 32 && ch < 127;
    }

    public void setForcePolling(boolean forcePolling) {
        // Only takes effect if called before init.
        this.forcePolling = forcePolling;
    }

    public void setProcessImageQuality(int processImageQuality) {
        this.processImageQuality = processImageQuality;
    }
}
