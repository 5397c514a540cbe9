package com.qualevik.fido.client.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fidosdklib.R;

/**
 * Each row shows one authenticator set as joined titles with one icon.
 */
public class AuthenticatorSetAdapter extends ArrayAdapter<Authenticator[]> {

    public AuthenticatorSetAdapter(Context context, Authenticator[][] authenticatorSets) {
        super(context, 0, authenticatorSets);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Get data item for this position
    	Authenticator[] authenticatorSet = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view 
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_authenticator_set, parent, false);
        }
        // Set the data item into the tag for future use 
        convertView.setTag(authenticatorSet);
        // Lookup view for data population
        ImageView authenticatorIcon = (ImageView) convertView.findViewById(R.id.auth_icon);
        TextView authenticatorTitle = (TextView) convertView.findViewById(R.id.auth_name);
        StringBuilder authenticatorTitleStringBuilder = new StringBuilder();
        int i = 0;
        //Skip authenticators with user verification 512 unless alone in the set; if the first one is skipped, show the second one's icon
        int authLength = authenticatorSet.length;
        int choosableAuth = 0;
        for (int j=0; j<authLength; j++) {
            if (authenticatorSet[j].getUserVerification() == 512L) {
            	if (authenticatorSet.length != 1) {
            	    if (j == 0) {
            	        i = 1;
            		}
            		continue;
            	} else {
                    authenticatorTitleStringBuilder.append(authenticatorSet[j].getTitle());
            	}
            } else {
                // The separator goes only between titles actually shown. Example: titles A (512),
                // B, C give "B &\nC", with the icon from B.
                if (choosableAuth > 0) {
                    authenticatorTitleStringBuilder.append(" &\n");
                }
                authenticatorTitleStringBuilder.append(authenticatorSet[j].getTitle());
            }
            choosableAuth++;
        }
        
        // Populate the data into the template view using the data object 
        authenticatorTitle.setText(authenticatorTitleStringBuilder.toString());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        // Everything after the first comma of the icon string is Base64-decoded; with no comma,
        // indexOf gives -1 and the whole string is decoded.
        int beginIndex = authenticatorSet[i].getIcon().indexOf(',');
        byte[] decodedImage = Base64.decode(authenticatorSet[i].getIcon().substring(beginIndex+1), 0);
        Bitmap bitmap = null;
        bitmap = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length, options);
        authenticatorIcon.setImageBitmap(bitmap);
        // Return the completed view to render on screen
        return convertView;
    }
}
