/*
 * Contract for the frame work behind a session: set up and tear down its components, turn a frame
 * into a result map, process a frame for debugging under a folder name, and report a required
 * success count and an OCR manager name.
 */
package sydedor.core.common;

import java.util.HashMap;

public interface SNSessionProcessor {

    void initInfrastructureComponents() throws Exception;
    void deallocInfrastructureComponents();


    HashMap<String, Object> processFrame(SNByteArray frame);

    void processFrameForDebug(SNByteArray frame, String folderName);

    int getRequiredSuccessfulFrames();

    String getOCRManagerName();
}
