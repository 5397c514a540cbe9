package nornemex.control.views.scanframe;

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

import nornemex.ocr.hybridocr.SNHybridOCRUICustomization;

/**
 * Darkens the whole view except a centered rounded hole and frames that hole. Geometry and paints
 * are rebuilt on every draw. Setters do not invalidate, so call invalidate to apply them.
 */
public class SNOCRScanFrameViewDefaultImpl extends View implements SNOCRScanFrameView {
    private static final String TAG = SNOCRScanFrameViewDefaultImpl.class.getName();

    private static final float NO_PADDING = 0;                              // pixels (0 dp)

    private static final int NO_RADIUS = 0;

    /**
     * Frame height defaults to 79% of view height, reduced if the width would exceed 79% of view
     * width.
     */
    private static final float DEFAULT_VIEW_SCREEN_PERCENTAGE = 79;
    /**
     * Width divided by height of the frame.
     */
    private static final float DEFAULT_RATIO = 1.63f;

    private Paint maskPaint;
    private Paint scanFramePaint;
    private boolean isInitialized;
    private Context mContext;
    private float density;

    //Following values are output by calculateDrawingAttrs() and used by onDraw() method.
    private float scanFrameTop;
    private float scanFrameLeft;
    private float scanFrameRight;
    private float scanFrameBottom;

    private SNOCROnScanFrameDrawListener onScanFrameDrawListener;

    //following values are input/fixed properties of target drawer.
    private SNHybridOCRUICustomization.ScanFrameType scanFrameType;
    private float scanFrameRatio;
    private float scanFramePercentageOfScreen;
    private float strokeWidth;
    private @ColorRes int scanFrameColorRes;
    private float lineLength;
    private float cornerRadius;
    private Paint.Cap scanFrameStrokeCap;
    private Paint.Join scanFrameStrokeJoin;
    private boolean isGlareActive;

    private int viewWidth;
    private int viewHeight;


    /**
     * constructor is called when view is inflated using xml layout.
     * @param context context in which view is used
     * @param attrs xml properties of view tag
     */
    public SNOCRScanFrameViewDefaultImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        if (!isInitialized) {
            init();
        }
    }

    /**
     * Constructor is called when view is created programmatically.
     * @param context context in which view is used
     */
    public SNOCRScanFrameViewDefaultImpl(Context context) {
        super(context);
        mContext = context;
        if (!isInitialized) {
            init();
        }
    }

    /**
     * initialize properties of ViewFinder.
     * mContext must be set before this is called in order to find density and use density specific values.
     */
    void init() {
        // The mask hole is cut with a CLEAR xfermode. Drawing into this view's own software layer
        // makes it clear only this view's pixels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        density = mContext.getResources().getDisplayMetrics().density; //need to be used to set width of stroke in pixel from dp value
        setBackgroundColor(Color.TRANSPARENT);
        isInitialized = true;

        //initially set properties to default.
        scanFrameRatio = DEFAULT_RATIO;
        scanFramePercentageOfScreen = DEFAULT_VIEW_SCREEN_PERCENTAGE;
    }

    private void setMaskPaint() {
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Black at alpha 212 of 255, about 83% opaque.
        maskPaint.setColor(Color.argb(212, 0, 0, 0));
        maskPaint.setStyle(Paint.Style.FILL);
        if (scanFrameStrokeCap != null) {
            maskPaint.setStrokeCap(scanFrameStrokeCap);
        }
        if (scanFrameStrokeJoin != null) {
            maskPaint.setStrokeJoin(scanFrameStrokeJoin);
        }
    }
    /**
     * Using output values of calculateDrawingAttrs(), cover whole screen with mask except
     * frame area at center of screen.
     * @param canvas canvas on which mask is to be drawn
     */
    private void drawMaskRect(Canvas canvas) {
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        RectF rectangle = new RectF();
        // The hole and the frame path share this half-stroke offset. The frame stroke is therefore
        // centered on the hole edge, and its inner edge lies on the frame bounds.
        float strokeWidth = this.strokeWidth / 2;
        rectangle.set(scanFrameLeft - strokeWidth, scanFrameTop - strokeWidth, scanFrameRight + strokeWidth, scanFrameBottom + strokeWidth);
        canvas.drawPaint(maskPaint); //fill complete canvas with maskPaint
        maskPaint.setXfermode(xfermode); //using xfermode clear the rectangle area drawn in following line.
        canvas.drawRoundRect(rectangle, cornerRadius, cornerRadius, maskPaint); //make rectangle.
        maskPaint.setXfermode(null); //disable xfermode to disable clearing of canvas.
    }

    @SuppressLint("ResourceAsColor")
    private void setScanFramePaint() {
        scanFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scanFramePaint.setStrokeWidth(this.strokeWidth);
        scanFramePaint.setStyle(Paint.Style.STROKE);
        if (scanFrameStrokeJoin != null) {
            scanFramePaint.setStrokeJoin(scanFrameStrokeJoin);
        }
        if (scanFrameStrokeCap != null) {
            scanFramePaint.setStrokeCap(scanFrameStrokeCap);
        }
        // 0 means unset, and the paint keeps its default black.
        if (scanFrameColorRes != 0) {
            try {
                scanFramePaint.setColor(getResources().getColor(scanFrameColorRes));
            } catch (Exception e) {
                scanFramePaint.setColor(scanFrameColorRes);
                e.printStackTrace();
            }
        }
    }
    /**
     * set all required attributes then using these attributes draw target view.
     * @param canvas canvas on which frame is to be drawn
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paints and geometry must be ready before drawing. The mask goes first so the frame sits
        // on top of it. The listener then gets the freshly computed width.
        setScanFramePaint();
        setMaskPaint();
        calculateDrawingAttrs(); //calculate respective values for target frame view
        drawMaskRect(canvas); //draw mask
        drawFrameRect(canvas); //draw target frame
        if (onScanFrameDrawListener != null) {
            onScanFrameDrawListener.onDraw(Math.abs(scanFrameRight - scanFrameLeft));
        }
    }

    private void drawFrameRect(Canvas canvas) {
        float strokeWidth = scanFramePaint.getStrokeWidth() / 2;
        // With no type set, only the mask is drawn.
        if (scanFrameType != null) {
            switch (scanFrameType) {
                case RECTANGLE:
                    RectF rectangle = new RectF();
                    rectangle.set(scanFrameLeft - strokeWidth, scanFrameTop - strokeWidth, scanFrameRight + strokeWidth, scanFrameBottom + strokeWidth);
                    canvas.drawRoundRect(rectangle, cornerRadius, cornerRadius, scanFramePaint);
                    break;
                case CORNERS:
                    drawCornersOnlyFrame(canvas);
                    break;
            }
        }
    }
    private void drawCornersOnlyFrame(Canvas canvas) {
        float strokeWidth = scanFramePaint.getStrokeWidth() / 2;
        canvas.drawPath(createCornersPath(scanFrameLeft - strokeWidth, scanFrameTop - strokeWidth, scanFrameRight + strokeWidth, scanFrameBottom + strokeWidth, lineLength), scanFramePaint);
    }
    /*
    Draw corners of corners only frame type using moveTo and lineTo methods of path class.
    Each corner is made of two small lines, one vertical and one horizontal, meeting at the corner point.
    */
    private Path createCornersPath(float left, float top, float right, float bottom, float lineLength) {
        // Each corner is an open subpath with arms lineLength long. Arms longer than half a side
        // overlap the neighboring corner.
        Path path = new Path();

        //top left corner
        path.moveTo(left, top + lineLength);
        path.lineTo(left, top);
        path.lineTo(left + lineLength, top);

        //top right corner
        path.moveTo(right - lineLength, top);
        path.lineTo(right, top);
        path.lineTo(right, top + lineLength);

        //bottom left corner
        path.moveTo(left, bottom - lineLength);
        path.lineTo(left, bottom);
        path.lineTo(left + lineLength, bottom);

        //bottom right corner
        path.moveTo(right - lineLength, bottom);
        path.lineTo(right, bottom);
        path.lineTo(right, bottom - lineLength);

        return path;
    }
    /**
     * Calculate and prepare all properties for frame to be drawn on canvas.
     */
    private void calculateDrawingAttrs() {
        // Example: a 1080x1920 view gives maxHeight 1516.8 and maxWidth 853.2. 1516.8 * 1.63
        // exceeds 853.2, so the frame is 853.2 wide and about 523.4 high, with left 113.4 and top
        // about 698.3.
        float maxHeight = (((viewHeight * scanFramePercentageOfScreen)) / 100) - NO_PADDING;
        float maxWidth = (((viewWidth * scanFramePercentageOfScreen)) / 100);
        float targetWidth = maxHeight * scanFrameRatio;
        float targetHeight = maxHeight;

        // The ratio check prevents division by zero; a ratio of 0 gives a zero-width frame.
        if (targetWidth > maxWidth && scanFrameRatio != 0) {
            targetWidth = maxWidth;
            targetHeight = maxWidth / scanFrameRatio;
        }

        scanFrameLeft = viewWidth / 2.0f - (targetWidth / 2);
        scanFrameTop = viewHeight / 2.0f - (targetHeight / 2);
        scanFrameRight = scanFrameLeft + targetWidth;
        scanFrameBottom = scanFrameTop + targetHeight;

        // CORNERS always draws square corners, overwriting any radius passed to setCornerRadius.
        if (scanFrameType == SNHybridOCRUICustomization.ScanFrameType.CORNERS) {
            setCornerRadius(NO_PADDING);
        }

        int height = getHeight();
        // The radius is capped at half the view height, not the frame height.
        if (cornerRadius * 2 > height) {
            cornerRadius = (float) height / 2;
        }
        Log.d(TAG, "target drawer: " + this.toString());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public void setStrokeWidth(float width) {
        // Takes dp and stores pixels; 2 dp at density 3 becomes 6 px.
        this.strokeWidth = width * density;
    }

    @Override
    public void setScanFrameColorRes(@ColorRes int cornerColorRes) {
        this.scanFrameColorRes = cornerColorRes;
    }

    @Override
    public void setLineLength(float lineLength) {
        // Takes dp and stores pixels, like the stroke width.
        this.lineLength = lineLength * density;
    }

    @Override
    public void setCornerRadius(float radius) {
        // Used as pixels, with no density scaling.
        this.cornerRadius = radius;
    }

    @Override
    public void setFrameStrokeCap(Paint.Cap cap) {
        this.scanFrameStrokeCap = cap;
    }

    @Override
    public void setFrameStrokeJoin(Paint.Join join) {
        this.scanFrameStrokeJoin = join;
    }

    @Override
    public void setScanFrameType(SNHybridOCRUICustomization.ScanFrameType frameType) {
        this.scanFrameType = frameType;
    }

    @Override
    public void setOnScanFrameDrawListener(SNOCROnScanFrameDrawListener onScanFrameDrawListener) {
        this.onScanFrameDrawListener = onScanFrameDrawListener;
    }

    @Override
    public int getScanFrameTopMargin() {
        // The cast truncates toward zero.
        return (int) this.scanFrameTop;
    }

    @Override
    public float getScanFrameLeft() {
        return scanFrameLeft;
    }

    @Override
    public float getScanFrameRight() {
        return scanFrameRight;
    }

    @Override
    public float getScanFrameBottom() {
        return scanFrameBottom;
    }

    /**
     * Edge values come from the most recent onDraw and are 0 before the first draw.
     */
    @Override
    public float getScanFrameTop() {
        return scanFrameTop;
    }

    @Override
    public float getCornerRadius() {
        return cornerRadius;
    }

    @Override
    public @ColorRes int getScanFrameColorRes() {
        return scanFrameColorRes;
    }
}
