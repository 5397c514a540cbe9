/*
 * Shows a transaction's details by writing it as JSON to a private file and launching
 * DisplayTransactionActivity for a result. The result later arrives through processActivityResult,
 * which deletes the file and reports through the callback saved at launch. displayTransaction must
 * run first, because results are ignored while no callback is held. The callback and transaction
 * fields are the state shared between the two calls and are cleared once a matching result is
 * handled.
 */
package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qualevik.fido.client.sdk.core.IDisplayTransaction;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.google.gson.Gson;

import java.io.FileOutputStream;

/**
 * <p>
 * Provides a default UI implementation for displaying the current transaction details.
 * </p>
 */
public class TransactionDisplayer extends AbstractFidoSdkUI implements IDisplayTransaction {

    /**
     * Name of the file the transaction is stored in while its details are shown
     */
    public static final String TX_FILENAME = "txc.dat";

    /**
     * Set only after the activity is launched; null means no display is pending.
     */
    IDisplayTransactionCallback callback;
    Transaction transaction;
    private Gson gson = new Gson();

    /**
     * Constructor
     *
     * @param activity   The current activity
     * @param requestCode The request code
     */
    public TransactionDisplayer(Activity activity, int requestCode) {
        super(activity, requestCode);
    }

    @Override
    public void displayTransaction(Transaction tx, IDisplayTransactionCallback callback) {

        // When the base UI is not initialised, nothing happens and the callback is never called.
        if (!isInitialised()) {
            return;
        }

        // On a storage failure the callback has already been told, so the activity is not
        // launched.
        if (!storeTransaction(tx, callback)) {
            return;
        }

        Intent intent = new Intent(getActivity(), DisplayTransactionActivity.class);
        getActivity().startActivityForResult(intent, getRequestCode());
        this.callback = callback;
        this.transaction = tx;
    }

    private boolean storeTransaction(Transaction tx, IDisplayTransactionCallback callback) {

        FileOutputStream os = null;

        try {
            // MODE_PRIVATE replaces any earlier file of this name, so only the latest transaction
            // is kept.
            os = SdkState.getInstance().getContext().openFileOutput(TX_FILENAME, Context.MODE_PRIVATE);
            os.write(gson.toJson(tx).getBytes());
        }
        catch (Throwable t) {
            Log.e("SampleRpApp", "Failed to store transaction data", t);
            callback.onDisplayTransactionFailed("Failed to store transaction data");
            return false;
        }
        finally {
            // A close failure is treated like a write failure and reported through the callback
            // the same way.
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Throwable t) {
                Log.e("SampleRpApp", "Failed to store transaction data", t);
                callback.onDisplayTransactionFailed("Failed to store transaction data");
                return false;
            }
        }

        return true;
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives with no pending display is ignored.
        if (this.callback == null) {
            return;
        }
        if (requestCode == getRequestCode()) {
            // The file is deleted for any result code once the request code matches.
            SdkState.getInstance().getContext().deleteFile(TX_FILENAME);
            switch (resultCode) {
                case Activity.RESULT_OK:
                    callback.onDisplayTransactionComplete(transaction);
                    break;
                // A cancel still counts as completion but passes null instead of the transaction.
                case Activity.RESULT_CANCELED:
                    callback.onDisplayTransactionComplete(null);
                    break;
            }
            // Any other result code reaches no callback, yet this state is still cleared, so later
            // results are ignored until the next display.
            this.callback = null;
            this.transaction = null;
        }
    }
}
