/*
 * Shows one page of templates in a grid, loaded by a TypedCursorLoader whose id is the page's
 * selection code. Group pages (below 10000) set the action bar titles and load a group icon with
 * ThumbnailTask. The favorites page offers a remove-from-favorites context menu while it is
 * visible, and the seasonal page shows a ticker that TickerScrollListener keeps above the first
 * row. Layout passes size the columns and give the adapter the column count, item height and
 * ticker header space. Hiding the favorites or seasonal page reports how long it was shown.
 */
package com.norvenia.photolab.crop;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.adapters.ThumbnailCursorAdapter;
import com.norvenia.photolab.db.TemplateDao;
import com.norvenia.photolab.loader.TypedCursorLoader;
import com.norvenia.photolab.utils.AnalyticsHelper;
import com.norvenia.photolab.utils.DeviceUtils;

/**
 * One page of the template grid, chosen by the "selection" argument. Values below 10000 are group
 * numbers. 10001 is popular, 10002 favorites and 10003 seasonal.
 */
public class TemplateGridFragment extends PagedGridFragment {
    public static final String TAG = TemplateGridFragment.class.getSimpleName();

    /**
     * Seasonal ticker, set only for selection 10003; TickerScrollListener reads and moves it.
     */
    TextView ticker;
    private AbsListView.OnScrollListener tickerListener;
    /**
     * Time in milliseconds when the page last became visible; it stays 0 until then.
     */
    private long visibleSince;

    public static Bundle createArgs(int selection) {
        Bundle args = new Bundle();
        args.putInt("selection", selection);
        return args;
    }

    /**
     * Group numbers start at 1, so selection 1 takes the first name in group_names; 0 or a number
     * above the array length throws.
     */
    public static Bundle createTitledArgs(Context context, int selection, int newCount) {
        Bundle args = createArgs(selection);
        args.putString(Intent.EXTRA_TITLE,
                context.getResources().getStringArray(R.array.group_names)[selection - 1]);
        args.putInt("news", newCount);
        return args;
    }

    public static Bundle popularArgs() {
        return createArgs(10001);
    }

    public static Bundle favoritesArgs() {
        return createArgs(10002);
    }

    public static Bundle seasonalArgs() {
        return createArgs(10003);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateSeasonalTicker() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || gridView == null || ticker == null) {
            return;
        }
        // On Honeycomb and later, multi-process mode makes reads see values written by other
        // processes.
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("seasonal", DeviceUtils.isHoneycomb() ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        String tickerText = sharedPreferences.getString("ETicker", null);
        // A missing or empty ETicker value hides the ticker and detaches the scroll listener.
        if (tickerText != null && tickerText.length() > 0) {
            ticker.setText(tickerText);
            if (ticker.getVisibility() != View.VISIBLE) {
                ticker.setVisibility(View.VISIBLE);
            }
            if (tickerListener == null) {
                tickerListener = new TickerScrollListener(this);
            }
            gridView.setOnScrollListener(tickerListener);
            // Marks the listener as scrolling so that the following onScroll call is not ignored;
            // the ticker is then placed at once for the current first visible position.
            tickerListener.onScrollStateChanged(gridView, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
            tickerListener.onScroll(gridView, gridView.getFirstVisiblePosition(), 0, 0);
        } else {
            // The listener is removed only while the ticker is still shown; once it is gone,
            // nothing is done.
            if (ticker.getVisibility() != View.GONE) {
                gridView.setOnScrollListener(null);
                ticker.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected int getLoaderId() {
        // The selection doubles as the loader id. onCreateLoader passes it to TypedCursorLoader as
        // the mode, and applyLoadedCursor compares it with 10000.
        return getArguments().getInt("selection");
    }

    public void applyLoadedCursor(Loader<Cursor> loader, Cursor cursor) {
        try {
            // Null or closed cursors, and loaders of any other type, leave the current cursor in
            // place.
            if (cursor == null || cursor.isClosed() || !(loader instanceof TypedCursorLoader)) {
                return;
            }
            int id = loader.getId();
            // Group pages only. The subtitle is the template-count phrase, followed by a space and
            // the new-count phrase when news is above 0.
            if (id < 10000) {
                String title = getArguments().getString(Intent.EXTRA_TITLE);
                int templateCount = cursor.getCount();
                String subtitle = getResources().getQuantityString(R.plurals.effects, templateCount, templateCount);
                int newTemplateCount = getArguments().getInt("news");
                if (newTemplateCount > 0) {
                    subtitle += " " + getResources().getQuantityString(R.plurals.new_effects, newTemplateCount, newTemplateCount);
                }
                Activity activity = getActivity();
                if (activity == null) {
                    // With no activity attached, the method returns before swapping in the cursor.
                    return;
                } else if (activity instanceof MainActivity) {
                    ((MainActivity) activity).setActionBarTitles(title, subtitle);
                } else {
                    throw new IllegalStateException("This fragment must be contained in a " + MainActivity.class.getSimpleName());
                }
            }
            // The ticker is updated before the cursor swap, so its visibility is known when the
            // grid rebinds.
            if (ticker != null) {
                updateSeasonalTicker();
            }
            adapter.swapCursor(cursor);
        } catch (Throwable e) {
        }
    }

    @Override
    protected ThumbnailCursorAdapter createAdapter() {
        // Starts without a cursor, which applyLoadedCursor supplies later; the flag registers a
        // content observer on each cursor.
        return new TemplateAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the template uid set in onCreateContextMenu, so the selected template is
        // unmarked as a favorite before the default handling runs.
        TemplateDao dao = new TemplateDao(getActivity());
        dao.setFavorite(item.getItemId(), false);
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = adapterMenuInfo.position;
            // Moves the adapter's cursor to the pressed row; column 0 is the template uid.
            Cursor item = (Cursor) adapter.getItem(position);
            int uid = item.getInt(0);
            menu.add(0, uid, 0, R.string.remove_from_favorites);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int mode, Bundle args) {
        return new TypedCursorLoader(getActivity(), templateDao, mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.template_grid, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gridView);

        Bundle args = getArguments();
        int selection = args.getInt("selection");
        gridView.setOnItemClickListener(new TemplateClickListener(selection));

        // Popular and seasonal pages share the generic empty view, while favorites has its own.
        if (selection > 10000) {
            if (selection == 10002) {
                gridView.setEmptyView(rootView.findViewById(R.id.favoriteEmpty));
            } else {
                gridView.setEmptyView(rootView.findViewById(android.R.id.empty));
                if (selection == 10003) {
                    ticker = (TextView) rootView.findViewById(R.id.seasonalTicker);
                }
            }
        } else {
            // Group page: the selection is the group id whose icon ThumbnailTask loads; a value of
            // 0 loads nothing.
            long groupId = args.getInt("selection", 0);
            if (groupId > 0) {
                new ThumbnailTask(this).execute(groupId);
            }
        }
        return rootView;
    }

    @Override
    public void onGlobalLayout() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Resources resources = getResources();
        int columnCount = resources.getInteger(R.integer.group_col_num);
        // Divides the grid width by the column count, then subtracts the spacing, e.g. 1080 / 3 -
        // 24 = 336 px. Cells are square, so this value is also the item height.
        int availableWidth = (int) (gridView.getMeasuredWidth() / columnCount - resources.getDimension(R.dimen.group_col_space));
        if (availableWidth > 0) {
            gridView.setColumnWidth(availableWidth);
            boolean changed = this.adapter.getItemHeight() != availableWidth;
            if (changed || this.adapter.getItemWidth() == 0) {
                // The item width receives the column count, which TemplateAdapter compares with
                // positions to find the first row.
                this.adapter.setItemWidth(columnCount);
                this.adapter.setItemHeight(availableWidth);
            }
            if (ticker != null) {
                // A hidden ticker reserves no header space.
                int tickerHeight = ticker.getVisibility() == View.VISIBLE ? ticker.getHeight() : 0;
                TemplateAdapter templateAdapter = (TemplateAdapter) this.adapter;
                if (changed || templateAdapter.getHeaderOffset() != tickerHeight) {
                    // First-row cells become the cell height plus the ticker height, with the
                    // ticker height as top padding, e.g. 336 + 48 = 384. The notify call rebinds
                    // visible cells so they pick this up.
                    templateAdapter.setHeaderSpacer(availableWidth + tickerHeight, tickerHeight);
                    this.adapter.notifyDataSetChanged();
                }

            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        applyLoadedCursor(loader, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the context menu only while visible; setContextMenuRegistered ignores every
        // page except favorites.
        setContextMenuRegistered(isVisible());
    }

    private void setContextMenuRegistered(boolean registered) {
        if (this.gridView == null ||
                getArguments().getInt("selection") != 10002) {
            return;
        }
        if (registered) {
            registerForContextMenu(this.gridView);
        } else {
            unregisterForContextMenu(this.gridView);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        setContextMenuRegistered(isVisibleToUser);

        if (isVisibleToUser) {
            // Visible time is counted from here. A hide before the first show does nothing,
            // because visibleSince is still 0.
            visibleSince = System.currentTimeMillis();
        } else if (visibleSince > 0) {
            int selection = getArguments().getInt("selection");
            long visibleDuration = System.currentTimeMillis() - visibleSince;

            Activity activity = getActivity();
            // Reports only favorites and seasonal pages that were shown for more than one second.
            if (activity != null && visibleDuration > 1000 &&
                    (selection == 10002 || selection == 10003)) {
                com.google.android.gms.analytics.i builder = new com.google.android.gms.analytics.i();
                AnalyticsHelper.getTracker(activity).a(builder.b("ui_action").a(visibleDuration).a(AnalyticsHelper.getCategoryName(selection)).a());
            }
        }
    }

}
