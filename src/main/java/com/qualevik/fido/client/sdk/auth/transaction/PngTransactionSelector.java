/*
 * Chooses which transaction content from an authentication request to display, preferring PNG
 * images over plain text. A text/plain entry is taken only while nothing has been chosen yet. Any
 * image/png entry displaces a chosen text entry. Between two PNG entries, the one with greater bit
 * depth wins, and after that the one needing less scaling to fit the device screen. The screen
 * size is read lazily, once, when the first PNG entry is seen. UafProcessingException results from
 * any other content type, a missing or empty list, or a compared PNG without display
 * characteristics.
 */
package com.qualevik.fido.client.sdk.auth.transaction;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.Transaction;

public class PngTransactionSelector implements TransactionSelector {

    @Override
    public Transaction selectTransaction(AuthenticationRequest request) throws UafProcessingException {
        DisplaySize screenSize = null;
        Transaction preferredTransaction = null;
        if (request.transaction != null) {
            // take the highest colour depth with the smallest resize
            for (Transaction transaction : request.transaction) {
                switch (transaction.contentType) {
                    case "text/plain":
                        // Only the first text entry is kept; later text entries never replace it
                        // or a PNG.
                        if(preferredTransaction == null) {
                            preferredTransaction = transaction;
                        }
                        break;
                    case "image/png":
                        if (screenSize == null) {
                            screenSize = getScreenSize();
                        }
                        // A PNG replaces a text choice without any comparison, so PNG
                        // characteristics are only checked once two PNGs meet.
                        if (preferredTransaction == null || preferredTransaction.contentType.equals("text/plain")) {
                            preferredTransaction = transaction;
                        } else {
                            preferredTransaction = pickPreferredTransaction(preferredTransaction, transaction, screenSize);
                        }
                        break;
                    default:
                        // Unknown content types are rejected
                        Logger.error("Unrecognised transaction content type: " + transaction.contentType);
                        throw new UafProcessingException(com.qualevik.fido.client.sdk.core.Error.INVALID_TRANSACTION_CONTENT);
                }
            }
        }
        // Still null both when the request has no transaction list and when the list is empty.
        if (preferredTransaction == null) {
            Logger.error("Empty transaction array.");
            throw new UafProcessingException(com.qualevik.fido.client.sdk.core.Error.INVALID_TRANSACTION_CONTENT);
        }
        return preferredTransaction;
    }
    
    /**
     * Ties in both bit depth and scale keep the existing entry, so among equal PNGs the earliest
     * one in the request wins.
     */
    private Transaction pickPreferredTransaction(Transaction existingTransaction, Transaction newTransaction, DisplaySize screenSize) {
        if(newTransaction.tcDisplayPNGCharacteristics == null || existingTransaction.tcDisplayPNGCharacteristics == null) {
            Logger.error("No display PNG characteristics in transaction content.");
            throw new UafProcessingException(com.qualevik.fido.client.sdk.core.Error.INVALID_TRANSACTION_CONTENT);
        }
        
        // Pick the transaction with the highest colour depth
        if(newTransaction.tcDisplayPNGCharacteristics.bitDepth > existingTransaction.tcDisplayPNGCharacteristics.bitDepth) {
            return newTransaction;
        }
        if(newTransaction.tcDisplayPNGCharacteristics.bitDepth < existingTransaction.tcDisplayPNGCharacteristics.bitDepth) {
            return existingTransaction;
        }

        // Pick the transaction that requires the least amount of scaling
        double existingScaleFactor = calculateScaleFactor(existingTransaction, screenSize);
        double newScaleFactor = calculateScaleFactor(newTransaction, screenSize);
        if(newScaleFactor < existingScaleFactor) {
            return newTransaction;
        }
        return existingTransaction;
    }

    /**
     * Takes the smaller of the width and height ratios, the factor that makes the whole image fit,
     * and folds shrinking into the same range as enlarging. For a 1080x1920 screen, a 540x960
     * image gives ratios 2 and 2, so 2. A 2160x3840 image gives 0.5, which is inverted to 2. A
     * 1080x1920 image gives 1, the lowest possible result.
     */
    private double calculateScaleFactor(Transaction transaction, DisplaySize screenSize) {
        DisplaySize transactionSize = new DisplaySize((int)transaction.tcDisplayPNGCharacteristics.width, (int)transaction.tcDisplayPNGCharacteristics.height);
        double widthScale = (double)screenSize.getWidth() / transactionSize.getWidth();
        double heightScale = (double)screenSize.getHeight() / transactionSize.getHeight();
        double scale = Math.min(widthScale, heightScale);
        // Standardise the scale :  a scale of 0.5 requires the same amount of scaling as a scale of 2
        if(scale < 1) {
            scale = 1 / scale;
        }
        return scale;
    }

    private DisplaySize getScreenSize() {
        WindowManager wm = (WindowManager) SdkState.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        int screenWidth;
        int screenHeight;
        // Display.getSize exists from API level 13; older platforms fall back to the separate
        // width and height getters.
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            Display d = wm.getDefaultDisplay();
            screenWidth = d.getWidth();
            screenHeight = d.getHeight();
        }
        return new DisplaySize(screenWidth, screenHeight);
    }

    /**
     * Simple width and height pair, used for both the screen size and image sizes.
     */
    private class DisplaySize {

        private int width;
        private int height;

        public DisplaySize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
