/*
 * Contract for a scan frame overlay, where setters configure stroke width, color resource, line
 * length, corner radius, cap, join, frame type and a draw listener. Getters expose the frame
 * bounds an implementation computes for drawing.
 */
package nornemex.control.views.scanframe;

import android.graphics.Paint;
import androidx.annotation.ColorRes;

import nornemex.ocr.hybridocr.SNHybridOCRUICustomization;

public interface SNOCRScanFrameView {

    void invalidate();
    float getScanFrameTop();
    float getScanFrameLeft();
    float getScanFrameRight();
    float getScanFrameBottom();
    /**
     * Returns the top edge truncated to whole pixels.
     */
    int getScanFrameTopMargin();
    float getCornerRadius();
    @ColorRes int getScanFrameColorRes();
    int getHeight();

    void setStrokeWidth(float width);
    void setScanFrameColorRes(@ColorRes int cornerColorId);
    void setLineLength(float mLineLength);
    void setCornerRadius(float radius);
    void setFrameStrokeCap(Paint.Cap cap);
    void setFrameStrokeJoin(Paint.Join join);
    void setScanFrameType(SNHybridOCRUICustomization.ScanFrameType frameType);
    void setOnScanFrameDrawListener(SNOCROnScanFrameDrawListener onScanFrameDrawListener);
}
