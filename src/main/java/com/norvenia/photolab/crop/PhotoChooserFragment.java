/*
 * Lets the user pick a photo for a template from the gallery, the camera, a social source, a strip
 * of recent photos or built-in samples, then opens CropNRotateActivity with it. Every source ends
 * in onImageSelected: gallery and camera results come through onActivityResult, which also starts
 * the Uploader service, while recent, sample and social picks come through small listener classes
 * that keep a reference to this fragment and reach its package-visible fields. Each source button
 * is disabled when clicked and enabled again when its result or cancel arrives, so only one picker
 * of each kind runs at a time. The recent strip is filled by loader 0 over recentStore, and the
 * adapter's bitmap cache is cleared on low memory or when the page is hidden.
 */
package com.norvenia.photolab.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.CropNRotateActivity;
import com.norvenia.photolab.activities.UploaderSensitiveActivity;
import com.norvenia.photolab.controls.SwipeDismissTouchListener;
import com.norvenia.photolab.db.RecentDao;
import com.norvenia.photolab.db.TemplateDao;
import com.norvenia.photolab.loader.ItemCursorLoader;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.Uploader;
import com.norvenia.photolab.social.SocialType;
import com.norvenia.photolab.utils.AnalyticsHelper;
import com.norvenia.photolab.utils.BitmapMemoryCache;
import com.norvenia.photolab.utils.DeviceUtils;
import com.norvenia.photolab.utils.ErrorDisplay;
import com.norvenia.photolab.utils.ExternalStorageAbsent;
import com.norvenia.photolab.events.TimedEvent;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;

public class PhotoChooserFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /**
     * Request codes tell onActivityResult which picker answered; FROM_CLOUD is package-visible
     * because SocialCallback starts that request on this fragment's behalf.
     */
    private static final int PICK_IMAGE = 1001;
    private static final int TAKE_PHOTO = 1002;
    static final int FROM_CLOUD = 1003;
    static final String LOG_TAG = "PhotoChooserFragment";
    /**
     * Package-visible so RecentItemClickListener and RecentScrollListener can read rows; it is
     * null before onViewCreated and after onDestroy.
     */
    RecentPhotosAdapter recentAdapter;

    /**
     * Target file for the camera app, set by createCameraFile and kept across recreation through
     * the "cameraFile" key, so onActivityResult can still find the photo if the fragment was
     * rebuilt while the camera was open.
     */
    protected File cameraFile;
    RecentDao recentStore;
    private View recentGroup;
    ImageButton fromFbButton;
    private ImageButton cameraButton;
    private ImageButton galleryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Restores the path saved in onSaveInstanceState; an empty or missing path leaves
        // cameraFile null, and TAKE_PHOTO then logs and returns.
        if(savedInstanceState != null) {
            String path = savedInstanceState.getString("cameraFile");
            if(!TextUtils.isEmpty(path)) {
                cameraFile = new File(path);
            }
        }
    }

    /**
     * Besides returning the file, this stores it in cameraFile, which is what onActivityResult
     * reads later. Throws ExternalStorageAbsent when external storage is unavailable, and the
     * camera click handler catches it.
     */
    private File createCameraFile() throws ExternalStorageAbsent {
        if(DeviceUtils.isExternalStorageAvailable()) {
            // Keeps only the last six digits of the clock, so the name cycles: a time of
            // 1234567890 ms gives stamp 567890 and the file photolab567890.jpg in DCIM.
            int stamp = (int) (System.currentTimeMillis() % 1000000);
            cameraFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "photolab" + stamp + ".jpg");
            return cameraFile;
        }
        throw new ExternalStorageAbsent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(cameraFile != null) {
            outState.putString("cameraFile", cameraFile.getAbsolutePath());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * With an UploaderSensitiveActivity host every call returns that activity's current id until
     * prepareUpload makes a new one; with any other host each call returns a fresh random value.
     */
    protected double getSessionId() {
        final SherlockFragmentActivity activity = getSherlockActivity();
        if(activity instanceof UploaderSensitiveActivity) {
            return  ((UploaderSensitiveActivity)activity).getSessionId();
        } else {
            return TimedEvent.nextRandom();
        }
    }

    /**
     * Single-photo path: opens CropNRotateActivity with one ImageUriPair, count 1 and the template
     * picked by the EXTRA_UID argument. resultUri may be null, as it is for gallery and camera
     * picks. Any failure, including missing arguments, is logged and the screen stays where it is.
     */
    protected void onImageSelected(Uri sourceUri, Uri resultUri, String source) {
        try {
            Context context = getActivity();
            BitmapMemoryCache.getInstance(context).evictAll();

            final TemplateDao templateDao = new TemplateDao(context);
            long templateId = getArguments().getLong(Intent.EXTRA_UID);
            TemplateModel template = templateDao.getTemplate(templateId);

            Intent intent = new Intent(context, CropNRotateActivity.class);
            intent.putExtra("template", template);
            intent.putExtra("count", 1);
            intent.putExtra(Intent.EXTRA_UID, templateId);
            intent.putExtra(Intent.EXTRA_TITLE, getArguments().getString(Intent.EXTRA_TITLE));
            // The session id is read here, before prepareUpload below may replace it, so the crop
            // activity gets the same id that onActivityResult just gave the Uploader service.
            intent.putExtra("session_id", getSessionId());
            ImageUriPair[] uris = new ImageUriPair[1];
            uris[0] = new ImageUriPair(sourceUri, resultUri);
            intent.putExtra("uris", uris);
            // Sent before prepareUpload and startActivity, so if it throws, neither of them runs
            // and the catch only logs.
            AnalyticsHelper.getTracker(context).a(new com.google.android.gms.analytics.f()
                            .a("ui_action")
                            .b("photo_selected")
                            .c(source)
                            .a()
            );
            prepareUpload();
            context.startActivity(intent);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "onImageSelected", e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.photochooser, menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(LOG_TAG, "onActivityResult request:" + requestCode + " result:" + resultCode);
        Uri srcUri = null;
        String source = null;
        Context context = getActivity();

        // Gallery and camera fall through to the shared upload-and-select code after the switch;
        // cloud results and unknown codes return inside the switch.
        switch (requestCode) {
            case PICK_IMAGE:
                // Each branch enables its button again first, whatever the result code, undoing
                // the disable done in onClick.
                galleryButton.setEnabled(true);
                if (resultCode == Activity.RESULT_OK) {
                    srcUri = data.getData();
                    source = "gallery";
                } else {
                    return;
                }
                break;
            case TAKE_PHOTO:
                cameraButton.setEnabled(true);
                if (resultCode == Activity.RESULT_OK) {
                    if(cameraFile != null) {
                        srcUri = Uri.fromFile(cameraFile);
                        source = "camera";
                    } else {
                        Log.e(LOG_TAG, "camera file is null");
                        return;
                    }
                } else {
                    return;
                }
                break;
            case FROM_CLOUD:
                fromFbButton.setEnabled(true);
                if (resultCode == Activity.RESULT_OK) {
                    // The SOCIAL_TYPE extra is an index into SocialType.values(), 0 when absent.
                    // An index outside the enum's range throws.
                    final SocialType socialType = SocialType.values()[data.getIntExtra("SOCIAL_TYPE", 0)];
                    ArrayList<ImageUriPair> uris = data.getParcelableArrayListExtra("uris");

                    //Save to recently used
                    RecentDao.putAll(context, uris);

                    for (ImageUriPair pair : uris) {
                        onImageSelected(pair.sourceUri, pair.resultUri, socialType.toString());
                    }
                }
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }

        // Only a non-empty uri reaches the Uploader service and onImageSelected; an empty one is
        // logged and nothing opens.
        if (DeviceUtils.isEmptyUri(srcUri)) {
            Log.e(LOG_TAG, "selected uri is empty");
        } else {
            Intent intent = new Intent(context, Uploader.class);
            intent.setData(srcUri);
            intent.putExtra("session_id", getSessionId());
            context.startService(intent);
            onImageSelected(srcUri, null, source);
        }
    }

    /**
     * Asks an UploaderSensitiveActivity host for a new session id once the current one has been
     * handed out; any other host is left alone.
     */
    protected void prepareUpload() {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity instanceof UploaderSensitiveActivity) {
            ((UploaderSensitiveActivity) activity).generateSessionId();
        }
    }

    /**
     * Passed to the social picker as EXTRA_MAX_COUNT. The single-photo screen always allows 1; the
     * multi-photo subclass returns the number of slots still free.
     */
    protected int getMaxCount() {
        return 1;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gallery:
                if (galleryButton.isEnabled()) {
                    galleryButton.setEnabled(false);
                    // Before KitKat this uses a GET_CONTENT chooser for any image type; from
                    // KitKat on it uses ACTION_PICK on MediaStore's external images. Both answer
                    // with PICK_IMAGE.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        //Old school image picker
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getActivity().getString(R.string.title_chooser)),
                                PICK_IMAGE);
                    } else {
                        //KitKat image picker
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, PICK_IMAGE);
                    }
                }
                break;
            case R.id.camera:
                if (this.cameraButton.isEnabled()) {
                    this.cameraButton.setEnabled(false);
                    // Whether the camera file cannot be created or no camera app accepts the
                    // intent, the button is enabled again and the error is shown as a toast.
                    try {
                        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createCameraFile()));
                        startActivityForResult(takePicture, TAKE_PHOTO);
                    } catch (Throwable t) {
                        this.cameraButton.setEnabled(true);
                        ErrorDisplay.showErrorToast(view.getContext(), LOG_TAG, t);
                    }
                }
                break;
            case R.id.from_fb:
                final SherlockFragmentActivity activity = getSherlockActivity();
                // The click can arrive after the fragment is detached; the button stays enabled
                // and nothing happens. The button is disabled until SocialCallback either starts
                // the picker or cancels.
                if(activity == null) {
                    //detached
                    return;
                }
                if(fromFbButton.isEnabled()) {
                    fromFbButton.setEnabled(false);
                    SocialChooserDialog dialog = new SocialChooserDialog();
                    dialog.setListener(socialListener);
                    dialog.show(activity.getSupportFragmentManager(), SocialChooserDialog.TAG);
                }
                break;
        }
    }

    public void clearRecent() {
        if(recentAdapter != null) {
            recentAdapter.clearBitmapCache();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.photo_chooser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        final Context context = getActivity();

        // Arguments are optional here: without them the template preview and the face-detection
        // and animation icons stay as the layout inflated them.
        Bundle args = getArguments();
        if(args != null) {
            //Loading preview
            new PreviewLoadTask(this, view).execute(args.getLong(Intent.EXTRA_UID));
            view.findViewById(R.id.iconFaceDetection).setVisibility(args.getBoolean("is_face_detect", false) ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.iconAnimated).setVisibility(args.getBoolean("is_animated", false) ? View.VISIBLE : View.GONE );
        }

        // Starts with no cursor; loader 0 supplies one through onLoadFinished and showCursor.
        recentAdapter = new RecentPhotosAdapter(context, null, true);
        HListView recentList = (HListView) view.findViewById(R.id.recent);
        recentList.setAdapter(recentAdapter);
        recentList.setOnItemClickListener(new RecentItemClickListener(this));
        recentList.setOnTouchListener(new SwipeDismissTouchListener(recentList, new RecentScrollListener(this, recentList)));
        recentGroup = view.findViewById(R.id.recent_group);

        galleryButton = (ImageButton) view.findViewById(R.id.gallery);
        galleryButton.setOnClickListener(this);

        fromFbButton = (ImageButton) view.findViewById(R.id.from_fb);
        fromFbButton.setOnClickListener(this);

        PackageManager pm = context.getPackageManager();
        cameraButton = (ImageButton) view.findViewById(R.id.camera);
        // The camera button is hidden only when the device reports neither a back nor a front
        // camera; while hidden it gets no click listener.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            cameraButton.setVisibility(View.GONE);
        } else {
            cameraButton.setOnClickListener(this);
        }

        // recentStore has to exist before initLoader, because onCreateLoader passes it to
        // ItemCursorLoader.
        recentStore = new RecentDao(context);
        getLoaderManager().initLoader(0, null, this);

        ViewGroup sampleGroup = (ViewGroup) view.findViewById(R.id.sampleGroup);
        // Walks two levels: every direct child of sampleGroup must be a ViewGroup or the cast
        // throws. Only Button grandchildren get the sample listener, which reads the image uri
        // from each button's tag.
        for (int i = sampleGroup.getChildCount() - 1; i >= 0; --i) {
            ViewGroup inner = (ViewGroup) sampleGroup.getChildAt(i);
            for (int j = inner.getChildCount() - 1; j >= 0; --j) {
                View child = inner.getChildAt(j);
                if (child instanceof Button) {
                    child.setOnClickListener(sampleClickListener);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(recentAdapter != null) {
            // Detaching the cursor lets the adapter let go of it when the fragment dies.
            recentAdapter.swapCursor(null);
        }
        recentAdapter = null;
    }

    private final View.OnClickListener sampleClickListener = new SampleClickListener(this);


    /**
     * The social dialog's callback: SocialCallback implements onCancel and onSocialSelected.
     */
    private BitmapCache socialListener = new SocialCallback(this);

    /**
     * After a rotation the SocialChooserDialog is restored by the fragment manager, but its
     * listener is not. This finds it by tag and hands it this fragment's new socialListener, so a
     * pick after rotation still reaches this fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final SherlockFragmentActivity activity = getSherlockActivity();
        if(activity == null) {
            return;
        }
        // re-attach listener on rotate
        final Fragment frag = activity.getSupportFragmentManager().findFragmentByTag(SocialChooserDialog.TAG);
        if (frag instanceof SocialChooserDialog) {
            ((SocialChooserDialog) frag).setListener(socialListener);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new ItemCursorLoader(getActivity(), recentStore);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Only loader 0 exists, created in onViewCreated.
        if(cursorLoader.getId() == 0) {
            recentAdapter.swapCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        showCursor(cursorLoader, cursor);
    }

    /**
     * A cursor that is already closed is ignored. Otherwise the recent group shows only when there
     * is at least one row. Any exception, such as views or adapter being gone, is swallowed, so a
     * late load never breaks the screen.
     */
    public void showCursor(Loader<Cursor> cursorLoader, Cursor cursor) {
        try {
            if (!cursor.isClosed()) {
                recentGroup.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
                recentAdapter.swapCursor(cursor);
            }
        } catch (Throwable t) {

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        clearRecent();
    }

    /**
     * Clears the recent thumbnails as soon as the page is hidden, for example in a pager, and
     * frees memory before low-memory pressure arrives.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(!isVisibleToUser) {
            clearRecent();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
