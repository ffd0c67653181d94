package com.norvenia.photolab.activities;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvenia.ghongay.R;

/**
 * Side-list adapter. Column 0 holds the 1-based group id and column 4 the count of new templates.
 */
class GroupCursorAdapter extends CursorAdapter
{
    /**
     * Loaded once in the constructor; element i names group i + 1.
     */
    private final String[] groupNames;
    private final LayoutInflater inflater;

    public GroupCursorAdapter(final Context context, final Cursor cursor, final int flags)
    {
        super(context, cursor, flags);
        this.inflater = LayoutInflater.from(context);
        this.groupNames = context.getResources().getStringArray(R.array.group_names);
    }

    /**
     * Maps a 1-based id to the array, so 1 gives element 0; an id of 0 or above the array length
     * throws an index exception.
     */
    public String getGroupName(final int groupId)
    {
        return this.groupNames[groupId - 1];
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
        final GroupViewHolder holder = (GroupViewHolder) view.getTag();
        // Views made by newView always carry a holder; a view without one is left unbound.
        if (holder != null)
        {
            final int groupId = cursor.getInt(0);
            final int newCount = cursor.getInt(4);
            holder.titleView.setText(this.getGroupName(groupId));
            // A count of 0 or below hides the badge, but its text is still set, so 3 shows "+3"
            // and 0 sets a hidden "+0".
            holder.countView.setVisibility(newCount > 0 ? View.VISIBLE : View.GONE);
            holder.countView.setText("+" + newCount);
        }
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
    {
        // Inflated without attaching to the parent because the list attaches the row itself; the
        // holder stored as tag lets bindView skip repeated view lookups.
        final View view = this.inflater.inflate(R.layout.side_item, parent, false);
        final GroupViewHolder holder = new GroupViewHolder();
        holder.titleView = (TextView) view.findViewById(android.R.id.text1);
        holder.countView = (TextView) view.findViewById(android.R.id.text2);
        view.setTag(holder);
        return view;
    }
}
