/*
 * Reads the account list from the starting intent and shows it as a list. A tap returns that
 * account to the caller as JSON and closes the screen. One Gson instance both decodes the input
 * and encodes the result.
 */
package com.qualevik.fido.client.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fidosdklib.R;
import com.google.gson.Gson;

/**
 * The default screen of UserAccountChooser: lists the accounts ("userAccountInfos", JSON) and
 * returns the chosen one as "chosenUserAccount" (JSON).
 */
public class ChooseAccountActivity extends BaseUIActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Gson gson = new Gson();
        // The list is decoded once here. The click handler indexes this same array, so list
        // positions must line up with array positions.
        final AccountInfo[] accounts = gson.fromJson(getIntent().getStringExtra("userAccountInfos"), AccountInfo[].class);

        setContentView(R.layout.activity_uaf_choose);
        ListView list = findViewById(R.id.uaf_choices);
        list.setAdapter(new AccountInfoAdapter(this, accounts));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen account is encoded back to JSON, so the caller gets a string extra
                // and not an object.
                setResult(RESULT_OK, new Intent().putExtra("chosenUserAccount", gson.toJson(accounts[position])));
                finish();
            }
        });
    }
}
