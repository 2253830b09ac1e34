// Stand-in for the data-binding runtime's generated long-click-listener adapter (shrunk name
// b.a.b): forwards long clicks to the binding with its source id and returns its answer.
package android.databinding.b.a;

import android.view.View;

public final class b implements View.OnLongClickListener {
    private static final int SOURCE_ID = 2;

    private final a mListener;

    public interface a {
        boolean _internalCallbackOnLongClick(int sourceId, View view);
    }

    public b(a listener) {
        mListener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        return mListener._internalCallbackOnLongClick(SOURCE_ID, view);
    }
}
