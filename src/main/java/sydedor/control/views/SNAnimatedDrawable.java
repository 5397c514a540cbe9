/*
 * Shows a frame-by-frame animation as the view's background and starts it on demand, then hides
 * and stops it again.
 */
package sydedor.control.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SNAnimatedDrawable extends AppCompatImageView {
    private AnimationDrawable frameAnimation;

    public SNAnimatedDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SNAnimatedDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SNAnimatedDrawable(Context context) {
        super(context);
    }

    /**
     * The resource must be an animation-list drawable, since the background is cast to
     * AnimationDrawable right after it is set.
     */
    public void show(int drawableResourceId) {
        setVisibility(VISIBLE);
        setBackgroundResource(drawableResourceId);

        frameAnimation = (AnimationDrawable) getBackground();

        // Starting is posted to the view's message queue, so it runs after the current call
        // returns.
        post(new Runnable() {
            @Override
            public void run() {
                frameAnimation.start();
            }
        });
    }

    /**
     * Relies on show having run first to set frameAnimation; INVISIBLE keeps the view's layout
     * space.
     */
    public void dismiss(){
        setVisibility(INVISIBLE);
        if(frameAnimation.isRunning()){
            frameAnimation.stop();
        }
    }
}
