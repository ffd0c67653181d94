package com.norvenia.photolab.activities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a Page from a parcel by reading an int ordinal, and makes typed Page arrays for parcel
 * arrays.
 */
final class PageParcelCreator implements Parcelable.Creator
{
	public MainActivity.Page readPage(final Parcel source)
	{
		// The int at the parcel's read position must be a valid Page ordinal; any other value
		// throws an index exception.
		return MainActivity.Page.values()[source.readInt()];
	}
	
	public MainActivity.Page[] newPageArray(final int size)
	{
		return new MainActivity.Page[size];
	}
	
	@Override
	public Object createFromParcel(final Parcel source)
	{
		return readPage(source);
	}
	
	@Override
	public Object[] newArray(final int size)
	{
		return newPageArray(size);
	}
}
