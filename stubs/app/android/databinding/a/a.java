// Stand-in for the data-binding runtime's TextView binding adapter (shrunk name a.a): sets text
// only when it changes.
package android.databinding.a;

import android.text.Spanned;
import android.widget.TextView;

public final class a {
    private a() {
    }

    public static void a(TextView view, CharSequence text) {
        if (!sameText(view.getText(), text)) {
            view.setText(text);
        }
    }

    private static boolean sameText(CharSequence old, CharSequence text) {
        boolean oldEmpty = old == null || old.length() == 0;
        boolean newEmpty = text == null || text.length() == 0;
        if (oldEmpty || newEmpty) {
            // null and "" count as the same empty text
            return oldEmpty && newEmpty;
        }
        if (old instanceof Spanned || text instanceof Spanned) {
            // styled text is equal only when the objects say so, spans included
            return old.equals(text);
        }
        return old.toString().equals(text.toString());
    }
}
