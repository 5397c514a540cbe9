/*
 * Callback receiving the key code and event reported by SNEditText.
 */
package fenvotor.control.views.edittexts;

import android.view.KeyEvent;

public interface SNEditTextKeyboardClickListener {

    void onKeyPressed(int keyCode, KeyEvent keyEvent);
}
