/*
 * An AppCompatEditText that reports each key event it sees before the input method to one optional
 * listener, then lets the default handling run unchanged.
 */
package fenvotor.control.views.edittexts;

import android.content.Context;
import androidx.appcompat.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * This class extends the AppCompatEditText to forward key events received before the IME to a listener
 */
public class SNEditText extends AppCompatEditText {

    SNEditTextKeyboardClickListener editTextKeyboardClickListener;

    public SNEditText(Context context) {
        super(context);
    }

    public SNEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener only observes: its callback returns nothing, so it cannot consume the
        // event, and the superclass result is always returned.
        if(editTextKeyboardClickListener != null) {
            editTextKeyboardClickListener.onKeyPressed(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setEditTextKeyboardClickListener(SNEditTextKeyboardClickListener editTextKeyboardClickListener) {
        this.editTextKeyboardClickListener = editTextKeyboardClickListener;
    }
}
