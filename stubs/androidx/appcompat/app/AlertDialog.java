// Stand-in for AndroidX's AlertDialog and its Builder (obfuscated builder names as the callers use them): hands on to android.app.AlertDialog.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        // setMessage
        public Builder g(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        // setTitle
        public Builder m(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        // setPositiveButton
        public Builder k(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        // setNegativeButton
        public Builder h(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        // setView
        public Builder n(View view) {
            dialog.setView(view);
            return this;
        }

        // setCancelable
        public Builder d(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        // create
        public AlertDialog a() {
            return dialog;
        }
    }
}
