// Stand-in for appcompat's AlertDialog: its Builder builds the platform's dialog.
package android.support.v7.app;

import android.content.Context;

public final class AlertDialog {

    private AlertDialog() {
    }

    /**
     * create() yields the platform dialog, not appcompat's.
     */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

    }

}
