package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;
import android.content.Intent;

import com.qualevik.fido.client.sdk.core.IChooseAccount;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fidosdklib.R;
import com.google.gson.Gson;

/**
 * <p>
 * Provides a default UI implementation for choosing a user from a list of available SDK user accounts.
 * </p>
 * <p>
 * Simply launches the {@link com.qualevik.fido.client.sdk.ui.ChooseAccountActivity} to capture
 * the account data.
 * </p>
 */
public class UserAccountChooser extends AbstractFidoSdkUI implements IChooseAccount {

    IChooseAccountCallback callback;
    AccountInfo chosenAccount;

    private Gson gson = new Gson();

    /**
     * Constructor
     * @param activity   The current activity
     * @param requestCode The request code
    */
    public  UserAccountChooser(Activity activity, int requestCode) {
        super(activity, requestCode);
    }

    @Override
    public void chooseAccount(AccountInfo[] accountInfos, IChooseAccountCallback callback) {

        if (!isInitialised()) {
            return;
        }

        // Cleared first so getUserName returns null until this request completes with a choice.
        this.chosenAccount = null;

        Intent intent = new Intent(getActivity(), ChooseAccountActivity.class);
        // The accounts are passed as JSON. The result is read back as JSON under
        // "chosenUserAccount".
        intent.putExtra("userAccountInfos", gson.toJson(accountInfos));
        getActivity().startActivityForResult(intent, getRequestCode());
        this.callback = callback;
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results that arrive when no choice is pending are ignored.
        if (callback == null) {
            return;
        }
        if (requestCode == getRequestCode())
        {
            switch (resultCode)
            {
                case Activity.RESULT_OK: {
                    final String userNameKey = "chosenUserAccount";
                    String selectedAccount = data.getStringExtra(userNameKey);
                    if (selectedAccount == null) {
                        // OK without a chosen account completes with null rather than reporting a
                        // failure.
                        callback.onChooseAccountComplete(null);
                    }
                    else {
                        chosenAccount = gson.fromJson(selectedAccount, AccountInfo.class);
                        callback.onChooseAccountComplete(chosenAccount);
                    }
                    break;
                }
                // A cancel is reported as a failure with a localized message, not as completion
                // with null.
                case Activity.RESULT_CANCELED:
                    if (callback != null) {
                        callback.onChooseAccountFailed(SdkState.getInstance().getContext().getString(R.string.ui_activity_unexpected_cancel));
                    }
                    break;
            }

            // Cleared for every result with this request code, so an unhandled result code ends
            // the request without any callback.
            this.callback= null;
        }
    }

    /**
     * Convenience method to get the user name of the chosen account.
     * @return Chosen account user name
     */
    public String getUserName() {
        // Null until an account has been chosen, and again while a new choice is pending.
        return (chosenAccount != null) ? chosenAccount.getUserName() : null;
    }
}
