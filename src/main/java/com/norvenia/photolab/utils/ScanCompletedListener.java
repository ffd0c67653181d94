/*
 * Called when a MediaScanner finishes; an empty path arrives with a null Uri.
 */
package com.norvenia.photolab.utils;

import android.net.Uri;

public interface ScanCompletedListener
{
    void onFileScanned(String path, Uri uri);
}
