/*
 * Draws a success mark: a filled circle centred in the view with a rounded-stroke tick path over
 * it, each drawn with its own paint. Drawing is skipped when the drawable-background flag is set.
 * The colour setters update the paints, which take effect on the next draw.
 */
package fenvotor.control.views.successview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import fenvotor.control.views.snshape.SNAbstractShape;
import fenvotor.ocr.common.SNUtils;

public class SNAbstractChequeSuccessView extends SNAbstractShape
{

    private Paint backgroundCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean isViewUsingDrawableBackground;

    public SNAbstractChequeSuccessView(Context context)
    {
        super(context);
    }// end of method

    public SNAbstractChequeSuccessView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }// end of method

    /**
     * super.onDraw must run first because drawCircle and drawSign use the canvas it stores.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(!isViewUsingDrawableBackground)
        {
            drawCircle();
            drawSign();
        }// end if(!isViewUsingDrawableBackground)
    }// end of method

    /**
     * The radius is half the width only, so for a 100x60 view the circle has radius 50 and extends
     * past the top and bottom edges.
     */
    private void drawCircle()
    {
        setCirclePaint();
        canvas.drawCircle(getHalfViewWidth(), getHalfViewHeight(), getHalfViewWidth(), backgroundCirclePaint);
    }// end of method

    /**
     * Tick points are fractions of the view size; for a 100x100 view the path runs (27,49) to
     * (45,68) to (73,31).
     */
    private void drawSign()
    {
        setSuccessSignPaint();
        Path path = new Path();
        path.moveTo((float) width * .27f, (float) height * .49f);
        path.lineTo((float) width * .45f, (float) height * .68f);
        path.lineTo((float) width * .73f, (float) height * .31f);
        canvas.drawPath(path, mainPaint);
    }// end of method

    /**
     * The round cap and join give the tick soft ends and a rounded corner at its middle point.
     */
    private void setSuccessSignPaint()
    {
        mainPaint.setStyle(Paint.Style.STROKE);
        mainPaint.setStrokeCap(Paint.Cap.ROUND);
        mainPaint.setStrokeJoin(Paint.Join.ROUND);
        mainPaint.setStrokeWidth(strokeWidth);
    }// end of method

    private void setCirclePaint()
    {
        backgroundCirclePaint.setStyle(Paint.Style.FILL);
        backgroundCirclePaint.setStrokeWidth(strokeWidth);
    }// end of method

    /**
     * Resolves the resource id to a colour through SNUtils; only the circle paint changes, and the
     * tick keeps its own colour.
     */
    public void setBackgroundCircleColor(int colorResource)
    {
        if(backgroundCirclePaint != null)
            backgroundCirclePaint.setColor(SNUtils.getAbsoluteColorFromResource(getResources(), colorResource));
    }// end of method

    public void setSuccessSignColor(int colorResource)
    {
        setMainPaintColor(colorResource);
    }// end of method

    /**
     * When true, onDraw draws neither circle nor tick.
     */
    public void setIsImageDrawableUsedAsBackground(boolean isViewUsingDrawableBackground)
    {
        this.isViewUsingDrawableBackground = isViewUsingDrawableBackground;
    }// end of method

}// end of class
