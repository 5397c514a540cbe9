/*
 * Shows a frame animation on an image view: show makes the view visible, loads the given animation
 * resource as its background and starts it. dismiss hides the view and stops the animation if it
 * is running. The animation object is kept in a field so that dismiss stops the same instance that
 * show started.
 */
package fenvotor.control.views.animatedrawable;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Image view that plays a frame animation set as its background.
 */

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

    public void show(int drawableResId){
        this.setVisibility(View.VISIBLE);
        this.setBackgroundResource(drawableResId);
        // The cast requires the resource to be an animation-list drawable; any other drawable type
        // throws ClassCastException here.
        this.frameAnimation = ((AnimationDrawable) this.getBackground());
        // Start is posted to the view's message queue, so it runs on the UI thread after show has
        // returned rather than inline.
        this.post(new Runnable() {
            @Override
            public void run() {
                SNAnimatedDrawable.this.frameAnimation.start();
            }
        });
    }

    public void dismiss(){
        this.setVisibility(View.INVISIBLE);
        // The null check covers dismiss being called before any show.
        if(this.frameAnimation != null && this.frameAnimation.isRunning()){
            this.frameAnimation.stop();
        }
    }
}
