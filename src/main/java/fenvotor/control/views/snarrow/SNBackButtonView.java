/*
 * Draws a back control as a stroked shape: an X, a chevron pointing left or right, or that chevron
 * with a horizontal shaft. The setters only store shape, side and color; every onDraw rebuilds a
 * round-capped stroke paint from the stored color and dispatches on the shape, drawing on the
 * canvas saved there. Positions come from the inherited width and height fields, inset by a small
 * padding.
 */
package fenvotor.control.views.snarrow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import androidx.annotation.Nullable;
import android.util.AttributeSet;

import fenvotor.control.models.uicustomization.SNChequeBackButtonViewUICustomization;
import fenvotor.control.views.snshape.SNAbstractShape;
import fenvotor.ocr.common.SNUtils;

/**
* This class represents the back button view used in the app
*/
public class SNBackButtonView extends SNAbstractShape implements SNArrowDrawer {

   /**
    * Both constants are dp values converted to pixels in each constructor.
    */
   private static final float BACK_VIEW_STROKE_WIDTH = 2.0f;
   private static final float PADDING_DP = 1.35f;

   private SNChequeBackButtonViewUICustomization.SNShape arrowShape;
   private SNChequeBackButtonViewUICustomization.SNSide backArrowSide;
   private final float padding;


   public SNBackButtonView(Context context) {
       super(context);
       strokeWidth = SNUtils.convertDpToPixel(context, BACK_VIEW_STROKE_WIDTH);
       padding = SNUtils.convertDpToPixel(context, PADDING_DP);
   }

   public SNBackButtonView(Context context, @Nullable AttributeSet attrs) {
       super(context, attrs);
       strokeWidth = SNUtils.convertDpToPixel(context, BACK_VIEW_STROKE_WIDTH);
       padding = SNUtils.convertDpToPixel(context, PADDING_DP);
   }

   @Override
   protected void onDraw(Canvas canvas) {
       // Saved first because the helper methods draw on this.canvas rather than on a parameter.
       this.canvas = canvas;
       super.onDraw(canvas);
       setBackArrowPaint();
       drawBackArrow();
   }

   private void drawBackArrow() {
     // No shape set means nothing is drawn; for the two arrow shapes the side must be set too,
     // since switching on a null enum throws a NullPointerException.
     if(arrowShape != null) {
         switch (arrowShape) {
             case X:
                 drawXShape();
                 break;
             case ARROW_HEAD:
                 Path path = generateArrowHeadPath(backArrowSide);
                 canvas.drawPath(path, mainPaint);
                 break;
             case ARROW_HEAD_AND_TAIL:
                 drawHeadAndTailArrow();
                 break;
         }
     }

   }

    /**
    * This method draws the X shape
    */
    private void drawXShape() {
        // The lines span a square of side twice centerY, centered horizontally and inset by
        // padding; for a 48 x 48 view with padding 3 the first line runs from (3, 3) to (45, 45)
        // when height is 48.
        int centerX = getMeasuredWidth() / 2;
        int centerY = getMeasuredHeight() / 2;
        // Draw first line
        canvas.drawLine(centerX + padding - centerY,
                padding,
                centerX + centerY - padding,
                height - padding,
                mainPaint);
        // Draw Second line
        canvas.drawLine(centerX + centerY - padding,
                padding,
                centerX + padding - centerY,
                height - padding,
                mainPaint);
    }

    /**
    * This method draw a head and tail arrow
    */
    private void drawHeadAndTailArrow() {
        // The shaft is added to the head path as a new subpath starting at the apex, so head and
        // shaft are drawn in a single drawPath call.
        Path path = generateArrowHeadPath(backArrowSide);
        switch (backArrowSide) {
            case RIGHT:
                path.moveTo(width - padding, height * 0.5f);
                path.lineTo(padding, height * 0.5f);
                canvas.drawPath(path, mainPaint);
                break;
            case LEFT:
                path.moveTo(padding, height * 0.5f);
                path.lineTo(width - padding, height * 0.5f);
                canvas.drawPath(path, mainPaint);
                break;
        }
    }

    /**
    * This method generate the arrow head path
    */
    private Path generateArrowHeadPath(SNChequeBackButtonViewUICustomization.SNSide backArrowSide) {
        // The apex sits padding inside the pointing edge at mid-height, and the arms start two
        // paddings past the horizontal center on that side; with width and height 48 and padding
        // 3, RIGHT gives arms at (30, 3) and (30, 45) with apex (45, 24), and LEFT mirrors it with
        // x 18 and 3.
        Path path = new Path();
        switch (backArrowSide) {
            case RIGHT:
                path.moveTo(width * 0.5f + padding * 2, padding);
                path.lineTo(width - padding, height * 0.5f);
                path.lineTo(width * 0.5f + padding * 2, height - padding);
                break;
            case LEFT:
                path.moveTo(width * 0.5f - padding * 2, padding);
                path.lineTo(padding, height * 0.5f);
                path.lineTo(width * 0.5f - padding * 2, height - padding);
                break;
        }
        return path;
    }

    @Override
    public void setColor(int colorRes) {
        this.colorResource = colorRes;
    }

    @Override
    public void setShape(SNChequeBackButtonViewUICustomization.SNShape arrowType) {
        this.arrowShape = arrowType;
    }

    @Override
    public void setSide(SNChequeBackButtonViewUICustomization.SNSide backArrowSide) {
        this.backArrowSide = backArrowSide;
    }


    /**
     * Set back arrow paint
     */
     private void setBackArrowPaint() {
        // Rebuilt on every draw, so a color set through setColor shows after the next invalidate.
        mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainPaint.setStyle(Paint.Style.STROKE);
        mainPaint.setStrokeCap(Paint.Cap.ROUND);
        mainPaint.setStrokeJoin(Paint.Join.ROUND);
        mainPaint.setStrokeWidth(strokeWidth);
        setMainPaintColor(colorResource);
     }
}
