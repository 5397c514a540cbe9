package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.transaction.TransactionContent;
import com.qualevik.fido.client.sdk.transaction.TransactionUtils;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The default screen of TransactionDisplayer: shows the transaction it stored (text, or a PNG
 * image) and returns RESULT_OK when the user confirms it, RESULT_CANCELED otherwise. Content that
 * can't be shown is reported in its place and can only be cancelled.
 */
public class DisplayTransactionActivity extends BaseUIActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TransactionContent content;
        try (Reader reader = new InputStreamReader(openFileInput(TransactionDisplayer.TX_FILENAME))) {
            content = TransactionUtils.getTransactionContent(new Gson().fromJson(reader, Transaction.class));
        } catch (Exception e) {
            content = null;
        }

        if (content != null && content.isValid() && content.getType() == TransactionContent.Type.PngImage) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(content.getImage());
            layout.addView(image);
        } else {
            TextView text = new TextView(this);
            text.setText(content == null ? getString(com.qualevik.fidosdklib.R.string.null_transaction_content)
                    : content.isValid() ? content.getText() : content.getErrorMessage());
            layout.addView(text);
        }

        if (content != null && content.isValid()) {
            layout.addView(button(android.R.string.ok, RESULT_OK));
        }
        layout.addView(button(android.R.string.cancel, RESULT_CANCELED));
        setContentView(layout);
    }

    private Button button(int label, final int result) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(result);
                finish();
            }
        });
        return button;
    }
}
