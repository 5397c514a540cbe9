/*
 * This interface holds the setters a caller uses to configure a back-button glyph and request a
 * redraw.
 */
package nornemex.control.views.snbackbutton;

import androidx.annotation.ColorRes;

import nornemex.ocr.hybridocr.SNHybridOCRUICustomization;

public interface SNBackButtonDrawer {

    void setColor(@ColorRes int color);

    void setShape(SNHybridOCRUICustomization.BackButtonShape shape);

    void setSide(SNHybridOCRUICustomization.Side side);

    void invalidate();
}
