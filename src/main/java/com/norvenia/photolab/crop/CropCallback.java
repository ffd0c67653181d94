/*
 * Relays a license check's outcome to the crop fragment, opening the result screen when it
 * succeeded and doing nothing otherwise.
 */
package com.norvenia.photolab.crop;

import com.norvenia.photolab.utils.LicenseResultListener;

class CropCallback implements LicenseResultListener {
    final CropNRotateFragment fragment;

    CropCallback(CropNRotateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(boolean success) {
        if(success) {
            fragment.openResult();
        }
    }
}
