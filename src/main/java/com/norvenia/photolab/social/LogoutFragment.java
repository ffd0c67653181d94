/*
 * Shows the logged-in account with a logout button. On each resume it starts a background task for
 * the user's info. When that task finishes, it stores the result in userInfo and calls
 * showUserInfo, which sets the name and avatar from it. The avatar comes from the bitmap memory
 * cache, or else from a thumbnail task that fills the image view. controller and userInfo have
 * package access so the task and the click listener can reach them.
 */
package com.norvenia.photolab.social;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.loader.BitmapLoadTask;
import com.norvenia.photolab.loader.MediaThumbnailTask;
import com.norvenia.photolab.social.data.LoadResult;
import com.norvenia.photolab.utils.BitmapMemoryCache;

public class LogoutFragment extends SherlockFragment {

    SocialController controller;
    LoadResult userInfo;

    private BitmapMemoryCache<Uri> imageCache;
    private AsyncTask<Void, Void, LoadResult> userInfoTask;
    private ImageView avatarView;
    private TextView nameView;

    /**
     * A cached bitmap is shown at once. A load starts only on a cache miss when
     * BitmapLoadTask.cancelIfDifferent returns true for this URI and view. A null URL leaves the
     * current image as it is.
     */
    private void showAvatar(String url) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            Bitmap avatar = imageCache.get(uri);
            boolean loadNeeded = BitmapLoadTask.cancelIfDifferent(uri, avatarView);
            if (avatar != null) {
                avatarView.setImageBitmap(avatar);
            } else if (loadNeeded) {
                new MediaThumbnailTask<>(getActivity().getApplicationContext(), imageCache, avatarView, uri, null, null).execute();
            }
        }
    }

    /**
     * Cancels an earlier task that is not yet cancelled, so only the newest one delivers. The
     * progress indicator stays on until a task delivers non-null info.
     */
    private void loadUserInfo() {
        if (userInfoTask != null && !userInfoTask.isCancelled())
            userInfoTask.cancel(true);

        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
        userInfoTask = new UserInfoTask(this).execute();
    }

    /**
     * Called both from onResume and from the task. Before the task finishes, userInfo may be null
     * or left from an earlier load. The guard also skips the update when the fragment is detached
     * or the controller is logged out.
     */
    final void showUserInfo() {
        if (isAdded() && controller != null && controller.isLoggedIn() && userInfo != null) {
            // With no user name, the exception message is shown instead.
            if (userInfo.getUserName() != null) {
                showAvatar(userInfo.getAvatarUrl());
                nameView.setText(userInfo.getUserName());
            } else if (userInfo.getException() != null) {
                nameView.setText(userInfo.getException().getMessage());
            }
        }
    }

    public void logout() {
        if (controller != null) {
            controller.logout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        imageCache = BitmapMemoryCache.getInstance(getActivity().getApplicationContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.social_logout, container, false);

        TextView tvLoginName = (TextView) view.findViewById(R.id.tvSocialName);
        avatarView = (ImageView) view.findViewById(android.R.id.icon);
        nameView = (TextView) view.findViewById(R.id.tvUserName);

        SocialMainActivity activity = (SocialMainActivity) getActivity();
        controller = activity.getController();

        if (controller != null) {
            tvLoginName.setText(getActivity().getString(R.string.social_you_logged, getActivity().getString(controller.getNameResId())));
            Button bLogout = (Button) view.findViewById(android.R.id.button1);
            bLogout.setOnClickListener(new LogoutClickListener(this));

            getActivity().setTitle(R.string.social_logout);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The task runs in the background, so this call can only show userInfo kept from an
        // earlier load in this retained fragment. Fresh data arrives later through the task.
        loadUserInfo();
        showUserInfo();
    }

}
