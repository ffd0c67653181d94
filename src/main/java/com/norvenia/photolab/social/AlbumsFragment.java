/*
 * Shows the logged-in user's albums in a grid and pages them through one loader id. onCreateView
 * builds the grid with an AlbumAdapter, wires the item, scroll and empty-view listeners, then
 * calls reload, which restarts loading from the first page; AlbumScrollListener calls loadMore
 * near the end of the grid, which asks for the next page only when albumsResult reports one.
 * AlbumLoaderCallbacks writes each result back into albumsResult and the adapter. The instance is
 * retained across recreation, and the shared bitmap cache is cleared when the fragment stops,
 * becomes invisible or memory runs low.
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
import com.actionbarsherlock.view.MenuItem;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.ListResult;

public class AlbumsFragment extends SherlockFragment {

    AlbumAdapter adapter;
    GridView gridView;
    SocialController controller;

    boolean loading = false;

    private AbsListView.OnScrollListener scrollListener = new AlbumScrollListener(this);
    View emptyView;

    /**
     * Last page result; null means nothing is loaded yet, which also makes loadMore do nothing.
     */
    ListResult<Album> albumsResult = null;

    private final LoaderManager.LoaderCallbacks<ListResult<Album>> loaderCallbacks = new AlbumLoaderCallbacks(this);

    private void initViews(View view) {
        gridView = (GridView) view.findViewById(android.R.id.list);
        adapter = new AlbumAdapter(getActivity());
        // A null list makes the adapter report zero rows until the first load finishes.
        adapter.setAlbums(null);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AlbumItemClickListener(this));
        gridView.setOnScrollListener(scrollListener);
        emptyView = view.findViewById(android.R.id.empty);
        emptyView.setOnClickListener(new AlbumEmptyClickListener(this));
    }

    private void startLoader(boolean loadMore) {
        Bundle args = new Bundle();
        args.putBoolean("NEXT", loadMore);
        // restartLoader is used for an existing loader so the new NEXT argument takes effect;
        // initLoader would return the existing loader and keep its old arguments.
        if (getLoaderManager().getLoader(112233) != null) {
            getLoaderManager().restartLoader(112233, args, loaderCallbacks);
        } else {
            getLoaderManager().initLoader(112233, args, loaderCallbacks);
        }
    }

    private boolean isLoaderRunning() {
        boolean running = false;
        // Reports running only when the fragment is attached and the loader with this id exists
        // and is started; a detached fragment always reads as not running.
        if (isAdded() && getLoaderManager().hasRunningLoaders() && getLoaderManager().getLoader(112233) != null) {
            running = getLoaderManager().getLoader(112233).isStarted();
        }
        return running;
    }

    private void destroyLoader() {
        if (isAdded() && getLoaderManager().hasRunningLoaders() && getLoaderManager().getLoader(112233) != null) {
            getLoaderManager().destroyLoader(112233);
        }
    }

    public void clearCache() {
        if (adapter != null) {
            adapter.clearCache();
        }
    }

    public void loadMore() {
        // loading is refreshed here, so a started loader blocks a second next-page request.
        loading = isLoaderRunning();
        if (!loading && ((controller != null) && (albumsResult != null))) {
            boolean hasMore = (albumsResult.getNextPage() != null);
            if (hasMore) {
                startLoader(true);
            }
        }
    }

    public boolean isEmpty() {
        return ((adapter.albums == null) || (adapter.albums.size() == 0));
    }

    public void reload() {
        if (isAdded() && (controller != null) && controller.isLoggedIn()) {
            // The lock is on the class, so the check-then-restart sequence is serialised across
            // all instances.
            synchronized (AlbumsFragment.class) {
                if (!isLoaderRunning()) {
                    // The old loader is destroyed first so the following start creates a fresh one
                    // with first-page arguments.
                    destroyLoader();
                    adapter.notifyDataSetChanged();
                    startLoader(false);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter, albumsResult and loader callbacks across
        // rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // 4654 is the id of the logout menu item
        menu.add(Menu.NONE, 4654, Menu.NONE, R.string.social_logout).setIcon(R.drawable.ic_signout)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The done item from R.menu.social is added only once at least one photo is selected; the
        // host must be a SocialMainActivity.
        if (((SocialMainActivity) getActivity()).getSelectedCount() > 0) {
            inflater.inflate(R.menu.social, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.social_albums, container, false);
        controller = ((SocialMainActivity) getActivity()).getController();
        initViews(view);
        reload();
        getActivity().setTitle(R.string.social_select_album);
        return view;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        clearCache();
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
