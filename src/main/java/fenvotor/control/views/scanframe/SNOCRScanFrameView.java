/*
 * Draws a translucent dark mask over the whole view with a clear window, then outlines that window
 * as a rounded rectangle or as four corner brackets. The window is centered, keeps a fixed
 * width-to-height ratio and fills a percentage of the view, recomputed on every draw from the size
 * stored in onSizeChanged. Setters only store values and each onDraw rebuilds both paints from
 * them, so callers set values and then call invalidate. After drawing, the window width in pixels
 * goes to an optional draw listener.
 */
package fenvotor.control.views.scanframe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import androidx.annotation.ColorRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import fenvotor.control.models.uicustomization.SNChequeUICustomization;
import fenvotor.ocr.common.SNUtils;

/**
 * This view represents the scan frame used in OCR session.
 * The borders of the scanning view can be customized using the public interface
 */
public class SNOCRScanFrameView extends View implements SNOCRScanFrameDrawer {

    private static final float DEFAULT_VIEW_SCREEN_PERCENTAGE = 88f;
    private static final String TAG = SNOCRScanFrameView.class.getName();
    private static final float NO_PADDING = 0f;
    private static final int NO_RADIUS = 0;

    /**
     * Default width divided by height of the frame; calculateDrawingAttrs multiplies the height by
     * it to get the width.
     */
    private static final float DEFAULT_RATIO = 2.1265821F;
    private float cornerRadius;
    private float density;
    private float scanFrameRatio;
    private float scanFramePercentageOfScreen;
    private float scanFrameLeft;
    private float scanFrameTop;
    private float scanFrameRight;
    private float scanFrameBottom;

    /**
     * Zero means no color was set, so the frame paint keeps its default color.
     */
    @ColorRes
    private int scanFrameColorRes;
    private float strokeWidth;
    private float lineLength;
    private int viewWidth, viewHeight;
    private Context mContext;
    private boolean isInitialized;
    private Paint maskPaint;
    private Paint scanFramePaint;
    private Paint.Cap scanFrameStrokeCap;
    private Paint.Join scanFrameStrokeJoin;
    private SNChequeUICustomization.SNFrameShapeType frameShapeType;
    private SNOCROnScanFrameDrawListener onScanFrameDrawListener;

    public SNOCRScanFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        if (!isInitialized) {
            init();
        }
    }

    public SNOCRScanFrameView(Context context) {
        super(context);
        mContext = context;
        if (!isInitialized) {
            init();
        }
    }

    /**
     * Initialize the scanning view and given parameters
     */
    void init() {
        // Drawing goes through a software layer, where the CLEAR transfer mode used in
        // drawMaskRect erases the mask pixels it covers.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        density = mContext.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.TRANSPARENT);
        isInitialized = true;
        scanFrameRatio = DEFAULT_RATIO;
        scanFramePercentageOfScreen = DEFAULT_VIEW_SCREEN_PERCENTAGE;
    }

    /**
     * Set the paint of the surrounding view
     */
    private void setMaskPaint() {
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // (int)(256 * 0.83) is 212, so the mask is black at about 83 percent opacity.
        maskPaint.setColor(Color.argb((int) (256 * 0.83), 0, 0, 0));
        maskPaint.setStyle(Paint.Style.FILL);
        if (scanFrameStrokeCap != null) {
            maskPaint.setStrokeCap(scanFrameStrokeCap);
        }
        if (scanFrameStrokeJoin != null) {
            maskPaint.setStrokeJoin(scanFrameStrokeJoin);
        }
    }

    /**
     * Draw the mask around the scanning view, leaving the frame area clear
     *
     * @param canvas - canvas
     */
    private void drawMaskRect(Canvas canvas) {
        PorterDuffXfermode maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        // init rect
        RectF maskRect = new RectF();
        // Grown by half the stroke width on each side, matching the rectangle the frame stroke is
        // centered on, so the window edge sits under the middle of that stroke; a 4 px stroke
        // grows it by 2 px per side.
        float strokeWidthOffsetCorrection = strokeWidth / 2;
        maskRect.set(scanFrameLeft - strokeWidthOffsetCorrection,
                scanFrameTop - strokeWidthOffsetCorrection,
                scanFrameRight + strokeWidthOffsetCorrection,
                scanFrameBottom + strokeWidthOffsetCorrection);

        // full draw
        canvas.drawPaint(maskPaint);
        // The first pass fills the whole canvas with the mask color and the second, in CLEAR mode,
        // erases the rounded window; the mode is reset afterwards so later drawing with this paint
        // is not erasing.
        maskPaint.setXfermode(maskXfermode);
        canvas.drawRoundRect(maskRect, cornerRadius, cornerRadius, maskPaint);
        maskPaint.setXfermode(null);
    }

    /**
     * Set scanning view styling paint
     */
    @SuppressLint("ResourceAsColor")
    private void setScanFramePaint() {
        scanFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scanFramePaint.setStrokeWidth(strokeWidth);
        scanFramePaint.setStyle(Paint.Style.STROKE);

        if (scanFrameStrokeJoin != null) {
            scanFramePaint.setStrokeJoin(scanFrameStrokeJoin);
        }

        if (scanFrameStrokeCap != null) {
            scanFramePaint.setStrokeCap(scanFrameStrokeCap);
        }

        // A zero value skips coloring; otherwise the value is looked up as a color resource, and
        // if that lookup throws, the value itself is used as an ARGB color.
        if (scanFrameColorRes != NO_RADIUS) {
            try {
                scanFramePaint.setColor(getResources().getColor(scanFrameColorRes));
            } catch(Exception e) {
                scanFramePaint.setColor(scanFrameColorRes);
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both paints are rebuilt on every draw so the latest setter values apply;
        // calculateDrawingAttrs must run before either draw step because both read the bounds and
        // corner radius it sets.
        setScanFramePaint();
        setMaskPaint();
        calculateDrawingAttrs();
        drawMaskRect(canvas);
        drawFrameRect(canvas);
        if (onScanFrameDrawListener != null) {
            // Reports the window width in pixels, which equals the newWidth computed in
            // calculateDrawingAttrs.
            onScanFrameDrawListener.onDraw(Math.abs(scanFrameRight - scanFrameLeft));
        }
    }

    /**
     * Draw scanning frame around the cheque
     *
     * @param canvas canvas
     */
    private void drawFrameRect(Canvas canvas) {
        // Half the stroke width pushes the outline outward so the stroke's inner edge lies on the
        // computed frame bounds.
        float strokeWidthOffsetCorrection = scanFramePaint.getStrokeWidth() / 2;
        // With no shape type set only the mask is drawn, with no outline.
        if (frameShapeType != null) {
            switch (frameShapeType) {
                case CORNERS:
                    drawCornersOnlyFrame(canvas);
                    break;
                case RECTANGLE:
                    canvas.drawRoundRect(new RectF(scanFrameLeft - strokeWidthOffsetCorrection,
                            scanFrameTop - strokeWidthOffsetCorrection,
                            scanFrameRight + strokeWidthOffsetCorrection,
                            scanFrameBottom + strokeWidthOffsetCorrection),
                            cornerRadius,
                            cornerRadius,
                            scanFramePaint);
                    break;
            }
        }
    }

    /**
     * draw only the corners on this cheque frame
     * @param canvas - canvas
     */
    private void drawCornersOnlyFrame(Canvas canvas) {
        // Uses the same outward shift as drawFrameRect, so the brackets' inner edges also lie on
        // the frame bounds.
        float strokeWidthOffsetCorrection = scanFramePaint.getStrokeWidth() / 2;
        canvas.drawPath(createCornersPath(scanFrameLeft - strokeWidthOffsetCorrection,
                scanFrameTop - strokeWidthOffsetCorrection,
                scanFrameRight + strokeWidthOffsetCorrection,
                scanFrameBottom + strokeWidthOffsetCorrection,
                lineLength),
                scanFramePaint);
    }

    /**
     * This method will create the cheque corners path
     * @param left - left point
     * @param top - top point
     * @param right - right point
     * @param bottom - bottom point
     * @param lineLength - corner line length
     * @return a {@link Path} object
     */
    private Path createCornersPath(float left, float top, float right, float bottom, float lineLength) {
        // Each corner is a separate subpath: moveTo starts an L of two segments lineLength long
        // meeting at the corner; for lineLength 20 the top-left L runs from (left, top + 20) to
        // (left, top) to (left + 20, top).
        Path path = new Path();

        // top left
        path.moveTo(left, top + lineLength);
        path.lineTo(left, top);
        path.lineTo(left + lineLength, top);

        // top right
        path.moveTo(right - lineLength, top);
        path.lineTo(right, top);
        path.lineTo(right, top + lineLength);

        // bottom left
        path.moveTo(left, bottom - lineLength);
        path.lineTo(left, bottom);
        path.lineTo(left + lineLength, bottom);

        // bottom right
        path.moveTo(right - lineLength, bottom);
        path.lineTo(right, bottom);
        path.lineTo(right, bottom - lineLength);
        return path;
    }

    /**
     * Calculate scanning view boundaries according to padding and percentage of the screen
     */
    private void calculateDrawingAttrs() {
        // calculate
        float height = viewHeight * scanFramePercentageOfScreen / 100 - NO_PADDING;
        float width = viewWidth * scanFramePercentageOfScreen / 100;

        // keep the frame ratio within the available width
        float newWidth = scanFrameRatio * height;
        // If the height-based width exceeds the allowed width, the width is capped and the height
        // recomputed to keep the ratio; a zero ratio skips this. For a 1000 x 600 px view at 88
        // percent, height is 528 and width 880; 528 times the default ratio is about 1122.8, so
        // the width becomes 880 and the height about 413.8.
        if (newWidth > width && scanFrameRatio != 0) {
            height = ((width) / scanFrameRatio);
            newWidth = (width);
        }

        // define cheque frame boundaries (left, top,right, bottom)
        this.scanFrameLeft = (viewWidth / 2) - (newWidth / 2);
        this.scanFrameTop = (viewHeight / 2) - (height / 2);
        // Right and bottom are left and top plus the fitted size; in the example left is 500 - 440
        // = 60 and top about 93.1, so right is 940 and bottom about 506.9.
        this.scanFrameRight = this.scanFrameLeft + newWidth;
        this.scanFrameBottom = this.scanFrameTop + height;

        // change the corner radius value in case it's a 'corners' shape
        if(this.frameShapeType == SNChequeUICustomization.SNFrameShapeType.CORNERS) {
            // Replaces any earlier corner radius with the dp conversion of zero, so the mask
            // window's corners follow that instead of a radius given for RECTANGLE.
            setCornerRadius(NO_PADDING);
        }

        Log.d(TAG, "target drawer: " + toString());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // The stored size is the only source for the frame bounds; before the first size change
        // both are zero.
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        // Input is in dp; multiplying by density stores pixels, so 2 dp at density 3 becomes 6 px,
        // applied on the next draw.
        this.strokeWidth = strokeWidth * density;
    }

    @Override
    public void setScanFrameColorRes(@ColorRes int scanFrameColorRes) {
        this.scanFrameColorRes = scanFrameColorRes;
    }

    @Override
    public void setLineLength(float lineLength) {
        this.lineLength = lineLength * density;
    }

    @Override
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = SNUtils.convertDpToPixel(getContext(), cornerRadius);
    }

    @Override
    public void setFrameStrokeCap(Paint.Cap frameStrokeCap) {
        this.scanFrameStrokeCap = frameStrokeCap;
    }

    @Override
    public void setFrameStrokeJoin(Paint.Join frameStrokeJoin) {
        this.scanFrameStrokeJoin = frameStrokeJoin;
    }

    @Override
    public void setFrameShapeType(SNChequeUICustomization.SNFrameShapeType frameShapeType) {
        this.frameShapeType = frameShapeType;
    }
}
