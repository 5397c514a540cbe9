/*
 * This is a full-size indeterminate progress bar, configured once on init and tinted from a stored
 * color value.
 */
package nornemex.control.views.snloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.view.View;
import android.widget.ProgressBar;

import nornemex.control.views.SNView;

public class SNProgressBar extends ProgressBar implements SNView {

    private int colorRes;
    /**
     * The flag defaults to true and only the Context constructor clears it, so init configures the
     * view at most once and only for views built that way.
     */
    private boolean isInitialized = true;

    public SNProgressBar(Context context) {
        super(context);
        isInitialized = false;
    }

    /**
     * Call this before init; the tint is applied only inside the first init.
     */
    public void setColorRes(int colorRes) {
        this.colorRes = colorRes;
    }

    @Override
    public void init() {
        if (!isInitialized) {
            isInitialized = true;
            setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
            // The value is tried as a color resource first. If that lookup fails it is used as a
            // literal color, and the MULTIPLY filter tints the spinner drawable.
            try {
                getIndeterminateDrawable().setColorFilter(getResources().getColor(colorRes), PorterDuff.Mode.MULTIPLY);
            } catch (Resources.NotFoundException e) {
                getIndeterminateDrawable().setColorFilter(colorRes, PorterDuff.Mode.MULTIPLY);
            } catch (Exception e) {
                getIndeterminateDrawable().setColorFilter(colorRes, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public View get() {
        return this;
    }
}
