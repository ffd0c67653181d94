/*
 * Runs a license check for an activity and hands the outcome to a LicenseResultListener on the
 * thread that constructed the checker. The constructor either starts the check at once or, in
 * stored mode without a listener, skips it when the stored policy passes the day-window test.
 * Starting builds a Handler, a LicenseCallback and the library checker in that order. When a
 * listener is set, a blocking transparent dialog stays up until LicenseResultRunnable delivers the
 * result. destroy hides the dialog and releases the library checker.
 */
package com.norvenia.photolab.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.vending.licensing.a_2;
import com.google.android.vending.licensing.b;
import com.google.android.vending.licensing.j;
import com.google.android.vending.licensing.n;
import com.google.android.vending.licensing.u;
import com.norvenia.ghongay.R;

public class LicenseChecker {
  private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  private j licenseChecker;
  private n licenseCallback;
  /**
   * When true, checks use the stored policy and a public key derived with the activity; otherwise
   * they use the device policy and pass no context for the key.
   */
  boolean useStoredLicense;
  Activity activity;
  /**
   * Without a listener no result is posted and no progress is shown.
   */
  LicenseResultListener resultListener;
  private Handler handler;

  /**
   * Guarded by synchronized(this) in showProgress and hideProgress; non-null while the blocking
   * dialog is up.
   */
  protected Dialog progressDialog;

  public LicenseChecker(Activity activity, LicenseResultListener listener, boolean useStoredLicense) {
    // Rejects a missing or finishing activity before any state is stored.
    if (activity == null || activity.isFinishing())
      throw new IllegalArgumentException("context");

    this.activity = activity;
    this.resultListener = listener;
    this.useStoredLicense = useStoredLicense;

    // Device mode always checks, and so does stored mode when a listener waits for the answer.
    if (!useStoredLicense || listener != null) {
      initLicenseChecker();
      return;
    }

    // a stored positive result stays valid for one day
    b policy = createStoredPolicy(activity);
    // 86400000 ms is 24 × 60 × 60 × 1000; taking the absolute difference means a() lying up to a
    // day ahead of the clock also skips the check, provided c() is false.
    if ((Math.abs(System.currentTimeMillis() - policy.a()) < 86400000) && !policy.c())
      return;

    initLicenseChecker();
  }

  void postResult(final boolean granted) {
    // Relies on the handler made by initLicenseChecker; the result is queued to that handler's
    // thread rather than run on the caller's thread.
    if (this.resultListener != null)
      this.handler.post(new LicenseResultRunnable(this, granted));
  }

  public static boolean isSupported(Context context) {
    return true;
  }

  final void setProgressVisible(boolean visible) {
    if (activity == null)
      return;

    if (activity instanceof SherlockFragmentActivity)
      ((SherlockFragmentActivity)activity).setSupportProgressBarIndeterminateVisibility(visible);
    else
      activity.setProgressBarIndeterminateVisibility(visible);
  }

  private String getPublicKey(Context context) {
    String result = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    try {
      // Each "dd" is replaced according to a boolean resource; any failure in the lookup,
      // including a null context in device mode, leaves the string as it is.
      result = result.replace("dd", context.getResources().getBoolean(R.bool.abs__action_bar_embed_tabs) ? "fd" : "df");
    } catch (Exception ignored) {}
    return result;
  }

  private static u createDevicePolicy(Context context) {
    String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
    return new u(context, new a_2(SALT, context.getPackageName(), deviceId));
  }

  /**
   * Builds the same a_2 from the salt, package name and Android ID as createDevicePolicy, but
   * wraps it in b instead of u.
   */
  static b createStoredPolicy(Context context) {
    String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
    return new b(context, new a_2(SALT, context.getPackageName(), deviceId));
  }

  private void initLicenseChecker() {
    // The handler and callback must exist before checkLicense runs, since results are posted
    // through them.
    this.handler = new Handler();

    this.licenseCallback = new LicenseCallback(this);

    this.licenseChecker = new j(this.activity, this.useStoredLicense ? createStoredPolicy(this.activity) : createDevicePolicy(this.activity), getPublicKey(this.useStoredLicense ? activity : null));

    checkLicense();
  }

  private Dialog createErrorDialog() {
    Dialog res = new AlertDialog.Builder(this.activity).setMessage(R.string.error_licence).setCancelable(true).create();
    res.setCanceledOnTouchOutside(true);
    return res;
  }

  public void checkLicense() {
    showProgress();
    // Requires licenseChecker, which is absent when the constructor skipped initialization or
    // after destroy.
    licenseChecker.a(licenseCallback);
  }

  public void showProgress() {
    if (resultListener == null)
      return;

    synchronized (this)
      {
        try {
          setProgressVisible(true);
          if (progressDialog == null) {
            // A transparent, non-cancelable full-screen dialog keeps the user from interacting
            // with the activity until hideProgress; it is created only while the field is null.
            progressDialog = new Dialog(this.activity, android.R.style.Theme_Translucent_NoTitleBar);
            View view = new View(this.activity);
            view.setBackgroundColor(Color.TRANSPARENT);
            progressDialog.setContentView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            progressDialog.setCancelable(false);
            progressDialog.show();
          }
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
  }

  public void hideProgress() {
    if (this.resultListener == null)
      return;

    synchronized (this)
      {
        try {
          setProgressVisible(false);
          if (this.progressDialog != null) {
            this.progressDialog.cancel();
            // Clearing the field lets the next showProgress build a new dialog.
            this.progressDialog = null;
          }
        }
        catch (Exception ex) {
        }
      }
  }

  public void destroy() {
    hideProgress();

    if (this.licenseChecker != null) {
      // Nulling the checker means a repeated destroy only hides progress.
      this.licenseChecker.a();
      this.licenseChecker = null;
    }
  }
}
