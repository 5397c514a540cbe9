/*
 * Shows a back button on the left or right side of its layout and sends its clicks to a listener
 * supplied by the host. onCreateView inflates the layout and picks the left arrow view and left
 * container button as defaults. drawBackButtonView then applies a customization's side, colour and
 * shape, plus the stored background colour. The listener is attached when it is set and again when
 * the side is chosen, so the host may supply it before or after drawing.
 */
package fenvotor.control.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import fenvotor.control.models.uicustomization.SNChequeBackButtonViewUICustomization;
import fenvotor.control.views.snarrow.SNBackButtonView;
import fenvotor.ocr.common.SNUtils;
import fenvotor.scanovateimaging.R;

/**
 * Fragment that holds sn view.
 */

public class SNChequeBackButtonViewFragment extends Fragment {

    private SNBackButtonView snBackButtonViewLeftView;
    private SNBackButtonView snBackButtonViewRightView;
    /**
     * The arrow view in use, which starts as the left view and switches to the right one only for
     * SNSide.RIGHT.
     */
    private SNBackButtonView snChosenBackButtonView;
    private Button snBackButtonViewContainerLeftBtn;
    private Button snBackButtonViewContainerRightBtn;
    /**
     * The button that receives the click listener; it follows the same left-or-right choice as the
     * arrow view.
     */
    private Button snChosenBackViewContainerBtn;
    /**
     * A resource reference that SNUtils.getAbsoluteColorFromResource resolves during drawing. It
     * is read only in drawBackButtonView, so it must be set before that call.
     */
    private int backgroundColor;
    private View.OnClickListener onBackBtnClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sn_cheuqe_back_arrow_fragment, container, false);
        findViews(view);
        return view;
    }


    private void findViews(View view) {
        snBackButtonViewContainerLeftBtn = view.findViewById(R.id.snChequeBackButtonViewContainerLeftBtn);
        snBackButtonViewContainerRightBtn = view.findViewById(R.id.snChequeBackButtonViewContainerRightBtn);
        // Left is the default side until determineBackButtonViewSide picks the right one.
        snChosenBackViewContainerBtn = snBackButtonViewContainerLeftBtn;
        snBackButtonViewRightView = view.findViewById(R.id.snChequeBackButtonViewRight);
        snBackButtonViewLeftView = view.findViewById(R.id.snChequeBackButtonViewLeft);
        snChosenBackButtonView = snBackButtonViewLeftView;
    }

    /**
     * Needs the view built by onCreateView, because both getView() and the chosen arrow view must
     * exist before this runs.
     */
    public void drawBackButtonView(SNChequeBackButtonViewUICustomization snBackButtonViewUICustomization) {
        // The side is resolved first so that colour and shape go to the arrow that will be
        // visible.
        determineBackButtonViewSide(snBackButtonViewUICustomization.getSide());
        snChosenBackButtonView.setColor(snBackButtonViewUICustomization.getColor());
        getView().setBackgroundColor(SNUtils.getAbsoluteColorFromResource(getResources(), backgroundColor));
        snChosenBackButtonView.setShape(snBackButtonViewUICustomization.getShape());
        // Forces a redraw so the new colour, shape and side show at once.
        snChosenBackButtonView.invalidate();
    }

    private void determineBackButtonViewSide(SNChequeBackButtonViewUICustomization.SNSide snSide) {
        // Only RIGHT changes the selection; any other side keeps the left defaults and leaves
        // visibility as the layout set it.
        if (snSide == SNChequeBackButtonViewUICustomization.SNSide.RIGHT) {
            snChosenBackViewContainerBtn = snBackButtonViewContainerRightBtn;
            snChosenBackButtonView = snBackButtonViewRightView;
            if(snChosenBackButtonView != null) {
                snChosenBackButtonView.setVisibility(View.VISIBLE);
            }
            if(snBackButtonViewLeftView != null) {
                snBackButtonViewLeftView.setVisibility(View.INVISIBLE);
            }
            if(snBackButtonViewContainerLeftBtn != null) {
                snBackButtonViewContainerLeftBtn.setVisibility(View.INVISIBLE);
            }
        }

        if (snChosenBackViewContainerBtn != null) {
            // Reattaches the listener, since setOnBackBtnClickListener may have run before the
            // chosen button changed.
            snChosenBackViewContainerBtn.setOnClickListener(onBackBtnClickListener);
            snChosenBackViewContainerBtn.setVisibility(View.VISIBLE);
        }
        snChosenBackButtonView.setSide(snSide);
    }

    public void setOnBackBtnClickListener(View.OnClickListener onBackBtnClickListener) {
        this.onBackBtnClickListener = onBackBtnClickListener;
        // This is null before onCreateView; in that case the stored listener is attached later in
        // determineBackButtonViewSide.
        if (snChosenBackViewContainerBtn != null) {
            snChosenBackViewContainerBtn.setOnClickListener(onBackBtnClickListener);
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
