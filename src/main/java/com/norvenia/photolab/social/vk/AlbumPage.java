/*
 * Tracks one window of an album's photos as an offset plus a count of 25. firstPage starts at 0
 * and returns null for a null album; nextPage adds the previous count and returns null once the
 * album's photo count is reached.
 */
package com.norvenia.photolab.social.vk;

import com.norvenia.photolab.social.data.Album;

/**
 * Holds Vk album photos page info.
 */

public class AlbumPage
{

	public Integer	offset;
	public Integer	count;
	public Album	album;

	private AlbumPage(Album album, int offset, int count)
	{
		this.offset = offset;
		this.count = count;
		this.album = album;
	}

	public static AlbumPage firstPage(Album album)
	{
		return createPage(album, null);
	}

	private static AlbumPage createPage(Album album, AlbumPage previousPage)
	{
		if ((previousPage != null) && (previousPage.album != null))
		{
			album = previousPage.album;
		}
		if (album == null)
			return null;
		int offset = 0;
		if (previousPage != null)
		{
			// With 60 photos, offsets go 0, 25, 50; the next offset, 75, is at least 60, so null
			// ends paging.
			offset = previousPage.offset + previousPage.count;
			if (album.getCount() <= offset)
			{
				return null;
			}
		}
		return new AlbumPage(album, offset, 25);
	}

	public static AlbumPage nextPage(AlbumPage albumPage)
	{
		return createPage(null, albumPage);
	}

	public Long getAlbumId()
	{
		long id = -1;
		try
		{
			id = Long.parseLong(album.getId());
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Stays -1 when the album id is not a number.
		return id;
	}

}
