/*
 * Declares how a client observer is registered, read back and cleared.
 */
package fenvotor.control.cheque.manualentry;

public interface SNChequeManualEntryObservable {

    <E extends SNChequeManualEntryCallback> void register(E clientObserver);

    SNChequeManualEntryCallback getObserver();

    void unregister();
}
