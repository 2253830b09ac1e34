// Stand-in for the data-binding runtime's generated click-listener adapter (shrunk name b.a.a):
// forwards clicks to the binding with its source id.
package android.databinding.b.a;

import android.view.View;

public final class a implements View.OnClickListener {
    private static final int SOURCE_ID = 1;

    private final a_2 mListener;

    public interface a_2 {
        void _internalCallbackOnClick(int sourceId, View view);
    }

    public a(a_2 listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        mListener._internalCallbackOnClick(SOURCE_ID, view);
    }
}
