/*
 * Operations the liveness end handler needs from its hosting screen: UI parts (loader, level
 * layout, toast title, success text), posting to the main thread, setting the result and
 * finishing, and failure bookkeeping. OnLivenessProcessEndImpl holds it weakly, so the host can be
 * collected while delayed callbacks are pending.
 */
package sydedor.control.livenessstrategies;

import android.content.Intent;
import android.graphics.Bitmap;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.widget.TextView;

import sydedor.control.activities.SNLivenessActivity;
import sydedor.control.views.SNAnimatedDrawable;

public interface LivenessPresenter {
    void exitActivityWithCancelRational(SNLivenessActivity.SNCancellationRationale rationale);

    void setFaceBackupImage(Bitmap faceImage);

    void setIsFailed(boolean isFailed);

    void runOnMainUiThread(Runnable runnable);

    SNAnimatedDrawable getLoader();

    void setActivityResult(int resultCode, Intent intent);

    void finishActivity();

    String getSuccessMsg();

    ConstraintLayout getLevelCL();

    TextView getToastTitleTV();

    void freeManagerAndClearUI();

    void onCenterTargetProgressCompleted();

    boolean isFinishing();
}
