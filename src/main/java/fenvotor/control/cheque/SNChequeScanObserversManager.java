/*
 * Routes cheque-scan events from the scanning activity to one client listener, and stops further
 * events once the scan has reached a final outcome. The scanner obtains the forwarding callback
 * through getInstance().getCallback(). register installs a wrapper around the listener, and
 * unregister drops it. The shared isListenerCallsAllowed flag is set by register. It is cleared by
 * a session-finished front-side event, a back-side success or a cancel. After that, only
 * front-side success or failure calls marked as session-finished still get through. When nothing
 * is registered, getCallback lazily supplies a callback whose methods do nothing.
 */
package fenvotor.control.cheque;

import android.graphics.Bitmap;

import fenvotor.control.activities.SNChequeScanActivity;
import fenvotor.ocr.common.SNLogger;
import fenvotor.ocr.common.SNUtils;

/**
 * SNChequeScanObserversManager
 *
 * Info : Single point return callback status for cheque scan
 *
 */
public class SNChequeScanObserversManager implements SNChequeScanObservable {
    /**
     * The log tag is the fully qualified class name.
     */
    private static final String TAG = SNChequeScanObserversManager.class.getName();
    
    private static SNChequeScanObserversManager instance = null;
    
    /**
     * Holds either the wrapper built by register or the do-nothing callback from getCallback; it
     * is null after unregister until one of them rebuilds it.
     */
    private SNChequeScanCallback innerCallback;
    /**
     * Gate for non-final events: it is true from register until the first closing event or
     * unregister.
     */
    private boolean isListenerCallsAllowed;
    
    /**
     * constructor
     */
    private SNChequeScanObserversManager() {
    }
    
    /**
     * get instance
     * @return SNChequeScanObserversManager
     */
    public static SNChequeScanObserversManager getInstance() {
        // Created on the first call, and every later call returns the same object, so the listener
        // and the flag are shared by all scans.
        if (instance == null) {
            instance = new SNChequeScanObserversManager();
        }
        
        return instance;
    }
    
    public SNChequeScanCallback getCallback() {
        // Before any register, or after unregister, a do-nothing callback is made and cached here,
        // so events reaching it are dropped until the next register replaces it.
        if (innerCallback == null) {
            innerCallback = new SNChequeScanCallback() {
                @Override
                public void onSuccessFrontSide(
                        SNChequeScanActivity activity,
                        SNChequeFrontScanResult result,
                        boolean isSessionFinished) {
                }
                
                @Override
                public void onSuccessBackSide(
                        SNChequeScanActivity activity,
                        Bitmap chequeImage,
                        Bitmap chequeNumberLineImage
                ) {
                // no - op
                }
                
                @Override
                public void onFailure(
                        SNChequeScanActivity activity,
                        SNChequeFrontScanResult result,
                        boolean isSessionFinished) {
                }
                
                @Override
                public void onCancel(
                        SNChequeScanActivity activity,
                        SNCancellationRationale cancellationRationale) {
                }
            };
        }
        
        return innerCallback;
    }
    
    @Override
    public void unregister() {
        // Clearing both fields makes the next getCallback return a fresh no-op instead of the old
        // listener wrapper.
        isListenerCallsAllowed = false;
        innerCallback = null;
    }
    
    @Override
    public <E extends SNChequeScanCallback> void register(E listener) {
        // Registering reopens the gate even if an earlier session had closed it.
        isListenerCallsAllowed = true;
        
        // The wrapper captures this listener. A later register builds a new wrapper, but any
        // earlier wrapper still held by a scanner reads the same manager-wide flag.
        final E clientCallback = listener;
        
        innerCallback = new SNChequeScanCallback() {
            @Override
            public void onSuccessFrontSide(
                    SNChequeScanActivity activity,
                    SNChequeFrontScanResult result,
                    boolean isSessionFinished) {
                
                // A session-finished success reaches the listener even when the flag is already
                // false, and it closes the flag. Example: with the flag true, a call with
                // isSessionFinished false is forwarded and the flag stays true. A call with true
                // is then forwarded and sets the flag to false. Another false call after that is
                // ignored.
                if (clientCallback != null && isSessionFinished) {
                    isListenerCallsAllowed = false;
                    SNLogger.getInstance().d(
                            TAG,
                            SNUtils.getCurrentMethodName(),
                            "Cheque scan succeeded front side, session finished"
                    );
                    
                    clientCallback.onSuccessFrontSide(activity, result, isSessionFinished);
                } else if (clientCallback != null && isListenerCallsAllowed) {
                    SNLogger.getInstance().d(
                            TAG,
                            SNUtils.getCurrentMethodName(),
                            "Cheque scan succeeded front side, session not finished"
                    );
                    
                    clientCallback.onSuccessFrontSide(activity, result, isSessionFinished);
                }
            }
            
            @Override
            public void onSuccessBackSide(
                    SNChequeScanActivity activity,
                    Bitmap chequeImage,
                    Bitmap chequeNumberLineImage) {
                
                // Back-side success is forwarded once, because the first call clears the flag.
                // After it, a second back-side success, a cancel or a non-final front event is not
                // forwarded.
                if (clientCallback != null && isListenerCallsAllowed) {
                    isListenerCallsAllowed = false;
                    SNLogger.getInstance().d(
                            TAG,
                            SNUtils.getCurrentMethodName(),
                            "Cheque scan succeeded back side"
                    );
                    
                    clientCallback.onSuccessBackSide(activity, chequeImage, chequeNumberLineImage);
                }
            }
            
            @Override
            public void onFailure(
                    SNChequeScanActivity activity,
                    SNChequeFrontScanResult result,
                    boolean isSessionFinished) {
                
                // Works like onSuccessFrontSide: a session-finished failure always reaches a
                // non-null listener, while a non-final one needs the flag still set.
                if (clientCallback != null && isSessionFinished) {
                    isListenerCallsAllowed = false;
                    SNLogger.getInstance().d(
                            TAG,
                            SNUtils.getCurrentMethodName(),
                            "Cheque scan failure, session finished"
                    );
                    
                    clientCallback.onFailure(activity, result, isSessionFinished);
                } else if (clientCallback != null && isListenerCallsAllowed) {
                    SNLogger.getInstance().d(
                            TAG,
                            SNUtils.getCurrentMethodName(),
                            "Cheque scan failure, options popup is displayed"
                    );
                    
                    clientCallback.onFailure(activity, result, isSessionFinished);
                }
            }
            
            @Override
            public void onCancel(
                    SNChequeScanActivity activity,
                    SNCancellationRationale cancellationRationale) {
                // A cancel needs the flag, so a cancel that arrives after a finished session or a
                // back-side success is not forwarded.
                if (clientCallback != null && isListenerCallsAllowed) {
                    isListenerCallsAllowed = false;
                    SNLogger.getInstance().d(
                            TAG,
                            SNUtils.getCurrentMethodName(),
                            "Cheque scan canceled: " + cancellationRationale.toString()
                    );
                    
                    clientCallback.onCancel(activity, cancellationRationale);
                }
            }
        };
    }
}
