package nornemex.control.views.animateddrawable;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import nornemex.control.views.SNView;

/**
 * An image view that plays a frame animation from a drawable resource.
 */

public class SNAnimatedDrawable extends AppCompatImageView implements SNView {

    /**
     * Starts true so inflated instances skip init(); only the one-argument constructor clears it.
     */
    private boolean isInitialized = true;

    private AnimationDrawable frameAnimation;
    private int drawableRes;


    public SNAnimatedDrawable(Context context) {
        super(context);
        // Code-created views have no layout params from XML, so init() supplies them.
        isInitialized= false;
    }

    public SNAnimatedDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
        isInitialized = true;
    }

    public SNAnimatedDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gets the width of the first image in the animated drawable. Used mainly for scaling purposes.
     *
     * @return The width of the first image in the animated drawable.
     */
    public int getFirstImageWidth() {
        // With no drawable set, reports zero rather than loading a resource.
        if (this.drawableRes == 0) return 0;

        // Sets the background as a side effect; the cast assumes the resource is a frame
        // animation.
        setBackgroundResource(this.drawableRes);
        AnimationDrawable animationDrawable = (AnimationDrawable)getBackground();
        // An animation with no frames reports zero.
        return animationDrawable.getNumberOfFrames() > 0 ? animationDrawable.getFrame(0).getIntrinsicWidth() : 0;
    }

    /**
     * Gets the height of the first image in the animated drawable. Used mainly for scaling purposes.
     *
     * @return The height of the first image in the animated drawable.
     */
    public int getFirstImageHeight() {
        if (this.drawableRes == 0) return 0;

        setBackgroundResource(this.drawableRes);
        AnimationDrawable animationDrawable = (AnimationDrawable)getBackground();
        return animationDrawable.getNumberOfFrames() > 0 ? animationDrawable.getFrame(0).getIntrinsicHeight() : 0;
    }

    /**
     * Sets the drawable resource of the animation.
     *
     * @param drawableRes       The drawable resource of the animation.
     */
    public void setDrawableRes(int drawableRes) {
        this.drawableRes = drawableRes;

    }

    @Override
    public void init() {
        if(!isInitialized) {
            isInitialized = true;
            // Fills the parent; assumes the parent is a ConstraintLayout.
            setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }


    @Override
    public void show() {
        setVisibility(VISIBLE);
        // Setting the background again restarts from a fresh drawable each time show() runs.
        setBackgroundResource(drawableRes);
        frameAnimation = (AnimationDrawable) getBackground();
        if (frameAnimation == null) return;
        // Starting is posted to the view's queue so it runs after the background is in place;
        // starting too early can leave only the first frame showing.
        post(new Runnable() {
            @Override
            public void run() {
                frameAnimation.start();
            }
        });
    }


    @Override
    public View get() {
        return this;
    }
}
