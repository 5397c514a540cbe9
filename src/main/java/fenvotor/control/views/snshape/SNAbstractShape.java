/*
 * Provides a base View for drawn shapes that converts a fixed stroke width from dp to pixels at
 * construction and holds a shared main paint. It records the view size in onSizeChanged and the
 * current canvas in onDraw, so subclass helpers can draw without parameters once super.onDraw has
 * run.
 */
package fenvotor.control.views.snshape;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import androidx.annotation.ColorRes;
import android.util.AttributeSet;
import android.view.View;

import fenvotor.ocr.common.SNUtils;

public abstract class SNAbstractShape extends View
{
    /**
     * Stroke width in dp, converted to pixels in both constructors.
     */
    private static final float SN_SHAPE_STROKE_WIDTH = 3f;

    @ColorRes
    protected int colorResource;
    protected int width;
    protected int height;
    protected float strokeWidth;
    protected Paint mainPaint;
    protected Canvas canvas;

    public SNAbstractShape(Context context)
    {
        super(context);
        this.mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float density = SNUtils.convertDpToPixel(context, SN_SHAPE_STROKE_WIDTH);
        this.strokeWidth = density;
    }// end of method

    public SNAbstractShape(Context context,
                           AttributeSet attrs)
    {
        super(context, attrs);
        this.mainPaint = new Paint();
        float density = SNUtils.convertDpToPixel(context, SN_SHAPE_STROKE_WIDTH);
        this.strokeWidth = density;
    }// end of method

    /**
     * Stores the resource id and resolves it to an actual colour through SNUtils before setting it
     * on the main paint.
     */
    @SuppressLint("ResourceType")
    protected void setMainPaintColor(int colorResource)
    {
        this.colorResource = colorResource;
        if(mainPaint != null)
        {
            int color = SNUtils.getAbsoluteColorFromResource(getResources(), colorResource);
            mainPaint.setColor(color);
        }
    }// end of method

    /**
     * Subclasses must call this before drawing, because their helpers read the stored canvas
     * field.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        this.canvas = canvas;
    }// end of method

    /**
     * Width and height stay 0 until the first layout, so the half-size helpers return 0 before
     * then.
     */
    @Override
    protected void onSizeChanged(int width,
                                 int height,
                                 int oldWidth,
                                 int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.width = width;
        this.height = height;
    }// end of method

    protected float getHalfViewWidth()
    {
        return (float) width / 2.0f;
    }// end of method

    protected float getHalfViewHeight()
    {
        return (float) height / 2.0f;
    }// end of method

    public View getView()
    {
        return this;
    }// end of method

}// end of class
