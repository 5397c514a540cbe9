/*
 * Turns the AAID sets from the starting intent into authenticator objects for display, then
 * returns the AAIDs of the tapped set. The lookup is used only for the screen; the result carries
 * the original AAID strings, not the looked-up objects.
 */
package com.qualevik.fido.client.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fidosdklib.R;
import com.google.gson.Gson;

/**
 * The default screen of AuthenticatorChooser: lists the authenticator sets ("authenticatorSets",
 * JSON of their AAIDs) and returns the chosen set's AAIDs as "chosenAuthenticatorSet".
 */
public class ChooseAuthenticatorActivity extends BaseUIActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String[][] aaidSets = new Gson().fromJson(getIntent().getStringExtra("authenticatorSets"), String[][].class);
        // Each row's length follows its input set: [[a],[b,c]] gives rows of length 1 and 2, so
        // the array stays jagged.
        Authenticator[][] authenticatorSets = new Authenticator[aaidSets.length][];
        for (int i = 0; i < aaidSets.length; i++) {
            authenticatorSets[i] = new Authenticator[aaidSets[i].length];
            for (int j = 0; j < aaidSets[i].length; j++) {
                // Each AAID is looked up in the AuthenticatorStore singleton, in its original
                // order.
                authenticatorSets[i][j] = AuthenticatorStore.getInstance().getAuthenticator(aaidSets[i][j]);
            }
        }

        setContentView(R.layout.activity_uaf_choose);
        ListView list = findViewById(R.id.uaf_choices);
        list.setAdapter(new AuthenticatorSetAdapter(this, authenticatorSets));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes aaidSets, which has the same order as the sets given to the
                // adapter, so the tapped row's AAIDs are returned.
                setResult(RESULT_OK, new Intent().putExtra("chosenAuthenticatorSet", aaidSets[position]));
                finish();
            }
        });
    }
}
