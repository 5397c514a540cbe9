package fenvotor.control.cheque;

/**
 * SNChequeScanObservable
 *
 * Info : To register or unregister callback
 *
 */
public interface SNChequeScanObservable {
    /**
     * The manager's register replaces any earlier listener rather than adding another.
     */
    public <E extends SNChequeScanCallback> void register(E listener);
    public void unregister();
}
