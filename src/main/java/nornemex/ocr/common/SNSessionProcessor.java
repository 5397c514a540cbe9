/*
 * Contract for a frame processor: set up and free its parts, process frames into result maps, and
 * report the required number of frames.
 */
package nornemex.ocr.common;

import java.util.HashMap;

public interface SNSessionProcessor {
    void deallocInfrastructureComponents();
    boolean isLibraryInitialized();
    void initInfrastructureComponents()throws Exception;
    HashMap<String,Object> processFrame(SNByteArray scanOut);
    void processFrameForDebug(SNByteArray inputToProcessor,String originString);
    int getRequiredSuccessfulFrames();
}
