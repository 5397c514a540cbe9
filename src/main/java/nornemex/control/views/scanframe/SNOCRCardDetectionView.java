/*
 * Draws a four-sided outline whose corners come from a fixed 1280 by 720 coordinate space, scaled
 * to this view's size. setPointsFromJSON converts and stores the corners using the size saved by
 * onSizeChanged, so points set before the first layout all collapse to zero. onDraw joins the
 * corners into a closed shape, green when inBounds is true and red otherwise. Neither setting
 * points nor changing inBounds triggers a redraw, so the caller must invalidate the view
 * afterwards.
 */
package nornemex.control.views.scanframe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import androidx.core.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONArray;

public class SNOCRCardDetectionView extends View{

    /**
     * Read only inside onDraw to pick the color, so a change appears on the next draw.
     */
    public boolean inBounds;

    /**
     * Zero until the first onSizeChanged call, and every scaled corner multiplies by these values.
     */
    private int viewWidth;
    private int viewHeight;

    private boolean isInitialized;
    private Context mContext;

    // Points of the Card
    private Point firstCorner, secondCorner, thirdCorner, fourthCorner;

    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SNOCRCardDetectionView(Context context) {
        super(context);
        mContext = context;
        if (!isInitialized) {
            init();
        }
    }

    public SNOCRCardDetectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        if (!isInitialized) {
            init();
        }
    }

    void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setBackgroundColor(Color.TRANSPARENT);
        isInitialized = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both paints are reset and rebuilt on every draw, so their colors always match the
        // current inBounds value.
        fillPaint.reset();
        strokePaint.reset();
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3.0f);

        if (inBounds) {
            // An alpha of 77 out of 255 gives roughly 30% opacity, drawn first along the same
            // edges as the solid 3-pixel stroke.
            fillPaint.setColor(ColorUtils.setAlphaComponent(Color.GREEN, 77));
            strokePaint.setColor(Color.GREEN);
        } else {
            fillPaint.setColor(ColorUtils.setAlphaComponent(Color.RED, 77));
            strokePaint.setColor(Color.RED);
        }

        // Nothing is drawn until all four corners exist, that is, until one parse has succeeded.
        if(firstCorner != null && secondCorner != null && thirdCorner != null && fourthCorner != null){
            canvas.drawLine(firstCorner.x, firstCorner.y, secondCorner.x, secondCorner.y, fillPaint);
            canvas.drawLine(secondCorner.x, secondCorner.y, thirdCorner.x, thirdCorner.y, fillPaint);
            canvas.drawLine(thirdCorner.x, thirdCorner.y, fourthCorner.x, fourthCorner.y, fillPaint);
            canvas.drawLine(fourthCorner.x, fourthCorner.y, firstCorner.x, firstCorner.y, fillPaint);

            canvas.drawLine(firstCorner.x, firstCorner.y, secondCorner.x, secondCorner.y, strokePaint);
            canvas.drawLine(secondCorner.x, secondCorner.y, thirdCorner.x, thirdCorner.y, strokePaint);
            canvas.drawLine(thirdCorner.x, thirdCorner.y, fourthCorner.x, fourthCorner.y, strokePaint);
            canvas.drawLine(fourthCorner.x, fourthCorner.y, firstCorner.x, firstCorner.y, strokePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Expects at least four [x, y] integer pairs; edges join consecutive points and the fourth
     * point back to the first.
     */
    public void setPointsFromJSON(JSONArray jsonArray) {
        try {
            JSONArray firstPoint = jsonArray.getJSONArray(0);
            JSONArray secondPoint = jsonArray.getJSONArray(1);
            JSONArray thirdPoint = jsonArray.getJSONArray(2);
            JSONArray fourthPoint = jsonArray.getJSONArray(3);

            // For x = 640 in a 1080-pixel-wide view, 640 / 1280 * 1080 = 540; the cast truncates
            // any fraction.
            int firstX = (int)(firstPoint.getInt(0)/ 1280.0f * (float)viewWidth);
            int secondX = (int)(secondPoint.getInt(0)/ 1280.0f * (float)viewWidth);
            int thirdX = (int)(thirdPoint.getInt(0)/ 1280.0f * (float)viewWidth);
            int fourthX = (int)(fourthPoint.getInt(0)/ 1280.0f * (float)viewWidth);

            // For y = 360 in a 1920-pixel-tall view, 360 / 720 * 1920 = 960.
            int firstY = (int)(firstPoint.getInt(1)/ 720.0f * (float)viewHeight);
            int secondY = (int)(secondPoint.getInt(1)/ 720.0f * (float)viewHeight);
            int thirdY = (int)(thirdPoint.getInt(1)/ 720.0f * (float)viewHeight);
            int fourthY = (int)(fourthPoint.getInt(1)/ 720.0f * (float)viewHeight);

            // All eight values are read before any corner is replaced, so a malformed entry throws
            // first and the previous outline stays.
            firstCorner = new Point(firstX, firstY);
            secondCorner = new Point(secondX, secondY);
            thirdCorner = new Point(thirdX, thirdY);
            fourthCorner = new Point(fourthX, fourthY);

        } catch (Exception e) {
            // Failures are only printed, and the caller gets no signal that the points were not
            // updated.
            e.printStackTrace();
        }
    }
}
