/*
 * Draws a back-button glyph as stroked lines on the canvas that the base shape view captures in
 * onDraw. The glyph is a chevron, a chevron with a horizontal shaft, or an X, facing left or
 * right. Callers set a shape, side and color through the drawer interface. Each onDraw then runs
 * the base draw, rebuilds the stroke paint, and draws paths sized from the width and height
 * recorded in onSizeChanged.
 */
package nornemex.control.views.snbackbutton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import android.util.AttributeSet;

import nornemex.control.views.snshape.SNAbstractShape;
import nornemex.ocr.common.SNUtils;
import nornemex.ocr.hybridocr.SNHybridOCRUICustomization;

public class SNBackButton extends SNAbstractShape implements SNBackButtonDrawer {

    /**
     * The constructors convert this value to pixels for the X padding, while the arrow paths use
     * the raw 1.35 directly as a pixel inset.
     */
    private final float PADDING_DP = 1.35f;

    /**
     * While shape is null, onDraw draws nothing. The arrow shapes switch on side, so side must be
     * set before either arrow is drawn.
     */
    private SNHybridOCRUICustomization.BackButtonShape shape;
    private SNHybridOCRUICustomization.Side side;

    private final float padding;

    public SNBackButton(Context context) {
        super(context);
        // This runs after the base constructor, so it replaces the base 3 dp stroke width with 2
        // dp.
        strokeWidth = SNUtils.convertDpToPixel(context, 2);
        padding = SNUtils.convertDpToPixel(context, PADDING_DP);
    }

    public SNBackButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = SNUtils.convertDpToPixel(context, 2);
        padding = SNUtils.convertDpToPixel(context, PADDING_DP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base onDraw stores the canvas that every drawing helper uses, so it must run first.
        super.onDraw(canvas);
        // The paint is reconfigured on every draw, so a color or stroke change takes effect on the
        // next invalidate.
        setBackArrowPaint();
        drawBackArrow();
    }

    private void drawBackArrow() {
        if (shape != null)
            switch (shape) {
                case ARROW_HEAD_AND_TAIL:
                    drawHeadAndTailArrow();
                    break;
                case ARROW_HEAD:
                    Path path = generateArrowHeadPath(side);
                    canvas.drawPath(path, mainPaint);
                    break;
                case X:
                    drawXShape();
                    break;
            }
    }

    private void drawXShape() {
        // The X fits a square the height of the view, centred horizontally. For a 100x40 view the
        // first stroke runs from (30+padding, padding) to (70-padding, 40-padding).
        int _measuredWidth = getMeasuredWidth() / 2;
        int _measuredHeight = getMeasuredHeight() / 2;
        canvas.drawLine(padding + _measuredWidth - _measuredHeight, padding, _measuredWidth + _measuredHeight - padding, height - padding, mainPaint);
        canvas.drawLine(_measuredWidth + _measuredHeight - padding, padding, padding + _measuredWidth - _measuredHeight, height - padding, mainPaint);
    }

    private void drawHeadAndTailArrow() {
        // The shaft is appended to the chevron path at mid-height, spanning the width minus the
        // inset. It starts on the pointing side, so one drawPath renders both parts.
        Path path = generateArrowHeadPath(side);
        switch (side) {
            case LEFT:
                path.moveTo(PADDING_DP, height * 0.5f);
                path.lineTo(width - PADDING_DP, height * 0.5f);
                canvas.drawPath(path, mainPaint);
                break;
            case RIGHT:
                path.moveTo(width - PADDING_DP, height * 0.5f);
                path.lineTo(PADDING_DP, height * 0.5f);
                canvas.drawPath(path, mainPaint);
                break;
        }

    }

    private Path generateArrowHeadPath(SNHybridOCRUICustomization.Side side) {
        Path path = new Path();
        switch (side) {
            case LEFT:
                // The chevron tip sits on the facing edge at mid-height, and its two ends sit near
                // the horizontal centre. For width 40 on LEFT, the ends are at x = 20 - 2.7 = 17.3
                // and the tip at x = 1.35.
                float tabY = 0.5f * (float) width;
                path.moveTo(tabY - 2 * PADDING_DP, PADDING_DP);
                path.lineTo(PADDING_DP, height * 0.5f);
                path.lineTo(tabY - 2 * PADDING_DP, (float) height - PADDING_DP);
                break;
            case RIGHT:
                float tabYRight = 0.5f * (float) width;
                path.moveTo(tabYRight + 2 * PADDING_DP, PADDING_DP);
                path.lineTo((float) width - PADDING_DP, height * 0.5f);
                path.lineTo(tabYRight + 2 * PADDING_DP, (float) height - PADDING_DP);
                break;
        }
        return path;
    }

    @Override
    public void setColor(@ColorRes int color) {
        // The value is also stored in colorResource, which setBackArrowPaint re-resolves on each
        // draw.
        setMainPaintColor(color);
    }

    @Override
    public void setShape(SNHybridOCRUICustomization.BackButtonShape shape) {
        this.shape = shape;
    }

    @Override
    public void setSide(SNHybridOCRUICustomization.Side side) {
        this.side = side;
    }

    @SuppressLint("ResourceAsColor")
    private void setBackArrowPaint() {
        if (mainPaint == null) {
            mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        mainPaint.setStyle(Paint.Style.STROKE);
        mainPaint.setStrokeCap(Paint.Cap.ROUND);
        mainPaint.setStrokeJoin(Paint.Join.ROUND);
        mainPaint.setStrokeWidth(strokeWidth);
        // A zero value means no color was set, so the paint keeps its current color. Otherwise the
        // value is first looked up as a color resource, and if that throws it is used as a literal
        // ARGB color.
        if (colorResource != 0) {
            try {
                mainPaint.setColor(getResources().getColor(colorResource));
            } catch (Exception e) {
                mainPaint.setColor(colorResource);
                e.printStackTrace();
            }
        }
    }
}
