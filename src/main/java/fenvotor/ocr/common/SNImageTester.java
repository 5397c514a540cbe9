package fenvotor.ocr.common;

/**
 * Contract for testing one frame into results, plus an initialisation hook.
 */
public interface SNImageTester
{
     SNImageTesterResults processImage(SNByteArray mFrame);
     void initManager();
}
