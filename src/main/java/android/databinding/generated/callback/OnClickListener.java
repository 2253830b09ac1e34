// Generated for this app as the data-binding compiler does: forwards clicks to the binding with
// its source id.
package android.databinding.generated.callback;

import android.view.View;

public final class OnClickListener implements View.OnClickListener {
    /**
     * Fixed id sent with every click, so the binding's single callback can tell this listener's
     * events apart; the long-click listener sends 2 instead.
     */
    private static final int SOURCE_ID = 1;

    private final Listener mListener;

    public interface Listener {
        void _internalCallbackOnClick(int sourceId, View view);
    }

    public OnClickListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        mListener._internalCallbackOnClick(SOURCE_ID, view);
    }
}
