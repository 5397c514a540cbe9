/*
 * Wraps a click listener so that it runs at most once. After the first click on a clickable view
 * the delegate is cleared, and later clicks do nothing. A click on a non-clickable view does not
 * use up the single run. Each click is bracketed by the Callback enter and exit hooks, with exit
 * in finally so it runs even if the delegate throws.
 */
package fenvotor.ocr.common;

import android.view.View;

import com.dynatrace.android.callback.Callback;

public class SNOneTimeClickListener implements View.OnClickListener
{

    private View.OnClickListener onClickListener;

    public SNOneTimeClickListener(View.OnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onClick(View view)
    {
        Callback.onClick_enter(view);
        try
        {
            if (onClickListener != null && view.isClickable())
            {
                onClickListener.onClick(view);
                onClickListener = null;
            }
        }
        finally
        {
            Callback.onClick_exit();
        }
    }
}
