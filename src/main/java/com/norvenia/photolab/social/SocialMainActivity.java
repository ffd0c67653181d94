/*
 * Hosts the social photo picker: it picks a SocialController from the SOCIAL_TYPE extra, moves
 * between four fragments held by index (0 login, 1 logout, 2 albums, 3 photos) in one container,
 * and returns the chosen photos as thumbnail/full URI pairs when the selection reaches
 * EXTRA_MAX_COUNT or done is pressed. Errors and login changes arrive by broadcast to a receiver
 * registered in onCreate and removed in onDestroy. onResumeFragments picks the screen from login
 * state, currentFragment and a remembered album, and the selection and any error survive
 * recreation through saved state.
 */
package com.norvenia.photolab.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.LastAlbumStore;
import com.norvenia.photolab.social.data.Macros;
import com.norvenia.photolab.social.data.Photo;
import com.norvenia.photolab.social.fb.FacebookSocial;
import com.norvenia.photolab.social.instagram.InstagramSource;
import com.norvenia.photolab.social.vk.VkSocialSource;
import com.norvenia.photolab.utils.AnalyticsHelper;

import java.util.ArrayList;

public class SocialMainActivity extends SherlockFragmentActivity implements ActionBarSherlock.OnMenuItemSelectedListener, SocialCallbacks {

    static final String ACTION_SOCIAL_ERROR = "ACTION_SOCIAL_ERROR";

    static final String ACTION_SOCIAL_STATE_CHANGED = "ACTION_SOCIAL_STATE_CHANGED";

    private static final String CURRENT_FRAGMENT = "CURRENT_FRAGMENT";

    private static final String SELECTED_PHOTO_LIST = "SELECTED_PHOTO_LIST";

    static final String ERROR_MESSAGE = "ERROR_MESSAGE";

    static final String CRITICAL_ERROR = "CRITICAL_ERROR";

    public static final String EXTRA_MAX_COUNT = "EXTRA_MAX_COUNT";

    private static final String SOCIAL_TYPE = "SOCIAL_TYPE";

    /**
     * All four slots are filled in onCreate; onError later replaces slots 2 and 3 with fresh
     * instances.
     */
    private Fragment[] fragments = new Fragment[4];

    private SocialController controller;

    private int currentFragment = 0;

    /**
     * Number of selections at which the activity finishes; it defaults to 1, so a single tap
     * returns one photo.
     */
    private int maxCount = 1;

    private ArrayList<Photo> selectedPhotos;

    AlertDialog errorDialog = null;

    String errorMessage = null;

    boolean criticalError = false;

    private BroadcastReceiver receiver = null;

    // true between onResume and onPause
    private boolean resumed = false;

    /**
     * Album remembered for this type; used at most once in onResumeFragments, then cleared.
     */
    private Macros pendingMacros;

    private void updateTitle(int id) {
        // Any id other than 0, 1 or 2 gets the photo-selection title.
        setTitle(id == 0 ? R.string.social_login : id == 1 ? R.string.social_logout : id == 2 ? R.string.social_select_album : R.string.social_select_photo);
    }

    private void showFragment(int id, boolean withBackStack) {
        switchFragment(id, withBackStack, false);
    }

    /**
     * Nothing changes when the requested fragment is already in the container (only
     * currentFragment is updated), so repeated calls add no transactions. earlyTransaction pops
     * every back stack entry first, making the new screen the root.
     */
    private void switchFragment(int id, boolean withBackStack, boolean earlyTransaction) {
        if (isFinishing()) {
            return;
        }
        currentFragment = id;
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.frgmCont);
        if (f != fragments[id]) {
            if (earlyTransaction) {
                int count = fm.getBackStackEntryCount();
                for (int i = 0; i < count; i++) {
                    fm.popBackStack();
                }
            }
            FragmentTransaction transaction = fm.beginTransaction();
            if (f != null) {
                transaction.replace(R.id.frgmCont, fragments[id]);
            } else {
                transaction.add(R.id.frgmCont, fragments[id]);
            }
            if (withBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
            // Running the queued pops and the replace at once means the new fragment is attached
            // on return, which lets onError call reload, whose isAdded check would otherwise fail.
            fm.executePendingTransactions();
            updateTitle(id);
        }
    }

    public static void notifySocialStateChanged(Context context) {
        if (context != null) {
            context.sendBroadcast(new Intent(ACTION_SOCIAL_STATE_CHANGED));
        }
    }

    /**
     * A null context or message sends nothing; the CRITICAL_ERROR extra is added only for critical
     * errors.
     */
    public static void broadcastError(Context context, String message, boolean critical) {
        if (context != null && message != null) {
            Intent intent = new Intent(ACTION_SOCIAL_ERROR);
            intent.putExtra(ERROR_MESSAGE, message);
            if (critical) {
                intent.putExtra(CRITICAL_ERROR, true);
            }
            context.sendBroadcast(intent);
        }
    }

    private void finishWithResult() {
        // An empty selection returns early and the activity stays open.
        if (selectedPhotos == null || 0 == selectedPhotos.size()) {
            return;
        }
        ArrayList<ImageUriPair> list = new ArrayList<ImageUriPair>(selectedPhotos.size());
        for (Photo p : selectedPhotos) {
            Uri fullUrl = Uri.parse(p.getFullUrl());
            Uri thumbnailUrl = Uri.parse(p.getThumbnailUrl());
            list.add(new ImageUriPair(thumbnailUrl, fullUrl));
        }
        // Result: "uris" holds one thumbnail/full pair per selected photo, plus the SOCIAL_TYPE
        // the activity was started with.
        Intent intent = new Intent().putExtra("uris", list).putExtra(SOCIAL_TYPE, getIntent().getIntExtra(SOCIAL_TYPE, 0));
        setResult(Activity.RESULT_OK, intent);
        finish();
        // remember the album of the chosen photos
        final Album album = ((PhotosFragment) fragments[3]).getAlbum();
        if (album != null) {
            SocialType type = SocialType.values()[getIntent().getIntExtra(SOCIAL_TYPE, 0)];
            Macros macros = new Macros(type);
            macros.setAlbum(album);
            LastAlbumStore.saveMacros(this, macros);
        }
    }

    final void showErrorDialog() {
        if (errorMessage != null) {
            errorDialog = new AlertDialog.Builder(this).setPositiveButton("Ok", null).setMessage(errorMessage).create();
            errorDialog.setOnDismissListener(new ErrorDismissListener(this));
            // A critical error cannot be dismissed by tapping outside; ErrorDismissListener
            // handles what follows the dismissal.
            errorDialog.setCanceledOnTouchOutside(!criticalError);
            errorDialog.show();
        }
    }

    public SocialController getController() {
        return controller;
    }

    @Override
    public void onAlbumSelected(Album album) {
        ((PhotosFragment) fragments[3]).setAlbum(album);
        showFragment(3, true);
    }

    @Override
    public void onPhotoSelected(Photo photo) {
        // Toggling happens only while below the limit: with maxCount 3 and two selected, tapping a
        // new photo adds it, the size reaches 3 and the activity finishes; tapping a selected one
        // removes it and leaves 1.
        if (selectedPhotos.size() < maxCount) {
            if (selectedPhotos.contains(photo)) {
                selectedPhotos.remove(photo);
            } else {
                selectedPhotos.add(photo);
            }
        }
        if (selectedPhotos.size() >= maxCount) {
            finishWithResult();
        } else {
            // Below the limit the options menu is rebuilt, so onCreateOptionsMenu can add the done
            // item once a photo is selected.
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onError(Exception e) {
        // Fresh album and photo fragments drop any loaded lists; the screen changes only while
        // resumed, and a controller reporting neither logged in nor logged out changes nothing.
        fragments[2] = new AlbumsFragment();
        fragments[3] = new PhotosFragment();
        if (resumed) {
            if (controller != null && controller.isLoggedIn()) {
                // The back stack is cleared and the switch runs at once, so the new albums
                // fragment is attached when reload checks isAdded.
                switchFragment(2, false, true);
                ((AlbumsFragment) fragments[2]).reload();
            } else if (controller != null && controller.isLoggedOut()) {
                switchFragment(0, false, true);
                if (e != null) {
                    new AlertDialog.Builder(this).setMessage(e.getMessage()).show();
                }
            }
        }
    }

    public int getSelectedCount() {
        return this.selectedPhotos.size();
    }

    @Override
    public boolean isPhotoSelected(Photo photo) {
        return this.selectedPhotos.contains(photo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.controller.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView; the indeterminate spinner that
        // AlbumLoaderCallbacks toggles starts hidden.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        setSupportProgressBarIndeterminateVisibility(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_main);
        // currentFragment is restored so onResumeFragments can return to the logout or photo
        // screen after recreation.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(CURRENT_FRAGMENT)) {
            currentFragment = savedInstanceState.getInt(CURRENT_FRAGMENT);
        }
        if ((savedInstanceState != null) && savedInstanceState.containsKey(SELECTED_PHOTO_LIST)) {
            selectedPhotos = savedInstanceState.getParcelableArrayList(SELECTED_PHOTO_LIST);
        } else {
            selectedPhotos = new ArrayList<Photo>();
        }
        // onSaveInstanceState always writes ERROR_MESSAGE, even as null, so this branch runs after
        // any save; showErrorDialog does nothing for a null message.
        if ((savedInstanceState != null) && (savedInstanceState.containsKey(ERROR_MESSAGE))) {
            errorMessage = savedInstanceState.getString(ERROR_MESSAGE);
            criticalError = savedInstanceState.getBoolean(CRITICAL_ERROR, false);
            showErrorDialog();
        }
        // Without a SOCIAL_TYPE extra the activity finishes here with controller still null, which
        // onDestroy and onResumeFragments check for.
        if ((getIntent() == null) || (!getIntent().hasExtra(SOCIAL_TYPE))) {
            finish();
            return;
        }
        maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1);
        // SOCIAL_TYPE is an ordinal into SocialType.values(), so declaration order fixes its
        // meaning: 0 is FACEBOOK, 1 VK, 2 INSTAGRAM; a value outside 0..2 throws
        // ArrayIndexOutOfBoundsException.
        SocialType type = SocialType.values()[getIntent().getIntExtra(SOCIAL_TYPE, 0)];
        // FACEBOOK shares the default branch, so any constant not listed also gets that
        // controller.
        switch (type) {
            case VK: {
                controller = new VkSocialSource();
                break;
            }
            case INSTAGRAM: {
                controller = new InstagramSource();
                break;
            }
            case FACEBOOK:
            default: {
                controller = new FacebookSocial();
                break;
            }
        }
        AnalyticsHelper.getTracker(this).a(new com.google.android.gms.analytics.f().a("ui_action").b("social_button_press").c(String.valueOf(type)).a());
        // init receives this activity twice, as host and as the SocialCallbacks target, plus any
        // saved state to restore.
        controller.init(this, this, savedInstanceState);
        pendingMacros = LastAlbumStore.loadMacros(this, type);
        // After recreation the container already holds the restored fragment; it goes back into
        // its own slot so that instance is shown again, while the other slots get new instances.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.frgmCont);
        fragments[0] = (savedInstanceState != null && f != null && f instanceof LoginFragment) ? f : new LoginFragment();
        fragments[2] = (savedInstanceState != null && f != null && f instanceof AlbumsFragment) ? f : new AlbumsFragment();
        fragments[3] = (savedInstanceState != null && f != null && f instanceof PhotosFragment) ? f : new PhotosFragment();
        fragments[1] = (savedInstanceState != null && f != null && f instanceof LogoutFragment) ? f : new LogoutFragment();
        // Auto-login is requested only on a fresh start, not after recreation.
        if (savedInstanceState == null) {
            ((LoginFragment) fragments[0]).setAutoLogin(true);
        }
        // receiver for social errors and state changes
        receiver = new SocialErrorReceiver(this);
        IntentFilter filter = new IntentFilter(ACTION_SOCIAL_ERROR);
        filter.addAction(ACTION_SOCIAL_STATE_CHANGED);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // controller is null when onCreate finished early for lack of SOCIAL_TYPE.
        if (controller != null) {
            controller.onDestroy();
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // 4654 is the id of the logout menu item
        if (item.getItemId() == 4654) {
            showFragment(1, true);
        } else if (item.getItemId() == R.id.done) {
            finishWithResult();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
        resumed = true;
    }

    /**
     * Picks the screen each time fragments resume. When logged in: logout if it was showing with a
     * back stack, photos if an album is set, otherwise albums as the root, reloading an empty list
     * and then opening the remembered album. When not logged in: login.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (controller != null && controller.isLoggedIn()) {
            if (currentFragment == 1 && getSupportFragmentManager() != null && getSupportFragmentManager().getBackStackEntryCount() > 0) {
                showFragment(1, false);
            } else if (currentFragment == 3 && ((PhotosFragment) fragments[3]).getAlbum() != null) {
                showFragment(3, false);
            } else {
                switchFragment(2, false, true);
                if (((AlbumsFragment) fragments[2]).isEmpty()) {
                    ((AlbumsFragment) fragments[2]).reload();
                }
                if (pendingMacros != null) {
                    // pendingMacros is cleared after any branch, so the remembered album opens at
                    // most once per activity creation.
                    onAlbumSelected(pendingMacros.getAlbum());
                }
            }
        } else {
            showFragment(0, false);
        }
        pendingMacros = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key is written on each save, which makes the containsKey checks in onCreate
        // succeed after any save.
        super.onSaveInstanceState(savedInstanceState);
        controller.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(CURRENT_FRAGMENT, currentFragment);
        savedInstanceState.putParcelableArrayList(SELECTED_PHOTO_LIST, selectedPhotos);
        savedInstanceState.putString(ERROR_MESSAGE, errorMessage);
        savedInstanceState.putBoolean(CRITICAL_ERROR, criticalError);
    }
}
