/*
 * Callback for TextEntryDialog: onTextEntered receives the OK text, onCancelled covers Cancel and
 * dismissal.
 */
package com.norvenia.photolab.crop;

public interface TextEntryListener {

    void onTextEntered(String text);

    void onCancelled();
}
