/*
 * Caches the title and new-count text views of one side-list row.
 */
package com.norvenia.photolab.activities;

import android.widget.TextView;

class GroupViewHolder
{
    TextView titleView;
    TextView countView;
}
