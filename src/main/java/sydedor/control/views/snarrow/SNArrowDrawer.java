package sydedor.control.views.snarrow;

import androidx.annotation.ColorRes;
import android.view.View;

/**
 * All arrow drawing implementations must implement this methods for drawing arrow.
 * Please note that arrow is drawing based on the parameters passed to this methods.
 */
public interface SNArrowDrawer {
    /**
     * Gets the arrow view for holding in container
     * @return arrow view
     */
    View getView();

    /**
     * Sets the visibility to arrow view
     * @param visibility the visibility
     * @see View#VISIBLE
     * @see View#INVISIBLE
     * @see View#GONE
     */
    void setVisibility(int visibility);

    /**
     * Sets the arrow color
     * @param currentSideColor the color of the arrow for current side
     */
    void setColor(@ColorRes int currentSideColor);

    /**
     * Sets the side of the arrow
     * @param side {@link SNSide}
     */
    void setSide(SNSide side);

    /**
     * Invoke the arrow UI to drawing on again.
     */
    void invalidate();
}
