/*
 * Turns each liveness outcome into UI changes and an activity result on a weakly held
 * LivenessPresenter. On success it shows the success text and hides the loader and level layout.
 * One second later it compresses the face to JPEG into the result Intent and clears the UI. After
 * another second it sets RESULT_OK and finishes. Timeout and failure post to the UI thread, clear
 * the UI, store the backup image and exit with a cancellation rationale. Completion finishes with
 * result code 3500.
 */
package sydedor.control.livenessstrategies;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import sydedor.control.activities.SNLivenessActivity;
import sydedor.core.common.SNLogger;
import sydedor.core.common.SNUtils;

public class OnLivenessProcessEndImpl implements OnLivenessProcessEnd {

    private static final String TAG = OnLivenessProcessEndImpl.class.getName();

    /**
     * Held weakly so pending Handler posts do not keep the presenter reachable; the delayed steps
     * in onSuccess re-read it and stop if it is gone.
     */
    private WeakReference<LivenessPresenter> livenessPresenter;

    public OnLivenessProcessEndImpl(LivenessPresenter livenessPresenter) {
        this.livenessPresenter = new WeakReference<>(livenessPresenter);
    }

    @Override
    public void onSuccess(final Bitmap faceImage) {
        SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), "Liveness success");

        // Unlike the other outcomes, these UI calls run directly on the calling thread with no
        // post to the main thread.
        livenessPresenter.get().getToastTitleTV().setText(livenessPresenter.get().getSuccessMsg());
        livenessPresenter.get().onCenterTargetProgressCompleted();

        livenessPresenter.get().getLoader().dismiss();
        livenessPresenter.get().getLevelCL().setVisibility(View.INVISIBLE);

        // new Handler() binds to the calling thread's Looper, so both delayed steps run on that
        // thread; calling onSuccess from a thread without a Looper throws here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final LivenessPresenter presenter = livenessPresenter.get();
                // Stops if the screen was collected or is already finishing, so nothing is done to
                // a closing screen.
                if (presenter == null || presenter.isFinishing())
                    return;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                final Intent returnIntent = new Intent();
                if (faceImage != null) {
                    // Encoded at JPEG quality 90. The bitmap is recycled once its bytes are
                    // copied, so the caller must not use it afterwards.
                    faceImage.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    byte[] byteArray = stream.toByteArray();
                    faceImage.recycle();
                    returnIntent.putExtra("kSNLIVENESS_FACE_IMAGE_BYTE_ARRAY", byteArray);
                }
                presenter.freeManagerAndClearUI();
                // A second 1000 ms wait after clearing the UI, so the result is set about 2000 ms
                // after onSuccess was called.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LivenessPresenter current = livenessPresenter.get();
                        if (current == null)
                            return;
                        // returnIntent has no image extra when faceImage was null.
                        current.setActivityResult(Activity.RESULT_OK, returnIntent);
                        current.finishActivity();
                    }
                }, 1000);
            }
        }, 1000);
    }

    @Override
    public void onTimeout(final Bitmap faceBackupImage) {
        SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), "Liveness timeout");

        livenessPresenter.get().runOnMainUiThread(new Runnable() {
            @Override
            public void run() {
                livenessPresenter.get().freeManagerAndClearUI();
                livenessPresenter.get().setFaceBackupImage(faceBackupImage);
                livenessPresenter.get().exitActivityWithCancelRational(SNLivenessActivity.SNCancellationRationale.SNCancellationRationaleLivenessTimeout);
            }
        });
    }

    @Override
    public void onFailed(final Bitmap faceBackupImage) {
        SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), "Liveness failed");

        livenessPresenter.get().runOnMainUiThread(new Runnable() {
            @Override
            public void run() {
                // The failed flag is set before the exit call, so it is already in place when the
                // activity exits.
                livenessPresenter.get().setIsFailed(true);
                livenessPresenter.get().freeManagerAndClearUI();
                livenessPresenter.get().setFaceBackupImage(faceBackupImage);
                livenessPresenter.get().exitActivityWithCancelRational(SNLivenessActivity.SNCancellationRationale.SNCancellationRationaleLivenessFailed);
            }
        });
    }

    @Override
    public void onCompletion() {
        SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), "Liveness completed");

        livenessPresenter.get().runOnMainUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing if the host is already finishing, so a finish already under way
                // keeps its own result.
                if (livenessPresenter.get().isFinishing())
                    return;
                livenessPresenter.get().freeManagerAndClearUI();
                // 3500 is a custom result code, distinct from RESULT_OK and RESULT_CANCELED,
                // returned with an empty Intent.
                livenessPresenter.get().setActivityResult(3500, new Intent());
                livenessPresenter.get().finishActivity();
            }
        });
    }
}
