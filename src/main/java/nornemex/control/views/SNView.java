/*
 * Contract for a view that is set up, made visible, and returned.
 */
package nornemex.control.views;

import android.view.View;

public interface SNView {

    void init();
    void show();
    View get();
}
