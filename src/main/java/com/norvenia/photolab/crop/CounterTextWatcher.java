/*
 * Only afterTextChanged acts, so the counter shows the whole text's length after each edit.
 */
package com.norvenia.photolab.crop;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Keeps the text dialog's counter at the typed length followed by the suffix, e.g. "12/20".
 */
class CounterTextWatcher implements TextWatcher {
    final TextEntryDialog dialog;
    private final TextView counter;
    private final String suffix;

    CounterTextWatcher(TextEntryDialog dialog, TextView counter, String suffix) {
        this.dialog = dialog;
        this.counter = counter;
        this.suffix = suffix;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // length counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts
        // as two; the suffix is appended unchanged.
        counter.setText(String.valueOf(s.length()) + suffix);
    }
}
