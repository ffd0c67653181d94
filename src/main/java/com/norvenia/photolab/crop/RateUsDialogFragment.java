/*
 * Asks the user once per app version to rate the app. show compares the app's versionCode with the
 * version stored when the user last accepted. It adds the dialog only when the stored value is
 * lower. A press on either button logs an analytics event. Accepting opens the store listing and
 * stores the current version. Any dismissal finishes the host activity.
 */
package com.norvenia.photolab.crop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.utils.AnalyticsHelper;
import com.norvenia.photolab.utils.ErrorDisplay;

public class RateUsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static boolean show(SherlockFragmentActivity activity) {
        // Stays 0 if the package lookup fails, and the check below then sees stored 0 >= 0 and
        // hides the dialog.
        int version = 0;

        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pi.versionCode;
        } catch (Throwable e) {
            Log.e("RateUsDialog", "show", e);
        }

        // Per-activity preferences hold the version at the last accepted rating; stored 12 with
        // current 13 shows the dialog, stored 13 does not.
        if (activity.getPreferences(Context.MODE_PRIVATE).getInt("RateUsDialog", 0) >= version) {
            return false;
        }

        RateUsDialogFragment fragment = new RateUsDialogFragment();
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(fragment, "RateUsDialog");
        // Permits the commit after state was saved, but then the dialog may not be restored.
        ft.commitAllowingStateLoss();

        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = getActivity();
        // Every button press logs one event, labelled accept for the positive button and skip
        // otherwise.
        AnalyticsHelper.getTracker(activity).a(new com.google.android.gms.analytics.f()
                .a("ui_action")
                .b("please_rate")
                .c(which == DialogInterface.BUTTON_POSITIVE ? "accept" : "skip")
                .a());

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The version is stored only if the store intent starts; an
                // ActivityNotFoundException skips the write and shows an error toast, so the
                // dialog is offered again later.
                try {
                    startActivity(intent);
                    SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    int version = 0;

                    try {
                        PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        version = pi.versionCode;
                    } catch (Throwable e) {
                        Log.e("RateUsDialog", "onClick", e);
                    }

                    edit.putInt("RateUsDialog", version);
                    edit.commit();
                } catch (ActivityNotFoundException e) {
                    ErrorDisplay.showErrorToast(activity, "RateUsDialog", e);
                }

                // Both branches dismiss, and onDismiss then finishes the activity.
                dismissAllowingStateLoss();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rate_us_title)
                .setMessage(R.string.rate_us_text)
                .setPositiveButton(R.string.rate_button, this)
                .setNegativeButton(R.string.skip_button, this);
        return builder.create();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	super.onDismiss(dialog);
    	
    	// Any dismissal, rating or skipping, finishes the host; getActivity is null once detached,
    	// so nothing is finished then.
    	final Activity activity = getActivity();
    	if (activity != null) {
    		activity.finish();
    	}
    }
}
