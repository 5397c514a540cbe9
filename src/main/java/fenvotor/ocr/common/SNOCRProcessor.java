/*
 * Contract for a frame processor: set up components, turn frames into result maps, report required
 * successful frames and a name, then release.
 */
package fenvotor.ocr.common;

import java.util.HashMap;

public interface SNOCRProcessor
{
    void initInfrastructureComponents() throws Exception;

    HashMap<String, Object> processFrame(SNByteArray frame);

    void processFrameForDebug(SNByteArray frameForDebug, String methodName);

    int getRequiredSuccessfulFrames();

    String getOCRManagerName();

    void deallocInfrastructureComponents();
}
