/*
 * Shows the outcome of processing a template and runs sharing, saving and text editing for it. The
 * OpeProcessor service is started with the intent extras and a session id, then reports over
 * EventBus: CodeEvent for progress, ResultEvent for the finished image or movie, ErrorEvent for a
 * failed run, and BundleUriEvent or FailureEvent for a share. Each handler drops events whose
 * session id differs from sessionId, removes the sticky event, and stops if the activity is
 * finishing or destroyed. showResultFragment turns the current fields into a progress, image or
 * video fragment in content_frame. The fields are saved in onSaveInstanceState and read back from
 * the same keys in the saved bundle or, on a first start, the intent extras.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.actionbarsherlock.widget.ShareHelper;
import com.norvenia.ghongay.R;
import com.norvenia.photo.opeapi.exceptions.InvalidRectangle;
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate;
import com.norvenia.photolab.crop.ProgressDialogFragment;
import com.norvenia.photolab.crop.RateUsDialogFragment;
import com.norvenia.photolab.crop.ResultImageFragment;
import com.norvenia.photolab.crop.ResultProgressFragment;
import com.norvenia.photolab.crop.ResultVideoFragment;
import com.norvenia.photolab.crop.TextEntryDialog;
import com.norvenia.photolab.crop.TextEntryListener;
import com.norvenia.photolab.crop.CancelListener;
import com.norvenia.photolab.db.TemplateDao;
import com.norvenia.photolab.events.BundleUriEvent;
import com.norvenia.photolab.events.CodeEvent;
import com.norvenia.photolab.events.ErrorEvent;
import com.norvenia.photolab.events.FailureEvent;
import com.norvenia.photolab.events.ResultEvent;
import com.norvenia.photolab.events.TimedEvent;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.DownloadToGallery;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.Share;
import com.norvenia.photolab.utils.AnalyticsHelper;
import com.norvenia.photolab.utils.ArrayUtils;
import com.norvenia.photolab.utils.DeviceUtils;
import com.norvenia.photolab.utils.ErrorDisplay;
import com.norvenia.photolab.utils.TextSticker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

public class ResultActivity extends IconActivity
  implements ShareActionProvider.OnShareTargetSelectedListener {
  public static final String TAG = ResultActivity.class.getSimpleName();
  /**
   * Held in a field so reattachTextInputDialog can hand the same listener to a dialog found again
   * after recreation.
   */
  private final TextEntryListener textInputListener = new ResultTextCallback(this);
  private TemplateDao favoritesDb;
  private boolean favorite;
  private Uri resultUri;
  private boolean rateDialogRequested = false;
  TemplateModel template;
  /**
   * Given to every share progress dialog, both new and reattached ones.
   */
  private CancelListener shareResultListener = new ResultShareCallback(this);
  /**
   * Null means no result yet, and showResultFragment then shows the progress fragment.
   */
  private ResultEvent.Kind resultKind;
  /**
   * -1 when no status has arrived; passed to ResultProgressFragment.setProgress.
   */
  private int lastStatus;
  /**
   * Null until a result arrives; onCreate starts the processor while it is null.
   */
  private String filePath;
  private TextSticker[] stickers;
  /**
   * Prefills the text dialog; the ResultEvent handler carries it across resetResult.
   */
  String movieText;
  /**
   * Link last shared to packages matched by isInstOrPinterest; reused while stickers exist and
   * cleared when they change.
   */
  private Uri localWithStickersUri;
  /**
   * Link last shared to other targets, reused by onShareTargetSelected until the stickers change.
   */
  private Uri shareUri;
  /**
   * Token matched against each event's session id; events carrying any other value are ignored.
   * Replacing it drops all late events from the earlier run.
   */
  double sessionId;

  /**
   * Clears all result state and draws a new session id. The ResultEvent handler calls it and then
   * fills in the new result.
   */
  final void resetResult() {
    resultKind = null;
    lastStatus = -1;
    filePath = null;
    resultUri = null;
    shareUri = localWithStickersUri = null;
    movieText = null;
    stickers = null;
    sessionId = TimedEvent.nextRandom();
  }

  private void restoreState(Bundle saved) {
    // -1 is the default when the key is missing, and onSaveInstanceState leaves the key out while
    // resultKind is null.
    resultKind = ResultEvent.Kind.parse(saved.getInt(ResultEvent.Kind.EXTRA, -1));
    lastStatus = saved.getInt("last_status", -1);
    filePath = saved.getString("file_path");
    resultUri = saved.getParcelable("result_uri");
    shareUri = saved.getParcelable("share_uri");
    localWithStickersUri = saved.getParcelable("local_with_stickers_uri");
    movieText = saved.getString("movie_text");

    // The array comes back typed Parcelable[], so its elements are copied into a TextSticker[] of
    // the same length; when it is absent, stickers keep their value.
    Parcelable[] stickerParcels = saved.getParcelableArray(TextSticker.NAME);
    if (stickerParcels != null) {
      stickers = ArrayUtils.copyOf(stickerParcels, stickerParcels.length, TextSticker[].class);
    }

    // Defaults to 0 when the bundle has no session id.
    sessionId = saved.getDouble("session_id");
    rateDialogRequested = saved.getBoolean("rate_dialog_requested", false);
  }

  private void countResult() {
    // The counter persists in this activity's private preferences, and commit writes it before the
    // check. Example: a stored 9 becomes 10, and 10 % 5 == 0 sets the flag, which only
    // onBackPressed reads.
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    final int resultCounter = prefs.getInt("result_counter", 0) + 1;
    prefs.edit().putInt("result_counter", resultCounter).commit();

    // ask for a rating on every fifth result
    if ((resultCounter % 5) == 0) {
      rateDialogRequested = true;
    }
  }

  final void showResultFragment() {
    final FragmentManager fm = getSupportFragmentManager();
    final Fragment oldFragment = fm.findFragmentById(R.id.content_frame);
    // With no result, the progress fragment is updated in place if it is shown; otherwise whatever
    // fragment is there is swapped for a new one.
    if (resultKind == null) {
      if (oldFragment instanceof ResultProgressFragment) {
        ((ResultProgressFragment) oldFragment).setProgress(lastStatus);
      } else {
        final FragmentTransaction ft = fm.beginTransaction();
        if (oldFragment != null) {
          ft.remove(oldFragment);
        }
        ft.add(R.id.content_frame, new ResultProgressFragment(), ResultProgressFragment.TAG);
        // commitAllowingStateLoss keeps a commit made after onSaveInstanceState, as event handlers
        // can do, from throwing.
        ft.commitAllowingStateLoss();
      }

      return;
    }

    final Bundle result = new Bundle();
    result.putString("file_path", filePath);
    result.putDouble("session_id", sessionId);
    result.putInt(ResultEvent.Kind.EXTRA, resultKind.ordinal());

    switch (resultKind) {
      case IMAGE:
        boolean replace = false;
        if (oldFragment != null) {
          // The tag test guards the cast. When the same file is already shown, only the stickers
          // change and no new fragment is made.
          if (ResultImageFragment.TAG.equals(oldFragment.getTag()) && filePath != null) {
            final ResultImageFragment imageFragment = (ResultImageFragment) oldFragment;
            if (filePath.equals(imageFragment.getFilePath())) {
              // same result is shown, only the stickers are updated
              imageFragment.setStickers(stickers);
              break;
            }
          }
          replace = true;
        }

        final FragmentTransaction ft = fm.beginTransaction();
        if (replace) {
          ft.remove(oldFragment);
        }

        result.putParcelableArray(TextSticker.NAME, stickers);
        result.putParcelable("result_uri", resultUri);
        ResultImageFragment fragment = new ResultImageFragment();
        fragment.setArguments(result);
        ft.add(R.id.content_frame, fragment, ResultImageFragment.TAG);
        ft.commitAllowingStateLoss();
        break;

      case MOVIE:
        // The old movie fragment is kept if it shows the same file; any other old fragment is
        // removed, and a missing one means a plain add.
        replace = true;
        if (oldFragment != null) {
          if (ResultVideoFragment.TAG.equals(oldFragment.getTag()) && filePath != null
            && filePath.equals(((ResultVideoFragment) oldFragment).getFilePath())) {
            break;
          }
        } else {
          replace = false;
        }

        final FragmentTransaction videoTransaction = fm.beginTransaction();
        if (replace) {
          videoTransaction.remove(oldFragment);
        }

        result.putBoolean("has_text", template.hasText);
        final ResultVideoFragment video = new ResultVideoFragment();
        video.setArguments(result);
        videoTransaction.add(R.id.content_frame, video, ResultVideoFragment.TAG);
        videoTransaction.commitAllowingStateLoss();
        break;

      default:
        // Only IMAGE and MOVIE can be shown; any other kind throws.
        throw new IllegalStateException("event.kind");
    }
  }

  /**
   * The processor gets the current session id so its events pass the session id check.
   */
  private void startProcessor() {
    // Copies all of this activity's extras and adds the current session id.
    final Intent intent = new Intent(this, OpeProcessor.class);
    intent.putExtras(getIntent().getExtras());
    intent.putExtra("session_id", sessionId);
    startService(intent);
  }

  private void showTextInputDialog() {
    final TextEntryDialog dialog = new TextEntryDialog();
    dialog.setListener(textInputListener);

    final Bundle args = new Bundle();
    args.putInt("text_length", 20);
    // Existing movie text is passed only when it is non-empty.
    if (!(movieText == null || movieText.length() <= 0)) {
      args.putString(Intent.EXTRA_TEXT, movieText);
    }

    dialog.setArguments(args);
    dialog.show(getSupportFragmentManager(), TextEntryDialog.TAG);
  }

  private void reattachTextInputDialog() {
    final FragmentManager fm = getSupportFragmentManager();
    final Fragment fragment = fm.findFragmentByTag(TextEntryDialog.TAG);
    if (fragment instanceof TextEntryDialog) {
      ((TextEntryDialog) fragment).setListener(textInputListener);
    }
  }

  /**
   * Returns whether a share dialog was found; onCreate ignores the answer.
   */
  private boolean reattachShareDialog() {
    final FragmentManager fm = getSupportFragmentManager();
    final Fragment fragment = fm.findFragmentByTag(ProgressDialogFragment.TAG);
    if (fragment instanceof ProgressDialogFragment) {
      ((ProgressDialogFragment) fragment).setCancelListener(shareResultListener);
      return true;
    }
    return false;
  }

  private void showShareDialog() {
    final Bundle args = new Bundle();
    args.putString(Intent.EXTRA_TEXT, getString(R.string.share_start));
    final ProgressDialogFragment dialog = new ProgressDialogFragment();
    dialog.setArguments(args);
    dialog.show(getSupportFragmentManager(), ProgressDialogFragment.TAG);
    dialog.setCancelListener(shareResultListener);
    // The new id is drawn after the dialog appears, and onShareTargetSelected reads it next for
    // the Share service, so only that run's events pass and older share events are dropped.
    sessionId = TimedEvent.nextRandom();
  }

  /**
   * The true/false result lets FailureEvent and BundleUriEvent act only while a share dialog is
   * open.
   */
  private boolean dismissShareDialog() {
    final FragmentManager fm = getSupportFragmentManager();
    final Fragment fragment = fm.findFragmentByTag(ProgressDialogFragment.TAG);
    if (fragment instanceof ProgressDialogFragment) {
      ((ProgressDialogFragment) fragment).dismiss();
      return true;
    }
    return false;
  }

  protected void shareLink(Intent intent, Uri uri) {
    Log.i(TAG, "share link: " + uri);

    // With a link, packages matched by isInstOrPinterest get it as an image stream and it is kept
    // in localWithStickersUri; other targets get it inside the caption text and it is kept in
    // shareUri.
    if (DeviceUtils.isEmptyUri(uri)) {
      Toast.makeText(this, R.string.share_error, Toast.LENGTH_LONG).show();
    } else {
      String pkg = (intent.getComponent() == null) ? null : intent.getComponent().getPackageName();
      final boolean addedLocalHack = pkg != null && ShareHelper.isInstOrPinterest(pkg);

      if (addedLocalHack) {
        localWithStickersUri = uri;
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
      } else {
        shareUri = uri;
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_caption, uri.toString()));
      }
      intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
      startActivityForResult(intent, 1001);

      // Any exception here, including from an intent with no component, is ignored so the share
      // already started is unaffected.
      try {
        pkg = intent.getComponent().getPackageName();
        AnalyticsHelper.getTracker(this).a(new com.google.android.gms.analytics.f()
            .a("ui_action")
            .b("share_link")
            .c(pkg)
            .a()
        );
      } catch (Exception ignored) {
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 4001 is the StickersActivity request from add_text. Cached share links were built with the
    // old stickers, so they are cleared, and showResultFragment then updates the stickers of the
    // image already shown.
    if (requestCode == 4001 && resultCode == RESULT_OK) {
      final Parcelable[] stickerParcels = data.getParcelableArrayExtra(TextSticker.NAME);
      stickers = (stickerParcels == null) ? null : ArrayUtils.copyOf(stickerParcels, stickerParcels.length, TextSticker[].class);
      shareUri = localWithStickersUri = null;
      //reload fragment
      showResultFragment();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    // If the rating dialog is shown, back is consumed and the processor keeps running.
    if (rateDialogRequested && RateUsDialogFragment.show(this)) {
      return;
    }

    stopService(new Intent(getApplicationContext(), OpeProcessor.class));

    super.onBackPressed();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Bundle extras = getIntent().getExtras();
    favoritesDb = new TemplateDao(this);
    // The intent must carry a "template" parcel; it is needed for the favorite lookup and later
    // menus.
    template = extras.getParcelable("template");
    favorite = favoritesDb.isFavorite(template.templateId);

    // After recreation the processor is restarted only if there is still no result and the service
    // is no longer running; a first start restarts it whenever file_path is missing from the
    // extras.
    if (savedInstanceState != null) {
      restoreState(savedInstanceState);
      showResultFragment();
      reattachTextInputDialog();
      reattachShareDialog();

      if (filePath == null && !DeviceUtils.isServiceRunning(this, OpeProcessor.class)) {
        startProcessor();
      }
    } else {
      restoreState(extras);
      showResultFragment();

      //start processing if there is no result yet
      if (filePath == null) {
        startProcessor();
      }
    }

    if (DeviceUtils.isHoneycomb()) {
      // force the overflow menu even on devices with a hardware menu key
      try {
        final ViewConfiguration config = ViewConfiguration.get(this);
        // getDeclaredField throws rather than returning null when the field does not exist, so
        // that case ends in the catch below.
        final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
        if (menuKeyField != null) {
          menuKeyField.setAccessible(true);
          menuKeyField.setBoolean(config, false);
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public void onEventMainThread(final ResultEvent result) {
    if (result.getSessionId() != sessionId) {
      return;
    }

    // Removing the sticky event keeps it from being delivered again at the next registerSticky in
    // onStart.
    EventBus.getDefault().removeStickyEvent(ResultEvent.class);

    if (isFinishing() || (DeviceUtils.isJellyBeanMr1() && isDestroyed())) {
      return;
    }

    String movieText = this.movieText;
    // resetResult also draws a new session id, so progress events still arriving from this run are
    // ignored from here on.
    resetResult();

    this.movieText = movieText;
    resultKind = result.kind;
    filePath = result.path;
    resultUri = result.uri;

    showResultFragment();

    countResult();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public void onEventMainThread(final ErrorEvent errorEvent) {
    if (errorEvent.getSessionId() != sessionId) {
      return;
    }

    // The error toast is shown before the finishing check, so it appears even when no navigation
    // follows.
    Throwable error = errorEvent.throwable;
    ErrorDisplay.showErrorToast(getApplicationContext(), TAG, error);
    EventBus.getDefault().removeStickyEvent(errorEvent);

    if (isFinishing() || (DeviceUtils.isJellyBeanMr1() && isDestroyed())) {
      return;
    }

    // InvalidRectangle and IOException close this screen; NoSuchTemplate returns to MainActivity;
    // any other error reopens the chooser for this template, whose max extra picks its fragment
    // type.
    if (error instanceof InvalidRectangle || error instanceof IOException) {
      finish();
    } else if (error instanceof NoSuchTemplate) {
      final Intent mainIntent = new Intent(this, MainActivity.class);
      mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(mainIntent);
      finish();
    } else {
      final Context context = getApplicationContext();
      final Intent intent = new Intent(context, PhotoChooserActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra(Intent.EXTRA_UID, template.templateId);
      intent.putExtra(Intent.EXTRA_TITLE, template.name);
      intent.putExtra("is_face_detect", template.faceDetection);
      intent.putExtra("is_animated", template.isAnimated);
      intent.putExtra("max", template.maxPhotos);
      startActivity(intent);
      finish();
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public void onEventMainThread(final CodeEvent status) {
    if (status.getSessionId() != sessionId) {
      return;
    }

    EventBus.getDefault().removeStickyEvent(CodeEvent.class);

    if (isFinishing() || (DeviceUtils.isJellyBeanMr1() && isDestroyed())) {
      return;
    }

    // While resultKind is null this updates the progress fragment; after a result it redraws the
    // result fragment.
    lastStatus = status.code;
    showResultFragment();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public void onEventMainThread(final FailureEvent failure) {
    if (failure.getSessionId() != sessionId) {
      return;
    }

    EventBus.getDefault().removeStickyEvent(failure);

    if (isFinishing() || (DeviceUtils.isJellyBeanMr1() && isDestroyed())) {
      return;
    }

    // The error is shown only if a share dialog was still open.
    if (dismissShareDialog()) {
      final Context context = getApplicationContext();
      ErrorDisplay.showErrorToast(context, TAG, failure.throwable);
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public void onEventMainThread(final BundleUriEvent shareEvent) {
    if (shareEvent.getSessionId() != sessionId) {
      return;
    }

    EventBus.getDefault().removeStickyEvent(BundleUriEvent.class);

    if (isFinishing() || (DeviceUtils.isJellyBeanMr1() && isDestroyed())) {
      return;
    }

    if (dismissShareDialog()) {
      // A new id is drawn before sharing so a repeated BundleUriEvent from the same run is
      // dropped.
      sessionId = TimedEvent.nextRandom();
      final Bundle bundle = shareEvent.getExtras();
      shareLink(bundle.getParcelable("share_intent"), shareEvent.getUri());
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean result;

    // Before Honeycomb a menu key release opens the options menu here.
    if (!DeviceUtils.isHoneycomb() && event != null && event.getAction() == KeyEvent.ACTION_UP &&
      keyCode == KeyEvent.KEYCODE_MENU) {
      openOptionsMenu();
      result = true;
    } else {
      result = super.onKeyUp(keyCode, event);
    }

    return result;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result = true;

    switch (item.getItemId()) {
      case R.id.favorite: {
        favorite = !favorite;
        item.setChecked(favorite);
        favoritesDb.setFavorite(template.templateId, favorite);

        final String text = getString(favorite ? R.string.favorite_added : R.string.favorite_removed);
        final Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);

        int topOffset;
        try {
          topOffset = getSupportActionBar().getHeight() + 10;
        } catch (Throwable e) {
          topOffset = 100;
          e.printStackTrace();
        }

        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, topOffset);
        toast.show();

        supportInvalidateOptionsMenu();

        break;
      }
      case R.id.add_text:
        // Images go to StickersActivity for result 4001 with the current stickers and file path;
        // any other kind uses the text dialog.
        if (ResultEvent.Kind.IMAGE.equals(resultKind)) {
          final Intent intent = new Intent(getApplicationContext(), StickersActivity.class);
          intent.putExtras(getIntent());
          intent.putExtra(ResultEvent.Kind.EXTRA, ResultEvent.Kind.IMAGE.ordinal());
          intent.putExtra("file_path", filePath);
          intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.text_editor));
          intent.putExtra(TextSticker.NAME, stickers);

          startActivityForResult(intent, 4001);

        } else {
          showTextInputDialog();
        }
        break;

      case R.id.download: {
        AnalyticsHelper.getTracker(this).a(new com.google.android.gms.analytics.f()
            .a("ui_action")
            .b("save_to_disk")
            .c(template.name)
            .a()
        );

        // The result URI goes as the intent data; stickers are added only when there is at least
        // one.
        Intent intent = new Intent(getApplicationContext(), DownloadToGallery.class);
        intent.setData(resultUri);
        intent.putExtra("file_path", filePath);
        if (stickers != null && stickers.length > 0) {
          intent.putExtra(TextSticker.NAME, stickers);
        }
        startService(intent);
        break;
      }
      default:
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem favoriteItem = menu.findItem(R.id.favorite);

    // Without a favorite item the superclass answer is returned unchanged.
    if (favoriteItem == null) {
      return super.onPrepareOptionsMenu(menu);
    }

    favoriteItem.setIcon(favorite ? R.drawable.ic_favorite1 : R.drawable.ic_favorite0);
    favoriteItem.setChecked(favorite);

    super.onPrepareOptionsMenu(menu);
    return true;
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putParcelable("template", template);
    outState.putInt("last_status", lastStatus);
    // Left out when null, so restoreState reads -1.
    if (resultKind != null) {
      outState.putInt(ResultEvent.Kind.EXTRA, resultKind.ordinal());
    }
    outState.putString("file_path", filePath);
    outState.putParcelable("share_uri", shareUri);
    outState.putParcelable("local_with_stickers_uri", localWithStickersUri);
    outState.putParcelable("result_uri", resultUri);
    outState.putString("movie_text", movieText);
    outState.putParcelableArray(TextSticker.NAME, stickers);
    outState.putDouble("session_id", sessionId);

    outState.putBoolean("rate_dialog_requested", rateDialogRequested);
  }

  @Override
  public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
    // A cached link is reused when one fits the chosen target. For packages matched by
    // isInstOrPinterest that is the stickered link when stickers exist, or else a file URI for
    // filePath; for other targets it is shareUri.
    String pkg = (intent.getComponent() == null) ? null : intent.getComponent().getPackageName();
    final boolean addedLocalHack = pkg != null && ShareHelper.isInstOrPinterest(pkg);
    Uri uri = null;

    if (addedLocalHack) {
      if (stickers != null && stickers.length > 0) {
        uri = localWithStickersUri;
        if (DeviceUtils.isEmptyUri(uri)) {
          uri = null;
        }
      } else if (!TextUtils.isEmpty(filePath)) {
        uri = Uri.fromFile(new File(filePath));
      }
    } else {
      uri = shareUri;
      if (DeviceUtils.isEmptyUri(uri)) {
        uri = null;
      }
    }

    // Without a usable link, showShareDialog draws the session id that the Share service receives
    // below, and its answer later arrives as BundleUriEvent or FailureEvent. resultUri must not be
    // null here.
    if (DeviceUtils.isEmptyUri(uri)) {
      showShareDialog();

      final Intent serviceIntent = new Intent(this, Share.class);
      serviceIntent.putExtra("result_uri", resultUri.toString());
      serviceIntent.putExtra(TextSticker.NAME, stickers);
      serviceIntent.putExtra("session_id", sessionId);
      serviceIntent.putExtra("share_intent", intent);
      startService(serviceIntent);
    } else {
      shareLink(intent, uri);
    }

    return true;
  }

  @Override
  protected void onStart() {
    super.onStart();

    // registerSticky at once delivers the latest sticky event of each handled type, so a result or
    // error posted while stopped is handled on return.
    EventBus.getDefault().registerSticky(this);
    // onStop drops the share models, so the menu is built again to give the share provider its intent.
    supportInvalidateOptionsMenu();
  }

  @Override
  protected void onStop() {
    ShareHelper.clear();

    EventBus.getDefault().unregister(this);
    super.onStop();
  }
}
