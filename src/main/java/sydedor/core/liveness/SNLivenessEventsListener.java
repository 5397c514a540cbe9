/*
 * Declares the callbacks a liveness session reports through: passive-check start and progress,
 * fail, success or timeout with a Bitmap, cancellation with a rationale and optional response,
 * errors, completion, target progress and direction, and angle changes.
 */
package sydedor.core.liveness;

import android.graphics.Bitmap;
import androidx.annotation.Nullable;

import sydedor.control.activities.SNLivenessActivity;

/**
 * Interface for the liveness events
 */
public interface SNLivenessEventsListener {
    void onStartPassiveCheck();
    void onPassiveCheckProgress(float progress);
    void onProcessFail(Bitmap bitmap);
    void onProcessSuccess(Bitmap bitmap);
    void onProcessTimeout(Bitmap bitmap);
    void onProcessEndWithCancellationRationale(SNLivenessActivity.SNCancellationRationale snCancellationRationale, @Nullable String response);
    void onProcessError(SNLivenessManager.SNLIVENESS_ERROR error);
    void onProcessCompleted();

    void onNewProgressAndDirection(SNLivenessManager.LIVENESS_TARGET event, float progress, float direction);
    void onAngleChanged(boolean angleInRange, double angle);
}
