/*
 * Builds a single-choice list of social networks from SOCIAL_TYPES. Each row shows the network's
 * name string and icon through a SimpleAdapter. Taps on a row go to a ChoiceClickListener that is
 * given this fragment.
 */
package com.norvenia.photolab.crop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.SimpleAdapter;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.social.SocialType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Dialog listing social networks as a single-choice list. Cancelling it notifies the listener
 * given to setListener, if one is set.
 */
public class SocialChooserDialog extends DialogFragment {
    /**
     * The list rows follow this array: position 0 is FACEBOOK, 1 INSTAGRAM, 2 VK.
     */
    static final SocialType[] SOCIAL_TYPES = new SocialType[]{
            SocialType.FACEBOOK, SocialType.INSTAGRAM, SocialType.VK};
    public static final String TAG = SocialChooserDialog.class.getSimpleName();
    /**
     * Held only in this instance and not saved, so a recreated dialog has none until setListener
     * is called again.
     */
    BitmapCache listener;

    public void setListener(BitmapCache listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_social);
        ArrayList<Map<String, Object>> data =
                new ArrayList<Map<String, Object>>(SOCIAL_TYPES.length);
        Map<String, Object> m;
        for (SocialType s : SOCIAL_TYPES) {
            m = new HashMap<String, Object>();
            // SimpleAdapter matches from and to by index: NAME, a string, goes to R.id.title and
            // ICON, a resource id, goes to R.id.icon.
            m.put("NAME", getString(s.getNameResId()));
            m.put("ICON", s.getIconResId());
            data.add(m);
        }
        String[] from = {"NAME", "ICON"};
        int[] to = {R.id.title, R.id.icon};

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.social_chooser_list_item, from, to);
        final DialogInterface.OnClickListener choiceListener =
                new ChoiceClickListener(this);
        // -1 starts the list with no row checked.
        builder.setSingleChoiceItems(adapter, -1, choiceListener);
        AlertDialog dialog = builder.create();
        // A touch outside cancels the dialog, which goes through onCancel to the listener.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
