package com.norvenia.photolab.utils;

import android.net.Uri;

public abstract interface ScanCompletedListener
{
    public abstract void onFileScanned(String path, Uri uri);
}
