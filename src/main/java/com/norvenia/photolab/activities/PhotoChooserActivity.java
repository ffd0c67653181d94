/*
 * Hosts the photo-picking screen for one template, loaded from TemplateDao by the id in the
 * intent, and lets the user toggle that template as a favorite from the action bar. onCreate loads
 * the template and its favorite flag, watches TEMPLATE_URI, then puts a chooser fragment into
 * content_frame; createFragment builds that fragment from the intent extras. The favorite flag
 * lives in a field that the menu handler flips and persists, and onPrepareOptionsMenu redraws the
 * icon from it after each invalidation. onDestroy unregisters the observer and releases
 * tempFileHolder.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.crop.PhotoChooserFragment;
import com.norvenia.photolab.crop.PhotoChooserMultiFragment;
import com.norvenia.photolab.crop.TemplateGridFragment;
import com.norvenia.photolab.db.TemplateDao;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.LicenseChecker;

public class PhotoChooserActivity extends UploaderSensitiveActivity {
  public static final String TAG = PhotoChooserActivity.class.getSimpleName();

  TemplateDao favoritesDb;

  /**
   * Copy of the stored favorite flag; onOptionsItemSelected flips it and onPrepareOptionsMenu
   * reads it.
   */
  boolean favorite;

  /**
   * Must be loaded before createFragment runs, since a missing "max" falls back to this template's
   * name and photo count.
   */
  TemplateModel template;

  private final ContentObserver favoritesObserver = new ChooserContentObserver(this, null);
  /**
   * Set in createFragment and left null if the constructor throws, which is why onDestroy checks
   * for null.
   */
  private LicenseChecker tempFileHolder = null;

  @Override
  public boolean dispatchTouchEvent(final MotionEvent ev) {
    boolean result;

    // Any Throwable from normal dispatch is printed and the event is reported as handled, so it
    // never leaves this method.
    try {
      result = super.dispatchTouchEvent(ev);
    } catch (Throwable e) {
      // swallow errors thrown while dispatching touch events
      e.printStackTrace();
      result = true;
    }

    return result;
  }

  private PhotoChooserFragment createFragment() {
    Bundle args = getIntent().getExtras();

    // The intent must carry extras; getInt yields 0 when "max" is absent, and 0 is taken to mean
    // the caller gave no count.
    int max = args.getInt("max");

    if (max == 0) {
      args.putString(Intent.EXTRA_TITLE, template.name);
      args.putInt("max", template.maxPhotos);
    }

    // Exceptions from the constructor are ignored and the field keeps its old value.
    try {
      tempFileHolder = new LicenseChecker(this, null, true);
    } catch (Exception ignored) {
    }

    // The fragment type follows max as it stands now, the template's count when the caller gave
    // none.
    PhotoChooserFragment fragment = (args.getInt("max") > 1) ? new PhotoChooserMultiFragment() : new PhotoChooserFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    favoritesDb = new TemplateDao(this);
    // EXTRA_UID defaults to 0 when absent; the returned template must not be null, because its
    // templateId is read next.
    template = favoritesDb.getTemplate(getIntent().getLongExtra(Intent.EXTRA_UID, 0));
    favorite = favoritesDb.isFavorite(template.templateId);

    // true also reports changes to URIs below TEMPLATE_URI; onDestroy removes the observer.
    getContentResolver().registerContentObserver(TemplateDao.TEMPLATE_URI, true, favoritesObserver);

    final FragmentManager fm = getSupportFragmentManager();
    // With no fragment under this tag one is added; if one exists on a fresh start it is replaced;
    // after a restore the existing one is kept.
    final Fragment fragment = fm.findFragmentByTag(TemplateGridFragment.TAG);
    if (fragment == null) {
      fm.beginTransaction().add(R.id.content_frame, createFragment(), TemplateGridFragment.TAG).commit();
    } else if (savedInstanceState == null) {
      fm.beginTransaction().replace(R.id.content_frame, createFragment(), TemplateGridFragment.TAG).commit();
    }
  }

  @Override
  protected void onDestroy() {
    getContentResolver().unregisterContentObserver(favoritesObserver);

    super.onDestroy();

    if (tempFileHolder != null) {
      tempFileHolder.destroy();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Later getIntent() calls see the new extras.
    setIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result = true;

    switch (item.getItemId()) {
      case R.id.favorite: {
        favorite = !favorite;
        favoritesDb.setFavorite(template.templateId, favorite);

        item.setChecked(favorite);

        final Toast toast = Toast.makeText(this,
          favorite ? R.string.favorite_added : R.string.favorite_removed, Toast.LENGTH_SHORT);

        int topOffset;
        try {
          // Places the toast 10 px below the action bar, or 100 px from the top if reading the bar
          // height throws.
          topOffset = getSupportActionBar().getHeight() + 10;
        } catch (Throwable e) {
          topOffset = 100;
        }

        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, topOffset);
        toast.show();

        // Makes onPrepareOptionsMenu run again so the icon matches the new flag.
        supportInvalidateOptionsMenu();

        break;
      }
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem favoriteItem = menu.findItem(R.id.favorite);

    if (favoriteItem != null) {
      favoriteItem.setIcon(favorite ? R.drawable.ic_favorite1 : R.drawable.ic_favorite0);
      favoriteItem.setChecked(favorite);
    }

    super.onPrepareOptionsMenu(menu);
    return true;
  }
}
