/*
 * Holds one process-wide manual-entry observer and forwards at most one event to it per
 * registration. register wraps the client callback in an inner callback that checks a shared flag,
 * so whichever of the four events arrives first is logged and passed on, and later ones are
 * dropped. register and unregister both reset the flag. getObserver is what the event source
 * calls: it returns the wrapper or, with nothing registered, a silent one. The expected order is
 * register, then events through getObserver, then unregister.
 */
package fenvotor.control.cheque.manualentry;

import fenvotor.control.cheque.SNChequeFrontScanResult;
import fenvotor.ocr.common.SNLogger;
import fenvotor.ocr.common.SNUtils;

public class SNChequeManualEntryObserversManager implements SNChequeManualEntryObservable {
    private static final String TAG = SNChequeManualEntryObserversManager.class.getName();
    /**
     * Created lazily by getInstance, and the private constructor prevents any other instance.
     */
    private static SNChequeManualEntryObserversManager instance;

    /**
     * Shared by all four wrapper methods: after onCancelClick is delivered, a following
     * onRetryClick is ignored until register or unregister clears the flag.
     */
    private boolean wasListenerCalledOnceDuringSession;

    /**
     * Holds the wrapper built by register, the no-op fallback from getObserver, or null after
     * unregister.
     */
    private SNChequeManualEntryCallback innerObserver;

    private SNChequeManualEntryObserversManager() {
    }

    public static SNChequeManualEntryObserversManager getInstance() {
        if (instance == null) {
            instance = new SNChequeManualEntryObserversManager();
        }
        return instance;
    }

    @Override
    public <E extends SNChequeManualEntryCallback> void register(final E clientObserver) {
        // Clears the flag so the new client can receive its first event even if an earlier session
        // already fired one.
        wasListenerCalledOnceDuringSession = false;
        innerObserver = new SNChequeManualEntryCallback() {
            @Override
            public void onApproveAndScanChequeBackClick(SNChequeFrontScanResult aChequeFrontScanResultFromManualEntry) {

                // A null client yields a wrapper that ignores every event and never sets the flag.
                if (clientObserver != null) {
                    if (wasListenerCalledOnceDuringSession == false) {
                        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");
                        wasListenerCalledOnceDuringSession = true;
                        clientObserver.onApproveAndScanChequeBackClick(aChequeFrontScanResultFromManualEntry);
                    }
                }
            }

            @Override
            public void onCancelClick() {
                if (clientObserver != null) {
                    if (wasListenerCalledOnceDuringSession == false) {
                        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");
                        wasListenerCalledOnceDuringSession = true;
                        clientObserver.onCancelClick();
                    }
                }
            }

            @Override
            public void onRetryClick() {
                if (clientObserver != null) {
                    if (wasListenerCalledOnceDuringSession == false) {
                        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");
                        wasListenerCalledOnceDuringSession = true;
                        clientObserver.onRetryClick();
                    }
                }
            }

            @Override
            public void onErrorInvalidLicense() {
                if (clientObserver != null) {
                    if (wasListenerCalledOnceDuringSession == false) {
                        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");
                        wasListenerCalledOnceDuringSession = true;
                        clientObserver.onErrorInvalidLicense();
                    }
                }
            }
        };
    }

    @Override
    public SNChequeManualEntryCallback getObserver() {
        // Stores the no-op instance, so repeated calls return the same object until register
        // replaces it, and callers never receive null.
        if (innerObserver == null) {
            innerObserver = new SNChequeManualEntryCallback() {
                @Override
                public void onApproveAndScanChequeBackClick(SNChequeFrontScanResult aChequeFrontScanResultFromManualEntry) {

                }

                @Override
                public void onCancelClick() {

                }

                @Override
                public void onRetryClick() {

                }

                @Override
                public void onErrorInvalidLicense() {

                }
            };
        }
        return innerObserver;
    }

    @Override
    public void unregister() {
        wasListenerCalledOnceDuringSession = false;
        innerObserver = null;
    }
}
