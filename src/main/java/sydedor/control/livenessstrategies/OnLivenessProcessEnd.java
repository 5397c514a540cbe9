/*
 * Outcome callbacks of a liveness run; all but onCompletion carry a face Bitmap.
 */
package sydedor.control.livenessstrategies;

import android.graphics.Bitmap;

public interface OnLivenessProcessEnd {
    void onSuccess(Bitmap bmp);

    void onTimeout(Bitmap bmp);

    void onFailed(Bitmap bmp);

    void onCompletion();
}
