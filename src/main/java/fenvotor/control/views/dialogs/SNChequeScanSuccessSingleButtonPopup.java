/*
 * Shows a full-screen translucent success popup with a title, a success sign and one button,
 * styled from a SNChequePopupUICustomization. showPopup builds a new inner Dialog from the weakly
 * held context. It draws the sign either from a custom drawable resource or by coloring the
 * default SNAbstractChequeSuccessView. The button only forwards clicks to btnListener and leaves
 * the popup open; the overridden dismiss closes the inner dialog. setUiCustomization has to run
 * before showPopup, which reads uiCustomization without a null check.
 */
package fenvotor.control.views.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import fenvotor.control.models.uicustomization.SNChequePopupUICustomization;
import fenvotor.control.views.buttons.SNIphoneViewClickImitator;
import fenvotor.control.views.successview.SNAbstractChequeSuccessView;
import fenvotor.ocr.common.SNUtils;
import fenvotor.scanovateimaging.R;

public class SNChequeScanSuccessSingleButtonPopup extends Dialog {

    private static final String TAG = SNChequeScanSuccessSingleButtonPopup.class.getName();

    /**
     * showPopup dereferences this with get(), so the context must still be reachable when
     * showPopup runs.
     */
    private WeakReference<Context> context;
    private SNChequePopupUICustomization uiCustomization;
    private Dialog popup = null;
    /**
     * A concrete class with a no-op onClick; callers subclass it and override onClick.
     */
    public static class SNChequeScanSuccessDialogButtonListener {
        public void onClick(View v){}
    }
    /**
     * Public and may stay null; the click handler checks it before calling.
     */
    public SNChequeScanSuccessDialogButtonListener btnListener;

    public SNChequeScanSuccessSingleButtonPopup(Context context){
        super(context);
        this.context = new WeakReference<>(context);
    }


    public void setUiCustomization(SNChequePopupUICustomization uiCustomization) {
        // A null argument falls back to a default customization, so showPopup always has an object
        // to read.
        this.uiCustomization = uiCustomization == null ? new SNChequePopupUICustomization(): uiCustomization;
    }


    @SuppressLint("ClickableViewAccessibility")
    public void showPopup(String title, String buttonText)
    {
        this.popup = new Dialog(this.context.get(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.popup.setContentView(R.layout.sn_cheque_scan_success_popup);
        this.popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // set animation type
        this.popup.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        Resources resources = this.context.get().getResources();

        TextView titleTV = this.popup.findViewById(R.id.snSuccessDialogTitle);
        SNUtils.applyFontAndSizeForTextView(this.getContext(), this.uiCustomization.getTitleFont(),  "fonts/Assistant-Bold.ttf", titleTV);
        titleTV.setText(title);
        titleTV.setTextColor(SNUtils.getAbsoluteColorFromResource(resources, this.uiCustomization.getTitleTextColor()));


        ConstraintLayout root = this.popup.findViewById(R.id.snInnerConstraintLayout);
        root.setBackground(SNUtils.newDrawableWithBackgroundAndRadius(SNUtils.getAbsoluteColorFromResource(resources,
                this.uiCustomization.getBackgroundColor()), this.uiCustomization.getCornerRadius()));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            root.setClipToOutline(true);
        }
        SNAbstractChequeSuccessView chequeSuccessView = this.popup.findViewById(R.id.snChequeSuccessView);
        // Custom drawable for success sign should be used
        if(this.uiCustomization.getSuccessSignImage() != 0){

            Drawable successSignDrawable = resources.getDrawable(this.uiCustomization.getSuccessSignImage());
            // A null drawable also falls back to the default drawn sign.
            if(successSignDrawable == null){
                this.drawChequeSuccessView(chequeSuccessView);
            }
            else {
                // The view is flagged as using an image background before the drawable is set, and
                // then redrawn.
                chequeSuccessView.setIsImageDrawableUsedAsBackground(true);
                chequeSuccessView.setBackground(successSignDrawable);
                chequeSuccessView.invalidate();
            }
        }
        // default success sign
        else {
            this.drawChequeSuccessView(chequeSuccessView);
        }

        View borderLine = this.popup.findViewById(R.id.snChequeScanSuccessDialogLine);
        borderLine.setBackgroundColor(SNUtils.getAbsoluteColorFromResource(resources, this.uiCustomization.getButtonTopEdgeColor()));

        Button actionButton = this.popup.findViewById(R.id.snChequeScanSuccessBtn);
        actionButton.setOnTouchListener(new SNIphoneViewClickImitator());
        SNUtils.applyFontAndSizeForTextView(this.getContext(), this.uiCustomization.getButtonFont(),  "fonts/Assistant-SemiBold.ttf", actionButton);
        actionButton.setText(buttonText);
        actionButton.setTextColor(SNUtils.getAbsoluteColorFromResource(resources, this.uiCustomization.getButtonTextColor()));
        actionButton.setBackgroundColor(SNUtils.getAbsoluteColorFromResource(resources, this.uiCustomization.getButtonBackgroundColor()));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks only reach the listener; the popup stays open until dismiss is called.
                if(btnListener != null){
                    btnListener.onClick(v);
                }
            }
        });
        // Back press and outside taps do nothing, so within this class only dismiss closes the
        // popup.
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
     * Colors the default drawn sign. These two values are passed as stored, without going through
     * getAbsoluteColorFromResource as the other colors do.
     */
    private void drawChequeSuccessView(SNAbstractChequeSuccessView chequeSuccessView){
        chequeSuccessView.setBackgroundCircleColor(this.uiCustomization.getSuccessSignBackgroundColor());
        chequeSuccessView.setSuccessSignColor(this.uiCustomization.getSuccessSignColor());
        chequeSuccessView.invalidate();
    }

    @Override
    public void dismiss(){
        if(this.popup != null){
            this.popup.dismiss();
        }
    }
}
