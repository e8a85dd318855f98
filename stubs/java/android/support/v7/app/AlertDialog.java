// Stand-in for appcompat's AlertDialog: its Builder, under the shrunk method names the screens call, builds the platform's dialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class AlertDialog {

    private AlertDialog() {
    }

    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        /** setCancelable(true); the shrunk call lost its argument. */
        public Builder a() {
            setCancelable(true);
            return this;
        }

        /** setView */
        public Builder a(View view) {
            setView(view);
            return this;
        }

        /** setPositiveButton */
        public Builder a(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setOnCancelListener */
        public Builder a(DialogInterface.OnCancelListener listener) {
            setOnCancelListener(listener);
            return this;
        }

        /** setMessage */
        public Builder b(CharSequence message) {
            setMessage(message);
            return this;
        }

        /** setNegativeButton */
        public Builder b(DialogInterface.OnClickListener listener) {
            setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** create */
        public android.app.AlertDialog b() {
            return create();
        }

    }

}
