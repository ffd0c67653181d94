/*
 * Edits text stickers on top of an image passed in by file path. onCreate restores the stickers,
 * the view transform and the open picker from saved state, or takes the stickers from the launch
 * extras on first start. It then reloads the image in a cancellable task. The font and color
 * pickers act on the focused sticker, and the bottom button menu slides in and out. EventBus
 * registration between onStart and onStop routes error events to a toast.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.controls.HueColorPicker;
import com.norvenia.photolab.controls.SVColorPicker;
import com.norvenia.photolab.controls.StickerBorderDrawable;
import com.norvenia.photolab.controls.StickersImageView;
import com.norvenia.photolab.crop.TextEntryDialog;
import com.norvenia.photolab.crop.TextEntryListener;
import com.norvenia.photolab.events.ErrorEvent;
import com.norvenia.photolab.models.TransformData;
import com.norvenia.photolab.utils.ArrayUtils;
import com.norvenia.photolab.utils.AsyncTask;
import com.norvenia.photolab.utils.ErrorDisplay;
import com.norvenia.photolab.utils.TextSticker;

import de.greenrobot.event.EventBus;

/**
 * Edits text stickers over the loaded image. "Done" returns the launch extras plus the sticker
 * array with RESULT_OK, and the open picker survives recreation through saved state.
 */
public class StickersActivity extends IconActivity {
    public static final String TAG = StickersActivity.class.getName();

    /**
     * The popup open over the editor, kept in saved state by its ordinal under EXTRA.
     */
    enum Popups {
        None,
        FontPicker,
        ColorPicker;

        static final String EXTRA = Popups.class.getName();
    }

    /**
     * The running image load, kept so that a newer load or onDestroy can cancel it.
     */
    private AsyncTask<String, Void, Bitmap> loadTask;
    StickersImageView stickersView;
    private Popups popup = Popups.None;
    /**
     * Upper bound for the font popup width, set in onCreate to at least half the screen width.
     */
    private int popupWidth;
    ViewGroup buttonMenu;
    View colorView;
    private View fontView;
    private View colorButton;
    /**
     * One listener instance serves every text dialog. A dialog that the fragment manager
     * re-creates gets it back through attachTextEditorListener.
     */
    private final TextEntryListener textEditorListener = new StickerTextCallback(this);

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    void applyBitmap(Bitmap bitmap) {
        // Results are dropped when the bitmap is recycled, when the view is not yet set up, or
        // when the activity is finishing or destroyed. isDestroyed needs API 17, hence the version
        // check.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (stickersView == null) {
            return;
        }
        if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
            return;
        }

        stickersView.setImageBitmap(bitmap);
    }

    void showColorPicker(View button) {
        StickerBorderDrawable sticker = stickersView.getFocusedSticker();
        // With no focused sticker there is nothing to color, so the button menu is hidden instead.
        if (sticker == null) {
            hideButtonMenu();
            return;
        }

        final TextSticker textSticker = sticker.getSticker();
        int color = textSticker.getTextColor();

        View colorPicker = LayoutInflater.from(this).inflate(R.layout.color_picker, null);
        SVColorPicker colorPickerView = (SVColorPicker) colorPicker.findViewById(R.id.sv_picker);
        // Both pickers start at the sticker's current text color. Hue changes go to a listener
        // that holds the saturation/value picker, and that picker's changes go to a listener that
        // holds the sticker.
        colorPickerView.setColor(color);
        colorPickerView.setOnColorChangeListener(new StickerColorListener(this, textSticker, sticker));

        HueColorPicker huePickerView = (HueColorPicker) colorPicker.findViewById(R.id.hue_picker);
        huePickerView.setColor(color);
        huePickerView.setOnColorChangeListener(new ColorPickerListener(this, colorPickerView));

        // The popup is shown from a Runnable posted to the button. This lets onCreate call this
        // method before the button is attached to a window.
        button.post(new ColorPickerRunnable(this, colorPicker, button));
    }

    void showPopup(final View content, final View parent) {
        // A null content or anchor is ignored and no popup is shown.
        if (content == null || parent == null) {
            return;
        }

        final Resources res = getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();

        final PopupWindow popupWindow = new PopupWindow(this, null, R.attr.listPopupWindowStyle);
        final Drawable drawable = popupWindow.getBackground();

        // the popup is sized to the content plus the padding of its background
        final int paddingHorizontal;
        final int paddingVertical;
        final int offset;
        if (drawable != null) {
            final Rect r = new Rect();
            drawable.getPadding(r);
            paddingHorizontal = r.left + r.right;
            paddingVertical = r.top + r.bottom;

            // A negative offset moves the popup up by the background's bottom padding.
            offset = -r.bottom;
        } else {
            paddingHorizontal = 0;
            paddingVertical = 0;
            offset = 0;
        }

        // Example: with background padding 8/8 left and right and 4/12 top and bottom on a 720 px
        // wide screen, content may be up to 704 px wide. A 300×200 content then gives a 316×216
        // popup shown 12 px higher.
        final int maxWidth = metrics.widthPixels - paddingHorizontal;
        content.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        final int finalWidth = paddingHorizontal + content.getMeasuredWidth();
        final int finalHeight = paddingVertical + content.getMeasuredHeight();

        // StickersDismissListener is told when the popup closes. The window takes focus and
        // accepts outside touches.
        popupWindow.setOnDismissListener(new StickersDismissListener(this));
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setContentView(content);
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(finalWidth);
        popupWindow.setHeight(finalHeight);
        popupWindow.showAsDropDown(parent, 0, offset);
    }

    final void resetPopup() {
        // Marks that no picker is open, so a later recreation reopens nothing.
        popup = Popups.None;
    }

    void setPopup(Popups popup) {
        this.popup = popup;
    }

    private void loadFile(String path, double sessionId) {
        // An earlier load still running is cancelled, so loadTask only ever refers to the newest
        // load. The session id goes to the task along with the path.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        loadTask = new StickerImageLoadTask(this, sessionId).execute(path);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stickers);

        try {
            Intent intent = getIntent();
            // The launch intent goes through onNewIntent as well, so it gets the same editor title
            // extra as later intents.
            onNewIntent(intent);

            long templateId = intent.getLongExtra(Intent.EXTRA_UID, 0L);
            // A template id of 0 or less loads no preview icon.
            if (templateId > 0L) {
                new StickerIconLoadTask(this).execute(templateId);
            }
        } catch (Throwable e) {
            // Failures while decorating the action bar are only logged and do not stop the editor
            // from opening.
            Log.e(TAG, "action bar decoration", e);
        }

        final Resources resources = getResources();
        // Example: on a 720 px wide screen with a 400 px preference-dialog width, the font popup
        // is capped at max(360, 400) = 400 px.
        popupWidth = Math.max(
                resources.getDisplayMetrics().widthPixels / 2,
                resources.getDimensionPixelSize(R.dimen.abs__config_prefDialogWidth));

        buttonMenu = (ViewGroup) findViewById(R.id.buttom_menu);
        // initViews runs before the restore below, because reopening a picker needs fontView and
        // colorButton.
        initViews();

        stickersView = (StickersImageView) findViewById(android.R.id.primary);
        stickersView.setOnStickerStateChangeListener(new StickerSelectionListener(this));

        Bundle extras = getIntent().getExtras();
        // Saved state takes precedence over the launch extras for the sticker list, so edits made
        // before recreation are kept. The launch extras must not be null, since they are
        // dereferenced here and when loading the image.
        Bundle args = savedInstanceState != null ? savedInstanceState : extras;
        final Parcelable[] stickerParcels = args.getParcelableArray(TextSticker.NAME);
        if (savedInstanceState != null) {

            TransformData transformData = savedInstanceState.getParcelable(TransformData.className);
            if (transformData != null) {
                stickersView.setTransformData(transformData.toView());
            }

            int popupType = savedInstanceState.getInt(Popups.EXTRA, -1);
            // A missing or out-of-range ordinal leaves popup as None.
            if (popupType >= 0 && popupType < Popups.values().length) {
                setPopup(Popups.values()[popupType]);
            }
        }

        // A picker is reopened only when stickers were restored; with none, any saved picker state
        // is ignored.
        if (stickerParcels != null && stickerParcels.length > 0) {
            final TextSticker[] stickers = ArrayUtils.copyOf(stickerParcels, stickerParcels.length, TextSticker[].class);
            stickersView.setStickers(stickers);

            // reopen the picker that was shown before the activity was recreated
            switch (popup) {
                case FontPicker: {
                    showFontPicker(fontView);
                    break;
                }
                case ColorPicker: {
                    showColorPicker(colorButton);
                    break;
                }
                // With no picker to reopen, a text dialog that the fragment manager restored gets
                // its listener back.
                default:
                    attachTextEditorListener();
                    break;
            }
        } else {
            // A first start with no stickers opens the text editor at once. On recreation, any
            // restored dialog is reattached instead of a second one being opened.
            if (savedInstanceState == null) {
                showTextEditor();
            } else {
                attachTextEditorListener();
            }
        }

        // The image path and session id always come from the launch extras, never from saved
        // state.
        double sessionId = extras.getDouble("session_id");
        loadFile(extras.getString("file_path"), sessionId);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSherlock().getMenuInflater().inflate(R.menu.stickers, menu);
        return true;
    }

    /**
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Every intent gets the text-editor title before the base class handles it, and then
        // becomes the activity's current intent.
        intent.putExtra(Intent.EXTRA_TITLE, R.string.text_editor);
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.add_sticker: {
                // Deselecting first matters because showTextEditor fills in the text from whatever
                // sticker is focused.
                stickersView.deselectFocusedSticker(true, true);
                showTextEditor();
                break;
            }
            case R.id.done: {
                // The result carries every launch extra plus the current sticker array, so the
                // caller also gets back the extras it sent, such as the file path and session id.
                Intent intent = new Intent();
                intent.putExtras(getIntent().getExtras());
                intent.putExtra(TextSticker.NAME, stickersView.getStickers());
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    final void showButtonMenu() {
        // An already visible menu is left alone, so a repeated call does not restart the slide.
        // Otherwise the menu slides up from its own height over 300 ms.
        if (buttonMenu.getVisibility() != View.VISIBLE) {
            buttonMenu.setVisibility(View.VISIBLE);

            TranslateAnimation anim = new TranslateAnimation(0, 0, buttonMenu.getHeight(), 0);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(300);
            buttonMenu.startAnimation(anim);
        }
    }

    final void hideButtonMenu() {
        // The menu stays VISIBLE while it slides down by its height over 300 ms.
        // MenuHideAnimationListener hides it at the end, so a second call during the slide starts
        // the animation again.
        if (buttonMenu.getVisibility() != View.INVISIBLE) {
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, buttonMenu.getHeight());
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setDuration(300);
            anim.setAnimationListener(new MenuHideAnimationListener(this));
            buttonMenu.startAnimation(anim);
        }
    }

    final void showTextEditor() {
        TextEntryDialog dialog = new TextEntryDialog();
        dialog.setListener(textEditorListener);
        Bundle args = new Bundle();
        // The dialog gets 20 under "text_length", and the focused sticker's text if there is one.
        args.putInt("text_length", 20);

        final StickerBorderDrawable focusedSticker = stickersView.getFocusedSticker();
        if (focusedSticker != null) {
            TextSticker sticker = focusedSticker.getSticker();

            args.putString(Intent.EXTRA_TEXT, sticker.getText());
        }

        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), TextEntryDialog.TAG);
    }

    final void showFontPicker(View button) {
        final StickerBorderDrawable sticker = stickersView.getFocusedSticker();
        // With no focused sticker the adapter gets -1 as the selected font id.
        final int fontId = sticker == null ? -1 : sticker.getSticker().getFontId();
        FontListAdapter adapter = new FontListAdapter(this, fontId);
        final IcsListPopupWindow popupWindow = new IcsListPopupWindow(this);
        popupWindow.setModal(true);
        popupWindow.setAnchorView(button);
        popupWindow.setAdapter(adapter);
        // The list is as wide as its widest font row, capped at popupWidth. Example: rows of 520
        // px with popupWidth 400 give a 400 px list.
        final int contentWidth = Math.min(adapter.getMaxItemWidth(), popupWidth);
        popupWindow.setContentWidth(contentWidth);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupWindow.setOnItemClickListener(new StickerItemClickListener(this, popupWindow));
        popupWindow.setOnDismissListener(new FontDismissListener(this));
        // Like the color picker, the popup is shown from a Runnable posted to the anchor button.
        button.post(new FontPickerRunnable(this, popupWindow));
    }

    @Override
    public void onBackPressed() {
        // The first back press drops sticker focus; back leaves the editor only when no sticker is
        // focused.
        StickerBorderDrawable sticker = stickersView.getFocusedSticker();
        if (sticker != null) {
            stickersView.deselectFocusedSticker(true, true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A failed image load is shown as the rest of the app shows errors.
     */
    public void onEventMainThread(ErrorEvent event) {
        ErrorDisplay.showErrorToast(this, TAG, event.throwable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts only while the activity is started, so error events posted while it
        // is stopped reach no handler here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // onCreate loads the image again, so a load still running for this instance is dropped.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The stickers, the view transform and the picker ordinal are the three values that
        // onCreate reads back.
        outState.putParcelableArray(TextSticker.NAME, stickersView.getStickers());
        outState.putParcelable(TransformData.className, stickersView.getTransformData());
        outState.putInt(Popups.EXTRA, popup.ordinal());
    }

    private void attachTextEditorListener() {
        // Looks up the dialog by its tag and gives it this instance's listener. If no such dialog
        // exists, nothing happens.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TextEntryDialog.TAG);
        if (fragment instanceof TextEntryDialog) {
            ((TextEntryDialog) fragment).setListener(textEditorListener);
        }
    }

    protected void initViews() {
        // Wires the bottom-menu buttons to their listener classes, and keeps fontView and
        // colorButton as the anchors used when pickers are reopened.
        findViewById(android.R.id.edit).setOnClickListener(new ShowTextEditorListener(this));
        fontView = findViewById(R.id.font);
        fontView.setOnClickListener(new FontPickerClickListener(this));
        colorView = findViewById(R.id.color_view);
        colorButton = findViewById(R.id.color);
        colorButton.setOnClickListener(new ColorButtonClickListener(this));
        findViewById(R.id.delete).setOnClickListener(new DeleteStickerListener(this));
    }
}
