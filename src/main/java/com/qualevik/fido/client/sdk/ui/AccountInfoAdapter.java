package com.qualevik.fido.client.sdk.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fidosdklib.R;

public class AccountInfoAdapter extends ArrayAdapter<AccountInfo> {

    public AccountInfoAdapter(Context context, AccountInfo[] accountInfos) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, accountInfos);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Get data item for this position
        AccountInfo accountInfo = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // attachToRoot is false because the list view adds the row itself; parent is passed
            // only so the row gets layout params from it.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_user_account_info, parent, false);
        }

        // Set the data item into the tag for future use
        convertView.setTag(accountInfo);

        // Lookup view for data population
        TextView userAccountId = (TextView) convertView.findViewById(R.id.user_account_id);

        // Populate the data into the template view using the data object
        userAccountId.setText(accountInfo.getUserName());

        // Return the completed view to render on screen
        return convertView;
    }

}
