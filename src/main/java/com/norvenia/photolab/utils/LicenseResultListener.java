/*
 * Receives the outcome of a license check; true means access was granted.
 */
package com.norvenia.photolab.utils;

public abstract interface LicenseResultListener
{
    public abstract void onResult(boolean granted);
}
