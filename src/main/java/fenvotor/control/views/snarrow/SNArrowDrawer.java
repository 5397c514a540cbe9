package fenvotor.control.views.snarrow;

import androidx.annotation.ColorRes;

import fenvotor.control.models.uicustomization.SNChequeBackButtonViewUICustomization;

/**
 * This interface is used to update a back arrow {@link SNBackButtonView}
 */
public interface SNArrowDrawer {

    /**
     * Set the color to use in drawing the shape
     * @param colorRes - the color resource
     */
    void setColor(@ColorRes int colorRes);

    /**
     * Set back arrow shape
     * @param shape - X, ARROW_HEAD, ARROW_HEAD_AND_TAIL
     */
    void setShape(SNChequeBackButtonViewUICustomization.SNShape shape);

    /**
     * Set back arrow side
     * @param side - LEFT, RIGHT
     */
    void setSide(SNChequeBackButtonViewUICustomization.SNSide side);

    /**
     * invalidate the view and force it to redraw
     */
    void invalidate();
}
