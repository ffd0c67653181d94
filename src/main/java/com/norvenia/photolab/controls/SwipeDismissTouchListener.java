/*
 * Turns a slow press followed by a vertical drag on an adapter-view item into a swipe that moves
 * and fades the item, and on release either animates it away and reports its position or animates
 * it back. A down picks the touched child and, when the adapter enables that position, starts a
 * velocity tracker; a non-null tracker marks a tracked gesture for the move, up and cancel
 * branches. Moves within 400 ms that are fast or long go on to the view as a normal scroll, and
 * only a press held past 400 ms with little travel can start a swipe. touchDisabled stays set
 * while a dismiss animation runs, so new downs are refused until the callback has run.
 */
package com.norvenia.photolab.controls;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorListenerAdapter;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorSet;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.internal.nineoldandroids.widget.NineFrameLayout;

import it.sephiroth.android.library.widget.AdapterView;

/**
 * A {@link View.OnTouchListener} that lets the items of an {@link AdapterView}
 * be dismissed by a vertical swipe.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    // Cached ViewConfiguration and system-wide constant values

    private final long animationDuration;
    /**
     * Three times the system touch slop; touchSlop / 3 later gives back the system value.
     */
    private final int touchSlop;
    /**
     * Compared with the tracker's y velocity, which is in pixels per second because it is computed
     * over 1000 ms.
     */
    private final int minFlingVelocity;

    // Fixed properties
    private final AdapterView<ListAdapter> listView;
    private final DismissCallback dismissCallback;

    private VelocityTracker velocityTracker;
    /**
     * Adapter position of the touched item, reset to -1 after each release.
     */
    private int downPosition;
    private float downRawX;
    private float downRawY;
    /**
     * Taken from the list's height while below 2; used as the dismiss threshold, the slide
     * distance and the fade distance.
     */
    private int viewHeight = 1; // 1 and not 0 to prevent dividing by zero

    /**
     * The touched child being dragged, or null when the down hit no NineFrameLayout child.
     */
    private NineFrameLayout downView;


    /**
     * Set once a move starts a swipe and kept until release or cancel, so later moves keep
     * dragging even past the slow-press travel limit.
     */
    private boolean swiping;
    /**
     * Set during a dismiss animation; downs are refused and untracked moves report handled.
     */
    private boolean touchDisabled;

    /**
     * @param listView the view whose items can be dismissed
     * @param callback informed about the position of a dismissed item
     */
    public SwipeDismissTouchListener(AdapterView<ListAdapter> listView, DismissCallback callback) {

        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        touchSlop = vc.getScaledTouchSlop() * 3;
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        // Both the dismiss and the return animations use the platform's short animation time.
        animationDuration = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.listView = listView;
        dismissCallback = callback;
    }

    private void performDismiss(final int position) {

        // -1 is the value downPosition is reset to, so it is never reported; a null callback just
        // skips the report.
        if (position != -1 && dismissCallback != null) {
            dismissCallback.onDismiss(position);
        }

    }

    public void setTouchDisabled(boolean touchDisabled) {
        this.touchDisabled = touchDisabled;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Stays true unless a branch takes the view's own result or refuses the down.
        boolean returnValue = true;

        try {

            // Re-read on each event while below 2, so a list with height 0 before layout is picked
            // up once it is laid out.
            if (viewHeight < 2) {
                viewHeight = listView.getHeight();
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    if (touchDisabled) {
                        returnValue = false;
                        break;
                    }

                    Rect rect = new Rect();
                    int childCount = listView.getChildCount();
                    int[] listViewCoordinates = new int[2];
                    listView.getLocationOnScreen(listViewCoordinates);
                    // Raw screen coordinates minus the list's screen position give list-relative
                    // coordinates, matching each child's hit rect in its parent.
                    int x = (int) event.getRawX() - listViewCoordinates[0];
                    int y = (int) event.getRawY() - listViewCoordinates[1];

                    // A down off any item drags nothing, whatever the last gesture left here.
                    downView = null;
                    for (int i = 0; i < childCount; i++) {
                        View child = listView.getChildAt(i);

                        child.getHitRect(rect);
                        if (rect.contains(x, y)) {
                            // Other child types are skipped and the scan goes on, so a touch on
                            // one leaves downView null.
                            if (!(child instanceof NineFrameLayout)) {
                                continue;
                            }
                            downView = (NineFrameLayout) child;
                            break;
                        }
                    }

                    if (downView != null) {
                        // Keeps parents from intercepting while this item might be dragged.
                        listView.requestDisallowInterceptTouchEvent(true);
                        downRawY = event.getRawY();
                        downRawX = event.getRawX();
                        downPosition = listView.getPositionForView(downView);
                        // Without a tracker the rest of the gesture takes the untracked paths, so
                        // an item at a disabled position cannot be swiped.
                        if (listView.getAdapter() != null && listView.getAdapter().isEnabled(downPosition)) {
                            velocityTracker = VelocityTracker.obtain();
                            velocityTracker.addMovement(event);
                        }

                    }
                    // The down always reaches the view too, so taps and scrolls still work.
                    view.onTouchEvent(event);
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    listView.requestDisallowInterceptTouchEvent(false);

                    if (velocityTracker == null) {

                        returnValue = view.onTouchEvent(event);

                    } else {

                        float deltaY = event.getRawY() - downRawY;
                        float deltaX = event.getRawX() - downRawX;

                        velocityTracker.addMovement(event);
                        velocityTracker.computeCurrentVelocity(1000);

                        boolean dismiss = false;
                        boolean dismissDown = false;

                        // A release dismisses only after a swipe that moved vertically past 60% of
                        // viewHeight and more than sideways: with viewHeight 1000, deltaY -650 and
                        // deltaX 100 dismiss upwards.
                        if (swiping && Math.abs(deltaY) > viewHeight * 0.6 && Math.abs(deltaY) > Math.abs(deltaX)) {
                            dismiss = true;
                            dismissDown = deltaY > 0;
                        }

                        if (dismiss) {
                            setTouchDisabled(true);
                            // Copied because downPosition is reset to -1 below, before the
                            // animation ends.
                            final int dismissedPosition = downPosition;
                            AnimatorSet animatorSet = new AnimatorSet();
                            // Slides the item a full viewHeight in the swipe's direction while
                            // fading it out.
                            animatorSet.playTogether(ObjectAnimator.ofFloat(downView, "translationY", dismissDown ? viewHeight : -viewHeight), ObjectAnimator.ofFloat(downView, "alpha", 0));
                            animatorSet.setDuration(animationDuration);
                            animatorSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(dismissedPosition);
                                    // Touch is re-enabled only after the callback has run.
                                    setTouchDisabled(false);
                                    super.onAnimationEnd(animation);
                                }
                            });
                            animatorSet.start();
                        } else {
                            // Any other release animates the item back to its rest position and
                            // full opacity.
                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.playTogether(ObjectAnimator.ofFloat(downView, "translationY", 0), ObjectAnimator.ofFloat(downView, "alpha", 1));
                            animatorSet.setDuration(animationDuration);
                            animatorSet.start();
                        }
                        // Tracking state is cleared at once; the running animations already hold
                        // the item.
                        velocityTracker.recycle();
                        velocityTracker = null;
                        downRawY = 0;
                        downView = null;
                        downPosition = -1;
                        swiping = false;

                        returnValue = view.onTouchEvent(event);
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {

                    if (velocityTracker == null) {
                        // Non-short-circuit OR: the view always gets the move, and it reports
                        // handled while a dismiss is running.
                        returnValue = touchDisabled | view.onTouchEvent(event);
                        break;
                    }

                    if (!touchDisabled) {

                        velocityTracker.addMovement(event);
                        velocityTracker.computeCurrentVelocity(1000);

                        float deltaY = event.getRawY() - downRawY;
                        float deltaX = event.getRawX() - downRawX;
                        float absDeltaX = Math.abs(deltaX);
                        float absDeltaY = Math.abs(deltaY);
                        float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                        // A slow press: held longer than 400 ms with combined travel
                        // under 2 * touchSlop. Only this kind of press can start a swipe.
                        boolean slowPress = (event.getEventTime() - event.getDownTime()) > 400L
                                && (absDeltaY + absDeltaX) < (touchSlop * 2);
                        // Moves within 400 ms that travel past touchSlop vertically or exceed the
                        // fling velocity are handed to the view as a normal scroll or fling, with
                        // interception allowed again.
                        boolean flingOrScroll = (event.getEventTime() - event.getDownTime()) < 400L
                                && (absDeltaY > touchSlop || absVelocityY > minFlingVelocity);

                        if (flingOrScroll) {
                            listView.requestDisallowInterceptTouchEvent(false);
                            returnValue = view.onTouchEvent(event);
                            break;
                        }

                        // With a system slop of 8, touchSlop is 24: a swipe starts after 400 ms
                        // with under 48 px of total travel, more than 8 px vertically and more
                        // vertically than sideways.
                        if (slowPress && absDeltaY > (touchSlop / 3) && absDeltaY > absDeltaX) {
                            swiping = true;
                            listView.requestDisallowInterceptTouchEvent(true);

                            // A cancel copy of this event makes the list drop its own handling of
                            // the gesture now that the item is being dragged.
                            MotionEvent cancelEvent = MotionEvent.obtain(event);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                                    (event.getActionIndex()
                                            << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                            listView.onTouchEvent(cancelEvent);
                        }

                        if (swiping) {
                            downView.setTranslationY(deltaY);
                            // Fades twice as fast as it moves: viewHeight 1000 and a 250 px drag
                            // give alpha 0.5, and 500 px or more gives 0.
                            downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * absDeltaY / viewHeight)));
                        } else {
                            returnValue = view.onTouchEvent(event);
                        }
                    }

                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    listView.requestDisallowInterceptTouchEvent(false);
                    if (velocityTracker != null) {
                        // A cancelled drag puts the item back and ends the tracking.
                        downView.setTranslationY(0);
                        downView.setAlpha(1);
                        velocityTracker.recycle();
                        velocityTracker = null;
                        swiping = false;
                    }
                    returnValue = view.onTouchEvent(event);
                    break;
                }
                // Other actions, such as extra pointers, reach the view only when no gesture is
                // tracked and touch is enabled.
                default: {
                    if (velocityTracker == null && !touchDisabled) {
                        view.onTouchEvent(event);
                    }
                    break;
                }
            }

        } catch (Exception e) {

            // Any exception is printed and the event still returns the value set so far.
            e.printStackTrace();

        }

        return returnValue;
    }

}
