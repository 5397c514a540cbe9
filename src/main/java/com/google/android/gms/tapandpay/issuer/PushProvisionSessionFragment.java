/*
 * Runs a two-phase push provisioning flow inside a dialog that shows an animated progress image.
 * When the view is created with neither a wallet id nor a server session id, two chained client
 * reads run: the first yields walletId, the second a PendingIntent that is launched through
 * createSessionLauncher. That launcher's result sets serverSessionId and is passed to
 * onSessionCreated. The host then calls completePushProvisionSession, whose read yields another
 * PendingIntent launched through completeSessionLauncher, and that result becomes the
 * PushProvisionResult given to onComplete. walletId and serverSessionId outlive fragment
 * recreation through the saved state bundle.
 */
package com.google.android.gms.tapandpay.issuer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.internal.tapandpay.zzah;
import com.google.android.gms.internal.tapandpay.zzau;
import com.google.android.gms.internal.tapandpay.zzax;
import com.google.android.gms.internal.tapandpay.zzh;
import com.google.android.gms.internal.tapandpay.zzs;
import com.google.android.gms.tapandpay.R;
import com.google.android.gms.tapandpay.TapAndPayClient;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A DialogFragment which manages the push provisioning session lifecycle. When this Fragment's
 * view is created without a saved session, it fetches the active wallet id, creates a push
 * provisioning session, and then launches the Tap and Pay UI so that the user can complete the
 * push provisioning flow.
 */
public class PushProvisionSessionFragment extends DialogFragment {
    /**
     * Registered in onAttach. A successful result sets serverSessionId and calls onSessionCreated;
     * a cancelled or failed result calls onComplete.
     */
    private ActivityResultLauncher<IntentSenderRequest> createSessionLauncher;
    /**
     * Registered in onAttach; the extras of its result intent are unpacked into the
     * PushProvisionResult passed to onComplete.
     */
    private ActivityResultLauncher<IntentSenderRequest> completeSessionLauncher;
    /**
     * Read from the "request" argument in onViewCreated and handed to the session-creation read.
     */
    private CreatePushProvisionSessionRequest request;
    /**
     * The host context, assigned in onAttach. Both launcher handlers check it for null before use.
     */
    private PushProvisionSessionCallback callback;

    /**
     * Package-private, and onAttach creates it only when it is still null, so a client assigned
     * before attachment is kept.
     */
    TapAndPayClient tapAndPayClient;
    /**
     * Set from the first read's result or from saved state. When it and serverSessionId are both
     * null on view creation, a new session is started.
     */
    private String walletId;
    /**
     * Set from the "extra_tokenization_session_id" extra of a successful creation result, or
     * restored from saved state; completePushProvisionSession passes it to its read.
     */
    private String serverSessionId;

    /**
     * A callback interface that all activities containing this fragment must implement.
     */
    public interface PushProvisionSessionCallback {
        /**
         * Callback triggered when we successfully fetch the server session ID that must be used
         * to complete the push provisioning session.
         *
         * @param sessionContext A {@link PushProvisionSessionContext} holding the server session
         *     ID and the wallet ID of this provisioning session.
         */
        void onSessionCreated(@NonNull PushProvisionSessionContext sessionContext);

        /**
         * Callback triggered when the push provisioning session is complete.
         *
         * @param result a {@link PushProvisionResult} describing the result of the push
         *     provisioning session.
         */
        void onComplete(@NonNull PushProvisionResult result);
    }

    /**
     * Creates an instance of {@link PushProvisionSessionFragment}.
     * @param request information used for creating push provisioning session and retrieving
     *                serverSessionId.
     */
    @NonNull
    public static PushProvisionSessionFragment newInstance(
            @NonNull CreatePushProvisionSessionRequest request) {
        // The request goes into the arguments bundle rather than a field, so it survives
        // recreation; onViewCreated throws IllegalStateException when it is missing.
        PushProvisionSessionFragment fragment = new PushProvisionSessionFragment();
        Bundle args = new Bundle();
        args.putParcelable("request", request);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Launches the tap and pay UI for completing push provision session and
     * retrieving the push provisioning results for a given sessionId.
     */
    public void completePushProvisionSession() {
        // Needs onAttach to have set tapAndPayClient and completeSessionLauncher. serverSessionId
        // is passed as it stands, whether it came from a creation result or from restored state.
        TaskApiCall.Builder builder = TaskApiCall.builder();
        // The cast needs tapAndPayClient to be a zzah, which holds for the instance onAttach
        // creates.
        zzah client = (zzah) tapAndPayClient;
        client
                .doRead(
                        builder.run(new com.google.android.gms.internal.tapandpay.zzk(client, serverSessionId))
                                .setFeatures(com.google.android.gms.tapandpay.zza.zzm)
                                .setMethodKey(2108)
                                .build())
                .addOnSuccessListener(
                        intent -> {
                            // The task result is cast to PendingIntent and wrapped, so the
                            // launcher can start it and receive its result.
                            IntentSenderRequest request =
                                    new IntentSenderRequest.Builder((PendingIntent) intent).build();
                            completeSessionLauncher.launch(request);
                        })
                .addOnFailureListener(
                        e -> {
                            // The failure is cast to ApiException and reported as NO_TOKEN,
                            // NO_CARD and a null issuer token id.
                            Log.e("PushProvisionSessFrag", "Error completing session", e);
                            callback.onComplete(
                                    new PushProvisionResult(
                                            PushProvisionResult.TokenResult.NO_TOKEN,
                                            PushProvisionResult.CardResult.NO_CARD,
                                            null,
                                            (ApiException) e));
                        });
    }

    /**
     * Both launchers are registered here, before the fragment is created, as AndroidX requires for
     * registerForActivityResult. The callback check runs last, so a host that does not implement
     * the interface throws ClassCastException after the launchers and client are set up.
     */
    public void onAttach(@NonNull android.content.Context activity) {
        super.onAttach(activity);
        createSessionLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartIntentSenderForResult(),
                        result -> {
                            // Guards against a result arriving while no host callback is set; the
                            // result is logged and dropped.
                            if (this.callback == null) {
                                Log.e(
                                        "PushProvisionSessFrag", "Unexpected error; callback was null.");
                                return;
                            }

                            final int resultCode = result.getResultCode();
                            final Intent data = result.getData();
                            // Success needs both RESULT_OK and non-null data. The session id extra
                            // and walletId must be present, or requireNonNull throws
                            // NullPointerException.
                            if (resultCode == Activity.RESULT_OK && data != null) {
                                this.serverSessionId =
                                        Objects.requireNonNull(data.getStringExtra("extra_tokenization_session_id"));
                                callback.onSessionCreated(
                                        new PushProvisionSessionContext(
                                                this.serverSessionId, Objects.requireNonNull(this.walletId)));
                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                callback.onComplete(
                                        new PushProvisionResult(
                                                PushProvisionResult.TokenResult.NO_TOKEN,
                                                PushProvisionResult.CardResult.NO_CARD,
                                                null,
                                                new ApiException(new Status(CommonStatusCodes.CANCELED, "Operation cancelled."))));
                            } else {
                                // RESULT_OK with null data lands here and becomes INTERNAL_ERROR.
                                // Any other code is used directly as the status code, so a result
                                // code of 7 gives a Status with code 7.
                                callback.onComplete(
                                        new PushProvisionResult(
                                                PushProvisionResult.TokenResult.NO_TOKEN,
                                                PushProvisionResult.CardResult.NO_CARD,
                                                null,
                                                new ApiException(
                                                        new Status(
                                                                resultCode == Activity.RESULT_OK ? CommonStatusCodes.INTERNAL_ERROR : resultCode,
                                                                "Error creating session."))));
                            }
                        });
        completeSessionLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartIntentSenderForResult(),
                        result -> {
                            if (this.callback == null) {
                                Log.e(
                                        "PushProvisionSessFrag", "Unexpected error; callback was null.");
                                return;
                            }

                            final int resultCode = result.getResultCode();
                            final Intent data = result.getData();
                            // With no data there is nothing to report, so the handler logs and
                            // returns without calling onComplete.
                            if (data == null) {
                                Log.e("PushProvisionSessFrag", "Unexpected error; result data was null.");
                                return;
                            }

                            // Missing token or card extras default to 0.
                            final int tokenResultInt =
                                    data.getIntExtra("extra_token_result", 0);
                            final int cardResultInt = data.getIntExtra("extra_card_result", 0);
                            final ArrayList<Status> statusList =
                                    data.getParcelableArrayListExtra("extra_status_list");
                            zzax<ApiException> exceptions;
                            // A missing status list falls back to zzax.zzi(). Otherwise each
                            // Status is wrapped in an ApiException, in list order, added with zzb
                            // and collected with zzc.
                            if (statusList == null) {
                                exceptions = zzax.zzi();
                            } else {
                                zzau<ApiException> builder = new zzau<>();
                                for (Status status : statusList) {
                                    builder.zzb(new ApiException(status));
                                }
                                exceptions = builder.zzc();
                            }

                            // Only RESULT_OK reads the issuer token id, and it must be present or
                            // requireNonNull throws. Every other code passes null along with the
                            // same token, card and exception values.
                            if (resultCode == Activity.RESULT_OK) {
                                callback.onComplete(
                                        new PushProvisionResult(
                                                tokenResultInt,
                                                cardResultInt,
                                                Objects.requireNonNull(data.getStringExtra("extra_issuer_token_id")),
                                                exceptions));
                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                callback.onComplete(
                                        new PushProvisionResult(tokenResultInt, cardResultInt, null, exceptions));
                            } else {
                                callback.onComplete(
                                        new PushProvisionResult(tokenResultInt, cardResultInt, null, exceptions));
                            }
                        });
        if (tapAndPayClient == null) {
            // Built from the attaching context. A client assigned earlier is left unchanged.
            tapAndPayClient = new com.google.android.gms.internal.tapandpay.zzah(activity);
        }

        // The host must implement PushProvisionSessionCallback; both launcher results and all
        // failure listeners report through it.
        if (activity instanceof PushProvisionSessionCallback) {
            this.callback = (PushProvisionSessionCallback) activity;
        } else {
            throw new ClassCastException(activity + " must implement PushProvisionSessionCallback");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the dialog without a title, using TapAndPayTheme.
        setStyle(STYLE_NO_TITLE, R.style.TapAndPayTheme);
    }

    /**
     * {@inheritDoc}
     */
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The inflated layout must contain the tp_progress image that onViewCreated animates.
        return inflater.inflate(R.layout.tokenization_fragment, container, false);
    }

    /**
     * {@inheritDoc}
     */
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both ids are saved under the keys onViewCreated restores, so a recreated fragment does
        // not start a second session.
        outState.putString("wallet_id", this.walletId);
        outState.putString("server_session_id", this.serverSessionId);
    }

    /**
     * {@inheritDoc}
     */
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The progress drawable must be Animatable, or the cast throws ClassCastException.
        ImageView progress = view.findViewById(R.id.tp_progress);
        ((Animatable) progress.getDrawable()).start();
        // Enforces creation through newInstance, which is the only place the "request" argument is
        // set.
        if (this.getArguments() == null || this.getArguments().getParcelable("request") == null) {
            throw new IllegalStateException(
                    "Fragment must be initialized through newInstance()");
        } else {
            this.request =
                    (CreatePushProvisionSessionRequest) this.getArguments().getParcelable("request");
            // Restoring the ids before the check below decides whether a new session is started.
            if (savedInstanceState != null) {
                this.walletId = savedInstanceState.getString("wallet_id");
                this.serverSessionId = savedInstanceState.getString("server_session_id");
            }

            // Creation runs only when both ids are null. For example, after a rotation that
            // follows onSessionCreated, serverSessionId is restored as non-null, so no second
            // session is created and the host can go on to completePushProvisionSession.
            if (this.walletId == null && this.serverSessionId == null) {
                TaskApiCall.Builder builder = TaskApiCall.builder();
                zzah client = (zzah) tapAndPayClient;
                // The read with method key 2103 runs first, and its result is stored as walletId.
                // The session read runs only after it succeeds, so walletId is already set when
                // the creation result reaches its requireNonNull check.
                client
                        .doRead(builder.run(new zzs(client)).setMethodKey(2103).build())
                        .addOnSuccessListener(
                                walletId -> {
                                    this.walletId = (String) walletId;
                                    TaskApiCall.Builder sessionBuilder = TaskApiCall.builder();
                                    zzah sessionClient = (zzah) tapAndPayClient;
                                    // The second read carries the request, feature zzm and method
                                    // key 2107, and yields the PendingIntent for the creation
                                    // launcher.
                                    sessionClient
                                            .doRead(
                                                    sessionBuilder.run(new zzh(sessionClient, request))
                                                            .setFeatures(com.google.android.gms.tapandpay.zza.zzm)
                                                            .setMethodKey(2107)
                                                            .build())
                                            .addOnSuccessListener(
                                                    intent -> {
                                                        // This local shadows the request field inside the
                                                        // lambda; it only wraps the PendingIntent for the
                                                        // launcher.
                                                        IntentSenderRequest request =
                                                                new IntentSenderRequest.Builder((PendingIntent) intent).build();
                                                        createSessionLauncher.launch(request);
                                                    })
                                            .addOnFailureListener(
                                                    e -> {
                                                        // A failed session read is cast to ApiException and
                                                        // reported as NO_TOKEN and NO_CARD, so
                                                        // onSessionCreated is never reached.
                                                        Log.e("PushProvisionSessFrag", "Error creating session", e);
                                                        callback.onComplete(
                                                                new PushProvisionResult(
                                                                        PushProvisionResult.TokenResult.NO_TOKEN,
                                                                        PushProvisionResult.CardResult.NO_CARD,
                                                                        null,
                                                                        (ApiException) e));
                                                    });
                                })
                        .addOnFailureListener(
                                e -> {
                                    // A failed first read stops the chain before the session read,
                                    // and the failure is reported through onComplete in the same
                                    // form.
                                    Log.e("PushProvisionSessFrag", "Error getting wallet id", e);
                                    callback.onComplete(
                                            new PushProvisionResult(
                                                    PushProvisionResult.TokenResult.NO_TOKEN,
                                                    PushProvisionResult.CardResult.NO_CARD,
                                                    null,
                                                    (ApiException) e));
                                });
            }
        }
    }
}
