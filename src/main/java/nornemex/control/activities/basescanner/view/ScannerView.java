/*
 * Declares the callbacks a scanner screen exposes for moving views, repositioning its back arrow,
 * and closing with either results or an abort reason.
 */
package nornemex.control.activities.basescanner.view;

import androidx.annotation.Nullable;
import android.view.View;

import java.util.Map;

import org.json.JSONObject;

import nornemex.control.models.SNHybridOCRAbortReason;

public interface ScannerView {

    void animateMovingView(final View view, final float translationX, final float translationY);

    void setBackArrowToRightSide();

    void exitActivityWithResults(int resultCode, Map<String, Object> results);

    void exitActivityWithAbortReason(SNHybridOCRAbortReason abortReason);

    /**
     * Variant that also passes an optional server JSON response and redirect URL with the abort
     * reason; either may be null.
     */
    void exitActivityWithAbortReason(SNHybridOCRAbortReason abortReason, @Nullable JSONObject jsonResponse, @Nullable String redirectUrl);
}
