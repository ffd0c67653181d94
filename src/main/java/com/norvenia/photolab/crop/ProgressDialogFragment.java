/*
 * Shows a modal ProgressDialog whose message comes from the Intent.EXTRA_TEXT argument, and passes
 * a cancel on to an optional CancelListener. A touch outside the dialog does not dismiss it.
 */
package com.norvenia.photolab.crop;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    public static final String TAG = ProgressDialogFragment.class.getSimpleName();
    /**
     * Held only in this instance, not in the arguments or the saved state, so a recreated fragment
     * starts with none.
     */
    private CancelListener cancelListener;

    public void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A null listener is allowed; the cancel is then not reported.
        if (cancelListener != null) {
            cancelListener.onCancelled();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        Bundle args = getArguments();
        if (args != null) {
            CharSequence text = args.getString(Intent.EXTRA_TEXT);
            // Missing arguments, or missing or empty text, leave the dialog without a message.
            if (text != null && text.length() > 0) {
                dialog.setMessage(text);
            }
        }
        dialog.setCanceledOnTouchOutside(false);
        // Set on the fragment, which applies its own flag to the dialog once this returns.
        setCancelable(false);
        dialog.show();
        return dialog;
    }
}
