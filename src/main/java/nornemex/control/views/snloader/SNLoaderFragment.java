/*
 * Hosts a loader view inside a ConstraintLayout inflated from the fragment layout.
 */
package nornemex.control.views.snloader;

import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.core.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nornemex.control.views.SNView;
import nornemex.hybridocr.R;

public class SNLoaderFragment extends Fragment {

    private ConstraintLayout mainCL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLoaderView = inflater.inflate(R.layout.sn_hybrid_ocr_loader_fragment, container, false);
        // mainCL is only assigned here, so show must not be called before the view is created.
        mainCL = fragmentLoaderView.findViewById(R.id.snLoaderFragmentMainCL);
        return fragmentLoaderView;
    }

    public void show(SNView snView) {
        snView.init();
        // A generated id gives the added view a unique id within the layout.
        snView.get().setId(ViewCompat.generateViewId());
        // Index 0 places the loader behind any children that the layout already holds.
        mainCL.addView(snView.get(), 0);
        snView.show();
    }
}
