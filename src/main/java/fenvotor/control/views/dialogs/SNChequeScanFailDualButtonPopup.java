/*
 * Builds and shows a full-screen translucent failure popup with a title, a message and one or two
 * buttons, styled from a SNChequePopupUICustomization. Each show call creates a new inner Dialog
 * from the weakly held context, inflates the layout chosen by the constructor or setLayoutRes, and
 * applies colors, fonts, corner radius and press feedback. Each button forwards its click to
 * btnListener and then dismisses that inner dialog. setUiCustomization has to run before show,
 * because show reads uiCustomization without a null check. The dialog that appears is the inner
 * one, not this object.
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

public class SNChequeScanFailDualButtonPopup extends Dialog {

    private static final String TAG = SNChequeScanFailDualButtonPopup.class.getName();

    /**
     * show dereferences this with get(), so the context must still be reachable when show runs.
     */
    private WeakReference<Context> context;
    private SNChequePopupUICustomization uiCustomization;
    private Dialog popup;
    @LayoutRes
    private int layoutRes;
    /**
     * Callbacks for the two buttons; the popup dismisses itself after either callback returns.
     */
    public interface SNChequeScanFailDialogButtonListener {
        void onMainButtonClick(View v);
        void onOptionalButtonClick(View v);
    }
    /**
     * Public and may stay null; each click checks it before calling.
     */
    public SNChequeScanFailDialogButtonListener btnListener;
    public SNChequeScanFailDualButtonPopup(Context context){
        super(context);
        this.context = new WeakReference<>(context);
        // This is the default layout. A layout passed to setLayoutRes must contain every view id
        // that show looks up.
        this.layoutRes = R.layout.sn_cheque_scan_fail_popup_dual_button;
    }

    public void setUiCustomization(SNChequePopupUICustomization uiCustomization) {
        // A null argument falls back to a default customization, so show always has an object to
        // read.
        this.uiCustomization = uiCustomization == null ? new SNChequePopupUICustomization(): uiCustomization;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void show(String title, String message, String actionButtonText, String optionalActionText){
        // The translucent full-screen theme and the transparent window background below leave only
        // the rounded root visible as the card.
        this.popup = new Dialog(this.context.get(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        Resources resources = this.context.get().getResources();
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
                if(SNChequeScanFailDualButtonPopup.this.btnListener != null){
                    SNChequeScanFailDualButtonPopup.this.btnListener.onMainButtonClick(v);
                }
                popup.dismiss();
            }
        });

        View topLineView = this.popup.findViewById(R.id.snChequeScanFailDialogLineTop);
        View bottomLineView = this.popup.findViewById(R.id.snChequeScanFailDialogLineBottom);


        // Both divider lines use the button top-edge color.
        int topLineColor = SNUtils.getAbsoluteColorFromResource(resources, this.uiCustomization.getButtonTopEdgeColor());
        // set border line top color
        topLineView.setBackgroundColor(topLineColor);
        // set border line bottom color
        bottomLineView.setBackgroundColor(topLineColor);

        Button optionalActionButton = this.popup.findViewById(R.id.snChequeScanAlertDialogBtnSecondary);
        // An empty optional text hides the second button and its divider, leaving a single-button
        // popup. A null text throws NullPointerException here.
        if(optionalActionText.isEmpty()) {
            bottomLineView.setVisibility(View.GONE);
            optionalActionButton.setVisibility(View.GONE);
        }
        else {
            // setBackground discards the color set earlier, so the next line applies the button
            // color again.
            actionButton.setBackground(resources.getDrawable(R.drawable.sn_cheque_dialog_rect_button));
            actionButton.setBackgroundColor(buttonBackgroundColor);

            SNUtils.applyFontAndSizeForTextView(this.getContext(), this.uiCustomization.getButtonFont(),  "fonts/Assistant-SemiBold.ttf", optionalActionButton);
            optionalActionButton.setVisibility(View.VISIBLE);
            optionalActionButton.setText(optionalActionText);
            optionalActionButton.setTextColor(buttonTextColor);
            optionalActionButton.setBackgroundColor(buttonBackgroundColor);

            optionalActionButton.setOnTouchListener(new SNIphoneViewClickImitator());
            optionalActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(SNChequeScanFailDualButtonPopup.this.btnListener != null){
                        SNChequeScanFailDualButtonPopup.this.btnListener.onOptionalButtonClick(v);
                    }
                    popup.dismiss();
                }
            });
        }

        // Back press and outside taps do nothing, so within this class the popup closes only
        // through a button.
        this.popup.setCancelable(false);

        // BadTokenException is thrown when the context's window can no longer host a dialog; it is
        // logged and the popup is not shown.
        try {
            this.popup.show();
        }
        catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes effect on the next show, which inflates whatever layout is set at that time.
     */
    public void setLayoutRes(@LayoutRes int layoutRes) {
        this.layoutRes = layoutRes;
    }
}
