/*
 * Receives the licensing library's callbacks for a LicenseChecker and turns them into a granted or
 * denied result posted through the owner. Three of its four callbacks first check that the owner's
 * activity exists and is not finishing, so nothing reaches a closing screen. The fourth saves the
 * signed data and signature through VerificationData.
 */
package com.norvenia.photolab.utils;

import com.google.android.vending.licensing.n;
import com.norvenia.ghongay.R;

class LicenseCallback
        implements n
{
    final LicenseChecker owner;

    LicenseCallback(LicenseChecker owner)
    {
        this.owner = owner;
    }

    @Override
    public void a(int reason)
    {
        // Reports granted in device mode and denied in stored mode, since it posts
        // !useStoredLicense.
        if ((this.owner.activity != null) && (!this.owner.activity.isFinishing()))
            this.owner.postResult(!this.owner.useStoredLicense);
    }

    @Override
    public void a(String signedData, String signature)
    {
        VerificationData.store(this.owner.activity, signedData, signature);
    }

    @Override
    public void b(int reason) {
        if ((this.owner.activity != null) && (!this.owner.activity.isFinishing())) {
            this.owner.postResult(true);
            // In stored mode the current time, as a string, is also handed to a fresh stored
            // policy.
            if (this.owner.useStoredLicense)
                LicenseChecker.createStoredPolicy(this.owner.activity).a(Long.toString(System.currentTimeMillis()));
        }
    }

    @Override
    public void c(int errorCode)
    {
        // Any error code is reported as denied.
        if ((this.owner.activity != null) && (!this.owner.activity.isFinishing()))
        {

            String errStr = String.format(this.owner.activity.getString(R.string.error_unknown), new Object[] { Integer.toString(errorCode) });

            this.owner.postResult(false);
        }
    }


}
