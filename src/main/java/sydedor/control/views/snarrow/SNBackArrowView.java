/*
 * Draws an open chevron through three points of the view bounds, pointing toward the stored side.
 * It uses a round-capped stroke of width 8 in the stored color resource, or white when none is
 * set. setColor and setSide only store values, so a redraw is needed to show them. The size comes
 * from onSizeChanged, so drawing uses the last laid-out width and height.
 */
package sydedor.control.views.snarrow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * {@link android.view.View} implementation of {@link SNArrowDrawer} drawing the back arrow
 * with default design.
 */

public class SNBackArrowView extends View implements SNArrowDrawer {

    /**
     * In pixels, since Paint stroke widths are not scaled for density.
     */
    private static final float STROKE_WIDTH = 8;

    @ColorRes private int backArrowColorResource;
    private SNSide backArrowSide;
    private Paint backArrowPaint;
    private int viewWidth;
    private int viewHeight;

    public SNBackArrowView(Context context) {
        super(context);
    }

    public SNBackArrowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paint is rebuilt on every draw with the stored color, or white if none is set.
        setBackArrowPaint();
        drawBackArrow(canvas);
    }

    private void drawBackArrow(Canvas canvas) {
        Path p = new Path();

        // RIGHT runs from the top-left to the middle of the right edge and back to the
        // bottom-left, and LEFT mirrors it. In a 40x40 view RIGHT goes through (1.35,1.35),
        // (38.65,20) and (1.35,38.65).
        switch (backArrowSide) {
        case RIGHT:
            p.moveTo(1.35f, 1.35f);
            p.lineTo(viewWidth - 1.35f, 0.5f *viewHeight);
            p.lineTo(1.35f, viewHeight - 1.35f);
            canvas.drawPath(p, backArrowPaint);
           break;
        case LEFT:
            p.moveTo(viewWidth - 1.35f, 1.35f);
            p.lineTo(1.35f, 0.5f * viewHeight);
            p.lineTo(viewWidth - 1.35f, viewHeight - 1.35f);
            canvas.drawPath(p, backArrowPaint);
            break;
        }

    }

    @Override
    public void setColor(@ColorRes int backArrowColorResource) {
        this.backArrowColorResource = backArrowColorResource;
    }

    @Override
    public void setSide(SNSide backArrowSide) {
        this.backArrowSide = backArrowSide;
    }

    @SuppressLint("ResourceAsColor")
    private void setBackArrowPaint() {
        backArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backArrowPaint.setStyle(Paint.Style.STROKE);
        backArrowPaint.setStrokeCap(Paint.Cap.ROUND);
        backArrowPaint.setStrokeJoin(Paint.Join.ROUND);
        backArrowPaint.setStrokeWidth(STROKE_WIDTH);
        // A value of 0 means no resource was set and falls back to white; otherwise the resource
        // id is resolved to a color value.
        backArrowPaint.setColor(backArrowColorResource != 0
                ? getResources().getColor(backArrowColorResource) : Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public View getView() { return this; }

}
