/*
 * Draws a pie-shaped slice of a progress image that grows clockwise from the top as setPercentage
 * rises from 0 to 1. The image is decoded once per attachment. On the first non-zero size it is
 * fitted into the view with a centered scale and used as a shader, and mOval is set to the fitted
 * image bounds. Detaching recycles the bitmap and drops the paint and oval; reattaching reloads
 * them and refits if the view already has a width.
 */
package sydedor.control.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import lantabex.hybridliveness.R;

/**
 * use this view to show scanning circle progress.
 */
public class SNCircle extends View {

    private Bitmap mBitmap;
    private Paint mPaint;
    /**
     * Set on the first non-zero width since the bitmap was loaded, so the shader and oval are fitted once and later size
     * changes keep that first fit.
     */
    private boolean once;
    private RectF mOval;

    private float percentage = 0f;
    private boolean inited;



    public SNCircle(Context context) {
        super(context);
        if(!inited){
            initView();
        }
    }

    public SNCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!inited){
            initView();
        }
    }

    private void initView() {
        inited = true;
        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sn_liveness_mask_progress_image);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOval = new RectF();

    }

    /**
     * Has no effect while detached, and an alpha set earlier is lost when detaching discards the
     * paint.
     */
    public void setPaintAlpha(int alpha) { if(mPaint != null) {
        mPaint.setAlpha(alpha); } }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && !once) {
            once = true;
            Matrix matrix = new Matrix();
            RectF r1 = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            RectF r2 = new RectF(0, 0, w, h);
            // CENTER scales evenly to fit and centers, so a 100x100 bitmap in a 200x300 view
            // scales by 2 and maps to the oval (0,50,200,250), the same area the shader fills.
            matrix.setRectToRect(r1, r2, Matrix.ScaleToFit.CENTER);
            Shader mShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mShader.setLocalMatrix(matrix);
            mPaint.setShader(mShader);
            matrix.mapRect(mOval, r1);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        // Angles run clockwise from three o'clock, so 270 is the top; percentage 0.25 sweeps 90
        // degrees to three o'clock, and useCenter true closes the slice through the center.
        canvas.drawArc(mOval, 270.f, percentage*360.0f, true, mPaint);
    }

    /**
     * Does not redraw; the new sweep shows on the next draw, for example after invalidate.
     */
    public void setPercentage(float rate) { percentage = rate; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a detach the bitmap is gone, so it is reloaded here and, if layout already gave a
        // width, fitted again without waiting for a size change.
        if (!inited) {
            initView();
            if (getWidth() > 0) {
                onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        inited = false;
        once = false;
        mBitmap.recycle();
        mBitmap = null;
        mPaint = null;
        mOval = null;
    }

}
