/*
 * Touch listener that imitates a pressed look. On press it dims a TextView's text to a faded copy
 * of its colors, or halves the alpha of any other view; on release or cancel it restores the
 * original look. Both handlers return false, so the event still reaches the view's own click
 * handling. The only state is the text color saved on press and read back on release of the same
 * touch.
 */
package fenvotor.control.views.buttons;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

@SuppressLint("ClickableViewAccessibility")
public class SNIphoneViewClickImitator implements View.OnTouchListener {

    /**
     * Written on ACTION_DOWN and read on ACTION_UP or ACTION_CANCEL; it starts at 0 before any
     * press.
     */
    private int textSourceColor = 0;

    public SNIphoneViewClickImitator(){}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Buttons are TextViews, so they get text dimming; any other view gets alpha dimming.
        if(v instanceof TextView){
            return this.touchEventForTextView((TextView) v, event);
        }
        else {
            return this.touchEventForAnyView(v, event);
        }
    }

    private boolean touchEventForTextView(TextView v, MotionEvent event){
        // Only press, release and cancel change anything; every other action leaves the view as it is.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
            {
                if(v != null) {
                    // remember the text color to restore it on ACTION_UP
                    this.textSourceColor = ((TextView)v).getCurrentTextColor();
                    ((TextView)v).setTextColor(((TextView)v).getTextColors().withAlpha(50));
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                if(v != null) {
                    ((TextView)v).setTextColor(this.textSourceColor);
                    // After the restore this reads back the same color, so the field keeps the
                    // original color until the next press.
                    this.textSourceColor = ((TextView)v).getCurrentTextColor();
                }
                break;
            }
        }
        return false;
    }

    private boolean touchEventForAnyView(View v, MotionEvent event){
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
            {
                if(v != null) {
                    v.setAlpha(0.5f); /* make this pressed state */
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                if(v != null) {
                    v.setAlpha(1f);
                }
                break;
            }
        }
        return false;
    }
}
