// Stand-in for the support library's AlertDialog (shrunk name c). Callers use only its builder
// (c.a), which hands on to the framework's android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {
    private c() {
    }

    public static class a {
        private final AlertDialog.Builder mBuilder;

        public a(Context context) {
            mBuilder = new AlertDialog.Builder(context);
        }

        /** Title. */
        public a a(int titleId) {
            mBuilder.setTitle(titleId);
            return this;
        }

        /** Custom content view. */
        public a a(View view) {
            mBuilder.setView(view);
            return this;
        }

        /** Positive button. */
        public a a(int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(textId, listener);
            return this;
        }

        /** Negative button. */
        public a b(int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setNegativeButton(textId, listener);
            return this;
        }

        /** Message. */
        public a b(CharSequence message) {
            mBuilder.setMessage(message);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            mBuilder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog without showing it. */
        public AlertDialog b() {
            return mBuilder.create();
        }
    }
}
