package nornemex.control.views;

import android.graphics.RectF;

/**
 * Indicates that the target was drawn on the canvas.
 */
public interface OnTargetDrawn {
    /**
     * Indicates that the target was drawn on the canvas.
     *
     * @param rectF The rectangle the shape was drawn on.
     */
    void onDraw(RectF rectF);
}
