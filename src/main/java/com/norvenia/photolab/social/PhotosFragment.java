/*
 * Shows one album's photos in a grid and pages through them with a single loader. Setting an
 * album, tapping the empty view, or resuming with an empty grid reloads it. Scrolling near the end
 * calls loadNextPage, which restarts the loader with the last result so the new page is appended.
 * PhotosLoaderCallbacks builds each loader from this fragment's controller, result and album, and
 * writes the outcome back into result and the adapter. The fragment is retained, so these fields
 * outlive activity re-creation.
 */
package com.norvenia.photolab.social;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.ListResult;
import com.norvenia.photolab.social.data.Photo;

/**
 * Paged photo grid for one album. result holds all pages loaded so far, and its getNextPage() value,
 * when non-null, is where the next page starts.
 */
public class PhotosFragment extends SherlockFragment {

    GridView gridView;
    View emptyView;
    PhotoAdapter adapter;
    SocialController controller;
    Album album;
    /**
     * Set when a next page is requested and cleared by the scroll listener on any scroll-state
     * change. It only stops onScroll from asking again.
     */
    boolean loadingMore = false;
    private AbsListView.OnScrollListener scrollListener = new PhotoScrollListener(this);
    ListResult<Photo> result = null;
    private final LoaderManager.LoaderCallbacks<ListResult<Photo>> loaderCallbacks = new PhotosLoaderCallbacks(this);

    private void initViews(View view) {
        gridView = (GridView) view.findViewById(R.id.lvPhotos);

        adapter = new PhotoAdapter(getActivity(), (SocialCallbacks) getActivity());
        // The adapter starts with no list, so the grid counts as empty until the first load is
        // delivered.
        adapter.setPhotos(null);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new PhotoItemClickListener(this));
        gridView.setOnScrollListener(scrollListener);

        emptyView = view.findViewById(android.R.id.empty);
        emptyView.setOnClickListener(new EmptyViewClickListener(this));
    }

    /**
     * Every request uses the same loader id. Restarting an existing loader makes onCreateLoader
     * build a new PhotoListLoader from the current result and album.
     */
    private void loadPhotos(boolean loadMore) {
        Bundle bundle = new Bundle();
        // NEXT true makes the loader skip showing the cached result and continue from result's
        // getNextPage() value.
        bundle.putBoolean("NEXT", loadMore);
        if (getLoaderManager().getLoader(445566) != null) {
            getLoaderManager().restartLoader(445566, bundle, loaderCallbacks);
        } else {
            getLoaderManager().initLoader(445566, bundle, loaderCallbacks);
        }
    }

    final void reloadPhotos() {
        // Nothing loads while the loader is started, or without an album, an attached fragment, or
        // a logged-in controller.
        if (!isLoaderRunning() && album != null && isAdded() &&
                controller != null && controller.isLoggedIn()) {
            adapter.notifyDataSetChanged();
            loadPhotos(false);
        }
    }

    private boolean isLoaderRunning() {
        return isAdded() &&
                getLoaderManager().hasRunningLoaders() &&
                getLoaderManager().getLoader(445566) != null &&
                getLoaderManager().getLoader(445566).isStarted();
    }

    private void destroyLoader() {
        if (isAdded() &&
                getLoaderManager().hasRunningLoaders() &&
                getLoaderManager().getLoader(445566) != null) {
            getLoaderManager().destroyLoader(445566);
        }
    }

    /**
     * Runs when the fragment stops, on low memory, and when it stops being visible. Dropped
     * thumbnails reload from their URLs when cells are drawn again.
     */
    public void clearCache() {
        if (adapter != null) {
            adapter.clearCache();
        }
    }

    /**
     * The old loader is destroyed and result cleared first, so the new album's load starts from
     * its first page instead of continuing the previous album's pages.
     */
    public void setAlbum(Album album) {
        destroyLoader();
        this.album = album;
        result = null;
        reloadPhotos();
    }

    public void loadNextPage() {
        // Pages only when the last result has a getNextPage() value. Null means no further page, or
        // that nothing has loaded yet.
        if (isLoaderRunning() || controller == null || result == null || result.getNextPage() == null) {
            return;
        }

        loadingMore = true;
        loadPhotos(true);
    }

    public Album getAlbum() {
        return album;
    }

    public boolean isAdapterEmpty() {
        return adapter.getCount() == 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LoaderManager loaderManager = getLoaderManager();
        // After re-creation, a loader still kept under the id is reconnected to these callbacks by
        // restarting it with NEXT false.
        if (loaderManager != null && loaderManager.getLoader(445566) != null) {
            loadPhotos(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is added only while the activity reports at least one selected photo.
        if (((SocialMainActivity) getActivity()).getSelectedCount() > 0) {
            inflater.inflate(R.menu.social, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.social_photos, container, false);
        controller = ((SocialMainActivity)getActivity()).getController();

        initViews(view);

        getActivity().setTitle(R.string.social_select_photo);

        return view;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        clearCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the grid shows nothing, so returning to a filled grid keeps its pages
        // without a new request.
        if (isAdapterEmpty()) {
            reloadPhotos();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        clearCache();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            clearCache();
        }
    }

}
