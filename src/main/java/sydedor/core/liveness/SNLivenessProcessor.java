/*
 * The manager calls connect at construction, processFrame once per accepted frame on its executor,
 * and terminate from free.
 */
package sydedor.core.liveness;

import sydedor.core.common.SNByteArray;

public interface SNLivenessProcessor {

    void connect();

    void processFrame(SNByteArray frame, long timestamp, int frameIndex);

    void setEventsListener(SNLivenessEventsListener listener);

    void terminate();

}
