package com.norvenia.photolab.social.vk;

/**
 * Holds Vk album photos page info.
 */

public class AlbumPage
{

	public Integer	offset;
	public Integer	count;
	public com.norvenia.photolab.social.data.Album	album;

	private AlbumPage(com.norvenia.photolab.social.data.Album album, int offset, int count)
	{
		this.offset = offset;
		this.count = count;
		this.album = album;
	}

	public static AlbumPage firstPage(com.norvenia.photolab.social.data.Album album)
	{
		return createPage(album, null);
	}

	private static AlbumPage createPage(com.norvenia.photolab.social.data.Album album, AlbumPage previousPage)
	{
		AlbumPage result;
		if ((previousPage != null) && (previousPage.album != null))
		{
			album = previousPage.album;
		}
		if (album == null)
			return null;
		int offset = 0;
		if (previousPage != null)
		{
			offset = previousPage.offset + previousPage.count;
			if (album.getCount() <= offset)
			{
				return null;
			}
		}
		result = new AlbumPage(album, offset, 25);
		return result;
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
		return id;
	}

}
