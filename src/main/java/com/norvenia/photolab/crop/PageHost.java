package com.norvenia.photolab.crop;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.norvenia.photolab.controls.DismissCallback;

/**
 * Handles swipe-to-dismiss on the image stack: the swiped pick leaves the stack and selectedUris,
 * and the menu is rebuilt (Done goes once nothing is left).
 */
class PageHost implements DismissCallback {

    final PhotoChooserMultiFragment fragment;

    PageHost(PhotoChooserMultiFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(int position) {
        // The trailing placeholder row is no pick, and removeAt refuses it.
        if (!fragment.stackAdapter.removeAt(position)) {
            return;
        }
        fragment.selectedUris.remove(position);
        // Setting the adapter again drops the swiped row's faded view instead of reusing it.
        fragment.imageStack.setAdapter(fragment.stackAdapter);
        fragment.stackAdapter.notifyDataSetChanged();

        final SherlockFragmentActivity activity = fragment.getSherlockActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }
}
