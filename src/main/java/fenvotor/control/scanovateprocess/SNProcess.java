package fenvotor.control.scanovateprocess;

/**
 * This interface exists in order to let us implement methods that are common to all processes.
 */

public interface SNProcess {
    /**
     * Each process type supplies its own way to stop and release what it holds.
     */
    void terminate();
}
