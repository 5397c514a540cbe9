/*
 * Draws four white corner brackets that frame the view, inset by a small margin. Each constructor
 * calls init to scale the sizes by screen density, and onDraw strokes the bracket path, rebuilding
 * it only when the view's size changes.
 */
package com.qualevik.sdk.authenticator.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class QRViewRectangle extends View {

    Paint paint;

    int marginX;
    int marginY;

    float strokeWidth;
    float density;

    int cornerLength;

    Path path;
    int innerWidth;
    int innerHeight;

    public QRViewRectangle(Context context) {
        super(context);
        init(context);
    }

    public QRViewRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QRViewRectangle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    void init(Context context) {

        // Clears the flag that lets the system skip onDraw for this view, so the brackets are
        // drawn.
        setWillNotDraw(false);

        paint = new Paint();

        density = context.getResources().getDisplayMetrics().density;

        // Sizes are set in density-independent units: at density 2 this gives a 6 px margin, 40 px
        // brackets and a 6 px stroke.
        marginX = marginY = (int) (3.0 * density);
        cornerLength = (int) (20 * density);
        strokeWidth = 3f * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        int
                offset;

        paint.setAlpha(0xff);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);

        // A stroke is centred on its path, so the lines are pushed outward by half the stroke
        // width, rounded: a 6 px stroke gives round(3.5) = 4.
        offset = Math.round((strokeWidth + 1f)/ 2f);

        // Draw the four corner brackets and reuse the path until the view size changes
        if (path == null || innerWidth != getWidth() - marginX*2 || innerHeight != getHeight() - marginY*2) {

            innerWidth = getWidth() - marginX*2;
            innerHeight = getHeight() - marginY*2;

            path = new Path();

            // Each bracket moves to one arm's end, draws to the corner, then to the other arm's
            // end, in the order top-left, top-right, bottom-right, bottom-left.
            path.moveTo(marginX - offset, marginY + cornerLength - offset);
            path.lineTo(marginX - offset, marginY - offset);
            path.lineTo(marginX + cornerLength - offset, marginY - offset);

            path.moveTo(marginX + innerWidth - cornerLength + offset, marginY - offset);
            path.lineTo(marginX + innerWidth + offset, marginY - offset);
            path.lineTo(marginX + innerWidth + offset, marginY + cornerLength - offset);

            path.moveTo(marginX + innerWidth + offset, marginY + innerHeight - cornerLength + offset);
            path.lineTo(marginX + innerWidth + offset, marginY + innerHeight + offset);
            path.lineTo(marginX + innerWidth - cornerLength + offset, marginY + innerHeight + offset);

            path.moveTo(marginX + cornerLength - offset, marginY + innerHeight + offset);
            path.lineTo(marginX - offset, marginY + innerHeight + offset);
            path.lineTo(marginX - offset, marginY + innerHeight - cornerLength + offset);

        }
        canvas.drawPath(path, paint);
    }
}
