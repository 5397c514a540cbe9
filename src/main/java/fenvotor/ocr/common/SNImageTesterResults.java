/*
 * Pairs a bitmap with a string-keyed result map. Both are stored as passed, without copying, and
 * are exposed only through getters, so either one may be null. toString prints both on separate
 * lines for debugging.
 */
package fenvotor.ocr.common;

import android.graphics.Bitmap;

import java.util.Map;

public class SNImageTesterResults
{
    private Bitmap inputImage = null;
    private Map<String, Object> results = null;

    public SNImageTesterResults(Bitmap inputImage, Map<String, Object> results)
    {
        this.inputImage = inputImage;
        this.results = results;
    }

    @Override
    public String toString()
    {
        return "SNSNImageTesterResults{" +
                "\ninputImage= " + inputImage +
                "\n, results=' " + results + "'}" + "\n\n";
    }

    public Bitmap getInputImage()
    {
        return inputImage;
    }

    public Map<String, Object> getResults()
    {
        return results;
    }
}
