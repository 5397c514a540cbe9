package fenvotor.control.views.scanframe;

import android.graphics.Paint;
import androidx.annotation.ColorRes;

import fenvotor.control.models.uicustomization.SNChequeUICustomization;

/**
 * This interface will be used to customize the scan frame
 */
public interface SNOCRScanFrameDrawer {

    /**
     * This method will set the Color of the frame
     * @param scanFrameColorRes - The color ID
     */
    void setScanFrameColorRes(@ColorRes int scanFrameColorRes);

    /**
     * This method will set the Corner line length
     * This will be applied only if the frame shape set to CORNERS
     * @param lineLength - The line length
     */
    void setLineLength(float lineLength);

    /**
     * This method will set the frame corner radius
     * This will be applied only if the frame shape set to RECTANGLE
     * @param cornerRadius - The corner radius
     */
    void setCornerRadius(float cornerRadius);

    /**
     * This method will set the frame stroke width
     * @param strokeWidth - The stroke width
     */
    void setStrokeWidth(float strokeWidth);

    /**
     * This method will set the stroke cap shape.
     * @param frameStrokeCap - The stroke cap ROUND, BUTT, SQUARE
     */
    void setFrameStrokeCap(Paint.Cap frameStrokeCap);

    /**
     * This method will set the stroke join shape.
     * @param frameStrokeJoin - The stroke join MITER, BEVEL, ROUND
     */
    void setFrameStrokeJoin(Paint.Join frameStrokeJoin);

    /**
     * This method will set the frame type shape.
     * @param frameShapeType - The frame CORNERS, RECTANGLE
     */
    void setFrameShapeType(SNChequeUICustomization.SNFrameShapeType frameShapeType);

    /**
     * This method will invalidate the view (Call it to redraw the scan frame)
     */
    void invalidate();
}
