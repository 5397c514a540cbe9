package com.qualevik.fido.client.sdk.transaction;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fidosdklib.R;

public class TransactionUtils {

    /**
     * Decodes the transaction content to text or an image. Interprets the following content types:
     *
     * text/plain: decoded to text
     * image/png:  decoded to Java Bitmap object
     *
     * If the supplied transaction or its content type is null then a null pointer exception is thrown.
     * Errors encountered during content decoding are returned in the TransactionContent object.
     *
     * @param transaction transaction object containing data to be presented to user
     * @return TransactionContent object containing content data in decoded format
     */
    public static TransactionContent getTransactionContent(Transaction transaction) {
        if (transaction == null) {
            throw new NullPointerException("transaction is null.");
        }
        TransactionContent.Type type = TransactionContent.Type.Unknown;
        String errMsg = null;
        // Resources are read from the SDK context, so SdkState must hold a context before this is
        // called.
        Resources res = SdkState.getInstance().getContext().getResources();

        // Determine the content type; unrecognised types are reported as errors
        switch (transaction.contentType) {
            case "image/png":
                type = TransactionContent.Type.PngImage;
                break;

            case "text/plain":
                type = TransactionContent.Type.Text;
                break;

            default:
                errMsg = String.format(res.getString(R.string.unhandled_transaction_content_type), transaction.contentType);
                Logger.error(errMsg);
                return new TransactionContent(TransactionContent.Type.Unknown, errMsg);
        }

        // A missing content string is reported with the recognised type kept.
        if (transaction.content == null) {
            errMsg = res.getString(R.string.null_transaction_content);
            Logger.error(errMsg);
            return new TransactionContent(type, errMsg);
        }

        // Decode content string based on contentType
        try {
            // Only text/plain and image/png reach this point. Unrecognised types returned above.
            switch (transaction.contentType) {
                case "text/plain":
                    byte[] decodedBytes = UafMessageUtils.decodeBase64URL(transaction.content);
                    // Uses the platform default charset, which is UTF-8 on Android.
                    String decodedText = new String(decodedBytes);
                    return new TransactionContent(decodedText);

                case "image/png":
                    decodedBytes = UafMessageUtils.decodeBase64URL(transaction.content);
                    Bitmap img = null;
                    try {
                        // BitmapFactory returns null rather than throwing for undecodable bytes,
                        // so a null img is reported as an error below.
                        img = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                    } catch (Exception e) {
                        errMsg = res.getString(R.string.invalid_png_image_transaction_content);
                        Logger.error(errMsg);
                        Logger.error(Logger.stackTraceToString(e));
                        return new TransactionContent(type, errMsg);
                    }
                    if (img == null) {
                        errMsg = res.getString(R.string.invalid_png_image_transaction_content);
                        Logger.error(errMsg);
                        return new TransactionContent(type, errMsg);
                    }
                    return new TransactionContent(type, img);
                default:
                    return new TransactionContent(TransactionContent.Type.Unknown, "Programming error. This line should never be reached");
            }
        } catch (Exception ex) {
            errMsg = "Failed to decode transaction content: " + ex.getMessage();
            Logger.error(errMsg);
            Logger.error(Logger.stackTraceToString(ex));
            return new TransactionContent(type, errMsg);
        }
    }

}
