/*
 * Finishes hiding the sticker button menu when its slide-out animation ends.
 */
package com.norvenia.photolab.activities;

import android.view.View;
import android.view.animation.Animation;

class MenuHideAnimationListener implements Animation.AnimationListener {
    final StickersActivity activity;

    MenuHideAnimationListener(StickersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The menu is made invisible only after the slide, so it stays drawn while moving.
        // clearAnimation then detaches the finished animation from the view.
        if (activity.buttonMenu != null) {
            if (activity.buttonMenu.getVisibility() != View.INVISIBLE) {
                activity.buttonMenu.setVisibility(View.INVISIBLE);
                activity.buttonMenu.clearAnimation();
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
