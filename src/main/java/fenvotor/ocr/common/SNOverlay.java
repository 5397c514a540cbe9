/*
 * Draws a translucent dark layer over the view with a rounded clear cut-out, centred inside
 * configurable margins and outlined in white. setOverlaySize supplies the cut-out's
 * width-to-height ratio and a margin in dp, and it must run before drawing for the cut-out to have
 * any width. drawCanvasScene computes the rectangle from the canvas size on every draw, and
 * getScanRectForSize repeats that sizing to return an integer Rect.
 */
package fenvotor.ocr.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class SNOverlay extends View
{
    // scan rectangle
    public Rect scanRect;
    /**
     * Cut-out width divided by height; stays 0 until setOverlaySize is called.
     */
    private float aspectRatio;
    /**
     * Margin in pixels, converted from dp by setOverlaySize.
     */
    private float margin;
    private Context mContext;
    private boolean isTouchable = true;
    private String placeHolder;

    /**
     * Sizes the cut-out like drawCanvasScene, but with the two arguments in swapped roles: width
     * is treated as the vertical extent, centred on cY. Example: with a 48 px margin and ratio
     * 1.5, the call (1920, 1080) gives 984 by 656 and Rect(48, 632, 1032, 1288), the same
     * rectangle that is drawn on a 1080x1920 canvas.
     */
    public Rect getScanRectForSize(int width, int height)
    {
        float widthMinusTwoMargins = (width - 2 * margin);
        float heightMinusTwoMargins = (height - 2 * margin);

        float scaledOverlayWidth = widthMinusTwoMargins * aspectRatio;
        float overlayWidth;
        float overlayHeight;

        if (scaledOverlayWidth > heightMinusTwoMargins)
        {
            overlayWidth = heightMinusTwoMargins;
            overlayHeight = heightMinusTwoMargins / aspectRatio;
        }
        else
        {
            overlayWidth = scaledOverlayWidth;
            overlayHeight = widthMinusTwoMargins;
        }

        float cX = height / 2;
        float left = cX - overlayWidth / 2;
        float right = cX + overlayWidth / 2;
        float cY = width / 2;
        float top = cY - overlayHeight / 2;
        float bottom = cY + overlayHeight / 2;

        // The int casts truncate each coordinate toward zero.
        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    public SNOverlay(Context context)
    {
        super(context);
        this.mContext = context;
    }

    public SNOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.mContext = context;
    }

    public void setOverlaySize(float aspectRatio, float marginDp)
    {
        this.aspectRatio = aspectRatio;
        this.margin = convertDpToPixel(marginDp, mContext);
        // The software layer gives the view its own buffer, so the CLEAR mode in drawCanvasScene
        // erases only this view's dim fill and the content beneath shows through the cut-out.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public static float convertDpToPixel(float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Example: 16 dp at 480 dpi gives 16 * 3 = 48 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        drawCanvasScene(canvas);
    }

    public void drawCanvasScene(Canvas canvas)
    {

        float heightMinusTwoMargins = canvas.getHeight() - 2 * margin;
        float widthMinusTwoMargins = canvas.getWidth() - 2 * margin;

        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);

        // Tries full height at the given ratio first and falls back to full width when that is too
        // wide. Example: a 1080x1920 canvas with a 48 px margin and ratio 1.5 gives 2736 > 984, so
        // the cut-out is 984 by 656, from (48, 632) to (1032, 1288).
        float scaledOverlayWidth = heightMinusTwoMargins * aspectRatio;

        float overlayWidth;
        float overlayHeight;

        if (scaledOverlayWidth > widthMinusTwoMargins)
        {
            overlayWidth = widthMinusTwoMargins;
            overlayHeight = widthMinusTwoMargins / aspectRatio;
        }
        else
        {
            overlayWidth = scaledOverlayWidth;
            overlayHeight = heightMinusTwoMargins;
        }

        float cX = canvas.getWidth() / 2;
        float left = cX - overlayWidth / 2;
        float right = cX + overlayWidth / 2;
        float cY = canvas.getHeight() / 2;
        float top = cY - overlayHeight / 2;
        float bottom = cY + overlayHeight / 2;

        RectF rect = new RectF(left, top, right, bottom);

        // keep redrawing the overlay
        postInvalidate();


        // Paint for background overlay
        Paint paintOverlay = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Alpha 80 of 255 dims the whole view; the same paint then switches to CLEAR to erase the
        // rounded rectangle, and the white stroke is drawn over its edge.
        paintOverlay.setColor(Color.argb(80, 1, 1, 1));
        paintOverlay.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paintOverlay);
        paintOverlay.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int cornerRadius = 20;
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paintOverlay);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        // Paint for placeholder text
        Paint paintText = new Paint();
        paintText.setColor(Color.WHITE);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextSize(40);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // a touchable overlay does not consume the event;
        // otherwise the default view handling applies
        if (!isTouchable)
        {
            return super.onTouchEvent(event);
        }

        return false;
    }

    public boolean isTouchable()
    {
        return isTouchable;
    }

    public void setPlaceHolder(String placeHolder)
    {
        this.placeHolder = placeHolder;
    }

    public void setTouchable(boolean touchable)
    {
        isTouchable = touchable;
    }
}
