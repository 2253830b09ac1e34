// Stand-in for the data-binding runtime's TextView binding adapter (shrunk name a.a): sets the
// text only when it differs, handed on to TextView.
package android.databinding.a;

import android.text.TextUtils;
import android.widget.TextView;

public final class a {
    private a() {
    }

    public static void a(TextView view, CharSequence text) {
        if (!TextUtils.equals(view.getText(), text)) {
            view.setText(text);
        }
    }
}
