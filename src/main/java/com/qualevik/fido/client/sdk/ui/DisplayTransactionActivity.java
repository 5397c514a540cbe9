/*
 * Reads the transaction JSON from the app-private file named by TransactionDisplayer.TX_FILENAME,
 * turns it into TransactionContent through TransactionUtils, and builds the screen from that one
 * value. Valid PNG content goes to the image view; anything else is shown as text, as an error
 * message, or as a fixed string when nothing could be read. Each button finishes the activity with
 * its own result code.
 */
package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.transaction.TransactionContent;
import com.qualevik.fido.client.sdk.transaction.TransactionUtils;
import com.qualevik.fidosdklib.R;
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
        setContentView(R.layout.activity_uaf_display_transaction);

        TransactionContent content;
        // Any failure here falls into the catch and leaves content null, so the screen shows the
        // null-content string: a missing file, malformed JSON, or an exception from
        // getTransactionContent. try-with-resources closes the reader either way.
        try (Reader reader = new InputStreamReader(openFileInput(TransactionDisplayer.TX_FILENAME))) {
            content = TransactionUtils.getTransactionContent(new Gson().fromJson(reader, Transaction.class));
        } catch (Exception e) {
            content = null;
        }

        // Only valid PNG content takes this branch; valid text, invalid content of any type, and
        // null all go to the text view.
        if (content != null && content.isValid() && content.getType() == TransactionContent.Type.PngImage) {
            ImageView image = findViewById(R.id.uaf_transaction_image);
            image.setImageBitmap(content.getImage());
            image.setVisibility(View.VISIBLE);
        } else {
            TextView text = findViewById(R.id.uaf_transaction_text);
            // Null gives the resource string, valid content its text, invalid content its error
            // message.
            text.setText(content == null ? getString(R.string.null_transaction_content)
                    : content.isValid() ? content.getText() : content.getErrorMessage());
        }

        // The confirm button only gets a listener and is only made visible here, for valid
        // content.
        if (content != null && content.isValid()) {
            answer(R.id.uaf_transaction_confirm, RESULT_OK).setVisibility(View.VISIBLE);
        }
        answer(R.id.uaf_transaction_cancel, RESULT_CANCELED);
    }

    /**
     * Sets the button's click to return the given result and close the screen. It returns the view
     * so the caller can change its visibility.
     */
    private View answer(int button, final int result) {
        View view = findViewById(button);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(result);
                finish();
            }
        });
        return view;
    }
}
