/*
 * Abstract base for custom stroked shape views. Subclasses draw with mainPaint on the canvas
 * stored by onDraw and use the size recorded in onSizeChanged. They also keep the last color value
 * in colorResource so they can re-resolve it while drawing.
 */
package nornemex.control.views.snshape;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import androidx.annotation.ColorRes;
import android.util.AttributeSet;
import android.view.View;

import nornemex.ocr.common.SNUtils;

public abstract class SNAbstractShape extends View {

    private static final float SN_SHAPE_STROKE_WIDTH = 3;

    /**
     * Both values stay zero until the first onSizeChanged call.
     */
    protected int width;
    protected int height;
    /**
     * This holds the canvas of the current onDraw call. Subclasses should only draw after
     * super.onDraw and within that call.
     */
    protected Canvas canvas;
    protected Paint mainPaint;
    protected float strokeWidth;
    @ColorRes
    protected int colorResource;

    public SNAbstractShape(Context context) {
        super(context);
        // Only this constructor requests anti-aliasing; the attribute constructor creates a plain
        // Paint.
        mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokeWidth = SNUtils.convertDpToPixel(context, SN_SHAPE_STROKE_WIDTH);
    }

    public SNAbstractShape(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainPaint = new Paint();
        strokeWidth = SNUtils.convertDpToPixel(context, SN_SHAPE_STROKE_WIDTH);
    }

    @SuppressLint("ResourceType")
    protected void setMainPaintColor(int color) {
        // The raw value is stored before resolution so subclasses can re-apply it later.
        colorResource = color;
        if (mainPaint != null) {
            mainPaint.setColor(SNUtils.getAbsoluteColorFromResource(getResources(), color));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    public View getView() {
        return this;
    }
}
