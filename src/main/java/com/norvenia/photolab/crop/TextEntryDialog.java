/*
 * Dialog fragment that asks for text and reports the outcome through a TextEntryListener, using
 * OK, Cancel and cancel listeners built in onCreateDialog. The starting text comes from saved
 * state when present, otherwise from the EXTRA_TEXT argument. A positive text_length argument caps
 * the input and adds a live counter to the title. The typed text is saved across recreation.
 */
package com.norvenia.photolab.crop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norvenia.ghongay.R;

public class TextEntryDialog extends DialogFragment {
    public static final String TAG = TextEntryDialog.class.getSimpleName();
    EditText editText;
    /**
     * Set through setListener and not saved, so after recreation it stays null until set again.
     */
    TextEntryListener listener;

    public void setListener(TextEntryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // A text_length of 0, a missing value or no arguments at all means no limit and a plain
        // title.
        final int maxLength = (args == null) ? 0 : args.getInt("text_length");
        String text = "";

        if (savedInstanceState != null) {
            text = savedInstanceState.getString(Intent.EXTRA_TEXT);
        } else if (args != null) {
            text = args.getString(Intent.EXTRA_TEXT);
        }

        // Puts the cursor at the end of the text; for example "abc" gives 3, and null or empty
        // text leaves the field blank.
        int position = (text == null) ? 0 : text.length();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(android.R.string.ok, new PositiveClickListener(this));
        builder.setNegativeButton(android.R.string.cancel, new NegativeClickListener(this));

        builder.setOnCancelListener(new DialogCancelListener(this));

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_content_edit_text, null, false);
        editText = (EditText) view.findViewById(android.R.id.text1);

        if (position > 0) {
            editText.setText(text);
            editText.setSelection(position);
        }

        builder.setView(view);

        if (maxLength <= 0) {
            builder.setTitle(R.string.add_text);
        } else {
            // Custom title with a "typed/max" character counter
            View customView = inflater.inflate(R.layout.dialog_title_edit_text, null, false);

            TextView title = (TextView) customView.findViewById(R.id.title);
            title.setText(R.string.add_text);

            // The counter reads typed/max, for example 12/40 for 12 characters under a 40 limit;
            // CounterTextWatcher updates it as the text changes.
            String suffix = "/" + String.valueOf(maxLength);
            TextView counter = (TextView) customView.findViewById(R.id.counter);
            counter.setText(String.valueOf(position) + suffix);
            // The counter is drawn at 60% of the title's pixel size.
            counter.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * 0.6f);

            builder.setCustomTitle(customView);

            // LengthFilter stops typing past maxLength.
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

            editText.addTextChangedListener(new CounterTextWatcher(this, counter, suffix));
        }

        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();

        if (window != null) {
            // Keeps the keyboard showing when the dialog opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (editText != null) {
            // Read back in onCreateDialog, where it takes precedence over the argument text.
            outState.putString(Intent.EXTRA_TEXT, editText.getText().toString());
        }
    }
}
