// Stand-in for the minified support-library alert dialog (served by no registry under this name).
// Its builder a_2 hands every call on to android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {
    private c() {
    }

    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Title from a string resource. */
        public a_2 a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** Title. */
        public a_2 a(String title) {
            builder.setTitle(title);
            return this;
        }

        /** Message. */
        public a_2 b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** Content view. */
        public a_2 a(View view) {
            builder.setView(view);
            return this;
        }

        /** Positive button. */
        public a_2 a(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** Positive button with the system's OK text. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Negative button. */
        public a_2 b(String text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /** Negative button with the system's Cancel text. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Cancel listener. */
        public a_2 a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog c() {
            return builder.create();
        }
    }
}
