/*
 * Multi-photo version of the chooser: picks go into a horizontal stack instead of opening the crop
 * screen at once, and the "done" menu item sends the whole list to CropNRotateActivity.
 * selectedUris is the list that survives recreation, through the "uris" state key, and is loaded
 * into a new stackAdapter each time the view is created. The "max" argument sets both the stack's
 * capacity and how many photos the social picker may return. The options menu switches to the done
 * menu once the stack holds anything, and each successful add requests a menu rebuild.
 */
package com.norvenia.photolab.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.CropNRotateActivity;
import com.norvenia.photolab.controls.SwipeDismissTouchListener;
import com.norvenia.photolab.db.TemplateDao;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.BitmapMemoryCache;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

public class PhotoChooserMultiFragment extends PhotoChooserFragment {

    PhotoChooserAdapter stackAdapter;
    HListView imageStack;
    /**
     * Parallel to the stack adapter's content: a pair is added only when stackAdapter accepts the
     * uri.
     */
    ArrayList<ImageUriPair> selectedUris = new ArrayList<ImageUriPair>();
    /**
     * Per fragment instance; it is not saved, so the swipe hint can show again after recreation.
     */
    private boolean hintShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.photo_chooser_multi, container, false);
    }

    @Override
    protected int getMaxCount() {
        // Free slots are "max" minus the stack's selected count, never below 1. For example, max 5
        // with 3 selected gives 2; with 5 selected it gives 0, which becomes 1. Without a stack
        // yet, or with no "max" argument (0), the result is 1.
        int remaining = 1;
        if(stackAdapter != null) {
            int max = getArguments().getInt("max");
            remaining = max - stackAdapter.getSelectedCount();
        }
        if(remaining <= 0) {
            remaining = 1;
        }
        return remaining;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        stackAdapter = new PhotoChooserAdapter(getActivity());
        stackAdapter.setMaxCount(getArguments().getInt("max"));
        // Refills the new adapter from the restored list, so a rotation keeps the stack.
        stackAdapter.addPairs(selectedUris);

        imageStack = (HListView) view.findViewById(R.id.imageStack);
        imageStack.setAdapter(stackAdapter);
        imageStack.setOnTouchListener(new SwipeDismissTouchListener(imageStack, new PageHost(this)));

        scrollToLastImage();
    }

    private void scrollToLastImage() {
        // Targets the position equal to the item count, the end of the stack, so the newest photo
        // comes into view.
        int index = imageStack.getCount();
        imageStack.smoothScrollToPosition(index);
    }

    @Override
    protected void onImageSelected(Uri sourceUri, Uri resultUri, String source) {
        Context activity = getActivity();

        // When the stack accepts the uri, the pair is recorded and the menu is rebuilt so "done"
        // can appear; the swipe-to-remove hint shows only on the first accepted add. When it
        // refuses, a "maximum reached" toast is shown at most once every 2.5 s, so a batch of
        // cloud picks does not stack toasts.
        if(stackAdapter.tryAddUri(sourceUri)) {
            stackAdapter.notifyDataSetChanged();
            scrollToLastImage();
            selectedUris.add(new ImageUriPair(sourceUri, resultUri));
            getSherlockActivity().supportInvalidateOptionsMenu();
            if(hintShown) {
                return;
            }
            if(activity != null) {
                String message = activity.getString(R.string.toast_swipe_to_remove);
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                hintShown = true;
            }
        } else {
            if (activity != null) {
                if(System.currentTimeMillis() - lastToastTime > 2500L) {
                    String message = activity.getString(R.string.maximum_photos_achieved);
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    lastToastTime = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void clearRecent() {
        super.clearRecent();
        if(stackAdapter != null) {
            stackAdapter.clearCache();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setHasOptionsMenu(true);
    }

    /**
     * super.onCreate also restores the camera file. Here the "uris" list from saved state replaces
     * the empty list the field starts with.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            selectedUris = savedInstanceState.getParcelableArrayList("uris");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The done menu is offered only when at least one photo is selected; onImageSelected calls
        // supportInvalidateOptionsMenu so this runs again after each add.
        if(stackAdapter != null && stackAdapter.getSelectedCount() > 0) {
            inflater.inflate(R.menu.photochooser_multi, menu);
        } else {
            inflater.inflate(R.menu.photochooser, menu);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("count", selectedUris.size());
        outState.putParcelableArrayList("uris", selectedUris);
    }

    private long lastToastTime = 0;
    /**
     * "done" does nothing with an empty selection, and returns false if the activity is gone or
     * finishing. Otherwise it clears the bitmap cache and starts the crop activity with every
     * selected pair, in the order they were added.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.done:
                if(selectedUris.size() == 0) {
                    Log.e("PhotoChooserMultiFragment", "nothing to process!");
                    break;
                }
                FragmentActivity context = getActivity();
                if(context == null || context.isFinishing()) {
                    return false;
                }

                BitmapMemoryCache.getInstance(context).evictAll();
                TemplateDao templateDao = new TemplateDao(context);
                long templateId = getArguments().getLong(Intent.EXTRA_UID);
                TemplateModel template = templateDao.getTemplate(templateId);

                Intent intent = new Intent(context, CropNRotateActivity.class);
                intent.putExtra("template", template);
                intent.putExtra("count", selectedUris.size());
                ImageUriPair[] tmpUris = new ImageUriPair[selectedUris.size()];
                intent.putExtra("uris", selectedUris.toArray(tmpUris));
                intent.putExtra("session_id", getSessionId());
                intent.putExtra(Intent.EXTRA_UID, templateId);
                intent.putExtra(Intent.EXTRA_TITLE, getArguments().getString(Intent.EXTRA_TITLE));
                // As in the single-photo path, getSessionId is read for the intent before
                // prepareUpload may replace it.
                prepareUpload();
                context.startActivity(intent);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
