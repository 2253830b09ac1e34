// Generated for this app as the data-binding compiler does: forwards long clicks to the binding
// with its source id and returns its answer.
package android.databinding.generated.callback;

import android.view.View;

public final class OnLongClickListener implements View.OnLongClickListener {
    /**
     * Sent with every long click; plain clicks carry 1, so the binding's callback can tell the two
     * kinds of event apart.
     */
    private static final int SOURCE_ID = 2;

    private final Listener mListener;

    public interface Listener {
        boolean _internalCallbackOnLongClick(int sourceId, View view);
    }

    public OnLongClickListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        // The binding's answer is returned as is; true tells the view that the long click was
        // consumed.
        return mListener._internalCallbackOnLongClick(SOURCE_ID, view);
    }
}
