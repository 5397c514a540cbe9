/*
 * Builds and shows a full-screen translucent failure popup with a title, a message and one button,
 * styled from a SNChequePopupUICustomization. Each show call creates a new inner Dialog from the
 * weakly held context and fills the single-button layout. The button calls the listener passed to
 * setOnClickListener and then dismisses the popup. setUiCustomization has to run before show,
 * because show reads uiCustomization directly.
 */
package fenvotor.control.views.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import androidx.annotation.LayoutRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import fenvotor.control.models.uicustomization.SNChequePopupUICustomization;
import fenvotor.control.views.buttons.SNIphoneViewClickImitator;
import fenvotor.ocr.common.SNUtils;
import fenvotor.scanovateimaging.R;

public class SNChequeScanFailSingleButtonPopup extends Dialog {

    private static final String TAG = SNChequeScanFailSingleButtonPopup.class.getName();

    /**
     * show dereferences this with get(), so the context must still be reachable when show runs.
     */
    private WeakReference<Context> context;
    private SNChequePopupUICustomization uiCustomization;
    private Dialog popup;
    @LayoutRes
    private int layoutRes;
    /**
     * May be null, in which case the button only dismisses the popup.
     */
    private View.OnClickListener onClickListener;

    public SNChequeScanFailSingleButtonPopup(Context context){
        super(context);
        this.context = new WeakReference<>(context);
        this.layoutRes = R.layout.sn_cheque_scan_fail_popup_single_button;
    }

    public void setUiCustomization(SNChequePopupUICustomization uiCustomization) {
        // A null argument falls back to a default customization, so show always has an object to
        // read.
        this.uiCustomization = uiCustomization == null ? new SNChequePopupUICustomization(): uiCustomization;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void show(String title, String message, String actionButtonText){
        // The translucent full-screen theme and the transparent window background below leave only
        // the rounded root visible.
        this.popup = new Dialog(this.context.get(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        final Resources resources = this.context.get().getResources();

        this.popup.setContentView(this.layoutRes);
        if(this.popup.getWindow() != null){
            this.popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // set animation type
            this.popup.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        TextView titleTV = this.popup.findViewById(R.id.snChequeScanAlertDialogTitleTextView);
        titleTV.setTextColor(SNUtils.getAbsoluteColorFromResource(this.popup.getContext().getResources(), this.uiCustomization.getTitleTextColor()));
        titleTV.setText(title);
        SNUtils.applyFontAndSizeForTextView(this.getContext(), this.uiCustomization.getTitleFont(),  "fonts/Assistant-Bold.ttf", titleTV);

        TextView messageTV = this.popup.findViewById(R.id.snChequeScanAlertDialogMessageTextView);
        messageTV.setTextColor(SNUtils.getAbsoluteColorFromResource(this.popup.getContext().getResources(), this.uiCustomization.getMessageTextColor()));
        SNUtils.applyFontAndSizeForTextView(this.getContext(), this.uiCustomization.getMessageFont(),  "fonts/Assistant-Regular.ttf", messageTV);
        messageTV.setText(message);

        ConstraintLayout root = this.popup.findViewById(R.id.snChequeFailDialogCL);
        root.setBackground(SNUtils.newDrawableWithBackgroundAndRadius(SNUtils.getAbsoluteColorFromResource(this.popup.getContext().getResources(),
                this.uiCustomization.getBackgroundColor()), this.uiCustomization.getCornerRadius()));
        // Clipping to the outline keeps children inside the rounded corners; the method exists
        // only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            root.setClipToOutline(true);
        }
        int buttonTextColor = SNUtils.getAbsoluteColorFromResource(this.popup.getContext().getResources(), this.uiCustomization.getButtonTextColor());
        int buttonBackgroundColor = SNUtils.getAbsoluteColorFromResource(this.popup.getContext().getResources(), this.uiCustomization.getButtonBackgroundColor());

        Button actionButton = this.popup.findViewById(R.id.snChequeScanAlertDialogBtnMain);
        actionButton.setTextColor(buttonTextColor);
        actionButton.setBackgroundColor(buttonBackgroundColor);
        SNUtils.applyFontAndSizeForTextView(this.getContext(), this.uiCustomization.getButtonFont(),  "fonts/Assistant-SemiBold.ttf", actionButton);
        actionButton.setText(actionButtonText);
        actionButton.setOnTouchListener(new SNIphoneViewClickImitator());
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, while the popup is still on screen.
                if(SNChequeScanFailSingleButtonPopup.this.onClickListener != null){
                    SNChequeScanFailSingleButtonPopup.this.onClickListener.onClick(v);
                }
                popup.dismiss();
            }
        });

        View topLineView = this.popup.findViewById(R.id.snChequeScanFailDialogLineTop);
        // This layout has only a top divider, colored with the button top-edge color.
        int topLineColor = SNUtils.getAbsoluteColorFromResource(resources, this.uiCustomization.getButtonTopEdgeColor());
        topLineView.setBackgroundColor(topLineColor);

        // Back press and outside taps do nothing, so within this class the button is the only way
        // to close the popup.
        this.popup.setCancelable(false);

        // If the context's window can no longer host a dialog, the BadTokenException is logged and
        // nothing is shown.
        try {
            this.popup.show();
        }
        catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * The field is read at click time, so a listener set after show still takes effect.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
