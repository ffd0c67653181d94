/*
 * Implements SocialController for this network through an a_2 object built from the session's
 * token and VkAppConfig.appId. init restores the session and builds api only when a token exists,
 * so isLoggedIn and isLoggedOut both depend on whether api is set. Login goes through
 * LoginClickListener and LoginActivity; onActivityResult stores the returned values, saves the
 * session and rebuilds api. Album and photo loads return null on any failure after handleApiError,
 * which logs out on error code 5 or 6. The error is shown only if the user is still logged in.
 */
package com.norvenia.photolab.social.vk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.perm.kate.api.KException;
import com.norvenia.photolab.social.SocialController;
import com.norvenia.photolab.social.SocialCallbacks;
import com.norvenia.photolab.social.SocialMainActivity;
import com.norvenia.photolab.social.SocialType;
import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.ListResult;
import com.norvenia.photolab.social.data.LoadResult;
import com.norvenia.photolab.social.data.ObjectHolder;
import com.norvenia.photolab.social.data.Photo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents social network source interface
 */
public class VkSocialSource implements SocialController
{
	private SocialCallbacks	callbacks;
	private VkSession		session	= new VkSession();
	SherlockFragmentActivity	activity;
	// Link to communicate with social api
	private com.perm.kate.api.a_2	api;
	/**
	 * Shared with LoginClickListener; onActivityResult acts only on results carrying this code.
	 */
	static final int		LOGIN_REQUEST_CODE	= 987;

	@Override
	public void init(SherlockFragmentActivity activity, SocialCallbacks callbacks, Bundle savedInstanceState)
	{
		this.activity = activity;
		this.callbacks = callbacks;
		session.restore(activity);
		if (session.accessToken != null)
		{
			api = new com.perm.kate.api.a_2(session.accessToken, VkAppConfig.appId);
		}
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public View createLoginView(LayoutInflater inflater)
	{
		// A plain View that starts the login flow when clicked.
		View loginView = new View(inflater.getContext());
		loginView.setOnClickListener(new LoginClickListener(this));
		return loginView;
	}

	@Override
	public boolean isLoggedIn()
	{
		return api != null;
	}

	@Override
	public boolean isLoggedOut()
	{
		return api == null;
	}

	@Override
	public ListResult<Album> loadAlbums()
	{
		ListResult<Album> result = new ListResult<Album>();
		ArrayList<Album> albums = new ArrayList<>();
		try
		{
			// If api is null this throws; the catch then returns null without showing anything,
			// because isLoggedIn is false.
			JSONArray jsonAlbums = api.a();
			if (jsonAlbums == null)
			{
				return result;
			}
			int count = jsonAlbums.length();
			for (int i = 0; i < count; i++)
			{
				JSONObject jsonAlbum = (JSONObject) jsonAlbums.get(i);
				VkAlbum album = new VkAlbum(jsonAlbum);
				// Albums with zero photos or named DELETED are left out.
				if (album.getCount() != 0 && !album.getName().equals("DELETED"))
					albums.add(album);
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
			handleApiError(ex);
			// Checked after handleApiError, so an error that just caused a logout is not also
			// shown.
			if (isLoggedIn())
			{
				VkErrorHandler.showError(activity, ex);
			}
			return null;
		}
		result.setItems(albums);
		return result;
	}

	@Override
	public ListResult<Photo> getAlbumPhotos(Album album)
	{
		return fetchPhotos(AlbumPage.firstPage(album));
	}

	@Override
	public ListResult<Album> getAlbums(ObjectHolder nextPage)
	{
		return null;
		// not implemented
	}

	@Override
	public ListResult<Photo> getPhotos(ObjectHolder nextPage)
	{
		// nextPage holds the AlbumPage that an earlier fetchPhotos stored as the next page.
		AlbumPage page = (AlbumPage) nextPage.getValue();
		return fetchPhotos(page);
	}

	/**
	 * Loads one page starting at page.offset and stores AlbumPage.nextPage(page) as the next page,
	 * which is null past the album's end. A null page, as from firstPage with a null album, throws
	 * inside the try, so the method returns null.
	 */
	private ListResult<Photo> fetchPhotos(AlbumPage page)
	{
		ListResult<Photo> result = new ListResult<Photo>();
		ArrayList<Photo> photos = new ArrayList<>();
		JSONArray jsonPhotos;
		try
		{
			jsonPhotos = api.a(page.getAlbumId(), page.offset, page.count);
			int count = jsonPhotos.length();
			for (int i = 0; i < count; i++)
			{
				// Entries that are not JSON objects are skipped.
				if (!(jsonPhotos.get(i) instanceof JSONObject))
					continue;
				JSONObject jsonPhoto = (JSONObject) jsonPhotos.get(i);
				VkPhoto photo = new VkPhoto(jsonPhoto);
				photos.add(photo);
			}
			result.setItems(photos);
			result.setNextPage(AlbumPage.nextPage(page));
		} catch (Exception ex)
		{
			ex.printStackTrace();
			handleApiError(ex);
			if (isLoggedIn())
			{
				VkErrorHandler.showError(activity, ex);
			}
			return null;
		}
		return result;
	}

	private void notifyCallback()
	{
		// Called after a successful login; it passes null to onError.
		if (callbacks != null)
			callbacks.onError(null);
	}

	private void handleApiError(Exception ex)
	{
		try
		{
			if (ex instanceof KException)
			{
				int errorCode = ((KException) ex).error_code;
				// Only error codes 5 and 6 end the session; other codes leave api in place.
				if (errorCode == 5 || errorCode == 6)
				{
					logout();
				}
			}
		} catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK)
		{
			session.accessToken = data.getStringExtra("token");
			session.userId = data.getLongExtra("user_id", 0);
			long expiresIn = data.getLongExtra("expires_in", 0);
			// An expires_in of 86400 gives now plus 86,400,000 ms; 0 or a missing extra stores 0.
			session.expiresAt = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0;
			session.save(activity);
			api = new com.perm.kate.api.a_2(session.accessToken, VkAppConfig.appId);
			notifyCallback();
		}
	}

	@Override
	public int getNameResId()
	{
		return SocialType.VK.getNameResId();
	}

	@Override
	public int getIconResId()
	{
		return SocialType.VK.getIconResId();
	}

	@Override
	public LoadResult getUserInfo()
	{
		LoadResult userInfo = new LoadResult();
		JSONArray users;
		try
		{
			// Failures are stored in the LoadResult rather than giving null, and only the first
			// user is read.
			users = api.b();
			if (users != null && users.length() >= 1)
			{
				JSONObject user = (JSONObject) users.get(0);
				userInfo.setUserName(user.optString("first_name") + " " + user.optString("last_name"));
				userInfo.setAvatarUrl(user.optString("photo_big", null));
				// photo is used only when photo_big is absent.
				if (userInfo.getAvatarUrl() == null)
				{
					userInfo.setAvatarUrl(user.optString("photo"));
				}
			}
		} catch (Exception e)
		{
			userInfo.setException(e);
			e.printStackTrace();
		}
		return userInfo;
	}

	@Override
	public void logout()
	{
		// Clearing api makes isLoggedIn false. The cleared token and user id are saved before the
		// state change is broadcast.
		api = null;
		session.accessToken = null;
		session.userId = 0;
		session.save(activity);
		SocialMainActivity.notifySocialStateChanged(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}

}
