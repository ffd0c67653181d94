/*
 * Decodes images from files, content URIs, assets and resources into bitmaps, optionally
 * downsampled toward a target longest side. Each loader passes a stream source or file descriptor
 * to computeOptions, which reads the bounds and picks sampling, density scaling and pixel format
 * from flag bits; decodeBitmap then decodes with those options. Flag values 1 and 2 enable
 * bounds-based sampling, 2 suppresses density scaling and stamping, and 4 selects RGB_565.
 * loadBitmap keeps one path/bitmap pair in static fields guarded by the class lock.
 */
package com.norvenia.photolab.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("StaticMethodOnlyUsedInOneClass")
public class BitmapUtils
{
	private BitmapUtils()
	{}

	/**
	 * Single-entry cache. The path and bitmap are written together under the class lock in
	 * setCachedBitmap.
	 */
	private static volatile String cachedPath;

	private static volatile Bitmap cachedBitmap;

	/**
	 * Maps the EXIF orientation tag to degrees. Any other tag value, or any failure reading the
	 * file, yields 0.
	 */
	private static int getExifRotation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return 0;
	}

	private static Bitmap decodeFromSource(Context context, StreamSource source, int dimen, int flags) throws IOException {
		InputStream is = source.openStream();
		BitmapFactory.Options options;
		// bounds are read from the stream first, so it has to be opened again for decoding
		boolean reopen = (flags & 3) != 0;
		try
		{
			options = computeOptions(is, dimen, flags);
		}
		finally
		{
			// Closed here only when a second stream is needed. Otherwise the same stream is
			// decoded and closed by the later finally.
			if (reopen)
			{
				is.close();
			}
		}

		if (reopen)
		{
			is = source.openStream();
		}
		try
		{
			return decodeBitmap(context, is, flags, options);
		}
		finally
		{
			is.close();
		}
	}

	private static Bitmap decodeBitmap(Context context, Object o, int flags,
									   BitmapFactory.Options options) throws InvalidImageException {
		final boolean isFileDescriptor;
		if(o instanceof FileDescriptor)
			isFileDescriptor = true;
		else if(o instanceof InputStream)
			isFileDescriptor = false;
		else throw new IllegalArgumentException("Unidentified input"); //$NON-NLS-1$
		Bitmap result;
		// computeOptions returns null when no bit of 7 is set, so this path decodes plainly and
		// may return null without throwing.
		if(options == null || (flags & 7) == 0)
		{
			if(isFileDescriptor)
				result = BitmapFactory.decodeFileDescriptor((FileDescriptor)o);
			else
				result = BitmapFactory.decodeStream((InputStream)o);
		}
		else
		{
			if(isFileDescriptor)
				result = BitmapFactory.decodeFileDescriptor((FileDescriptor)o, null, options);
			else
				result = BitmapFactory.decodeStream((InputStream)o, null, options);

			if(result == null)
				throw new InvalidImageException();
			else if((flags & 1) != 0 
					&& (flags & 2) == 0)
			{
				result.setDensity(context.getResources().getDisplayMetrics().densityDpi);
			}
		}
		return result;
	}


	public static Bitmap loadBitmap(Context context, String path)
			throws IOException
	{
		synchronized (BitmapUtils.class)
		{
			// path must be non-null. An entry whose bitmap was recycled is cleared, and the file
			// is decoded again.
			if (path.equals(cachedPath))
			{
				if (cachedBitmap == null || cachedBitmap.isRecycled())
				{
					cachedPath = null;
					cachedBitmap = null;
				}
				else
				{
					return cachedBitmap;
				}
			}
		}

		int dimension = DeviceUtils.getMaxScreenDimension(context);
		// Targets the largest screen dimension with flag 2, which gives power-of-two sampling
		// only, with no density scaling or stamping.
		RotatableBitmap rotatableBitmap = loadFile(context, path, dimension, 2);
		// Only the bitmap is cached and returned; the EXIF rotation loaded with it is not kept.
		setCachedBitmap(path, rotatableBitmap.getBitmap());
		return rotatableBitmap.getBitmap();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Bitmap decodeMutable(InputStream ins)
	{
		Bitmap resultBitmap;
		// Before Honeycomb there is no inMutable, so the decoded bitmap is copied into a mutable
		// one. A failed decode returns null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inMutable = true;
			resultBitmap = BitmapFactory.decodeStream(ins, null, opts);
		}
		else
		{
			Bitmap tmp = BitmapFactory.decodeStream(ins);
			resultBitmap = tmp == null ? null : tmp.copy(tmp.getConfig(), true);
		}
		return resultBitmap;
	}

	private static BitmapFactory.Options computeOptions(Object o, int dimen, int flags)
			throws InvalidImageException {
		final boolean isFileDescriptor;
		if(o instanceof FileDescriptor)
			isFileDescriptor = true;
		else if(o instanceof InputStream)
			isFileDescriptor = false;
		else throw new IllegalArgumentException("Unidentified input"); //$NON-NLS-1$
		BitmapFactory.Options result = null;
		if((flags & 7) != 0)
		{
			result = new BitmapFactory.Options();
			if((flags & 3) != 0)
			{
				result.inJustDecodeBounds = true;
				if(isFileDescriptor)
					BitmapFactory.decodeFileDescriptor((FileDescriptor)o, null, result);
				else
					BitmapFactory.decodeStream((InputStream)o, null, result);
				int srcWidth = result.outWidth;
				int srcHeight = result.outHeight;
				if(srcWidth <= 0 || srcHeight <= 0)
					throw new InvalidImageException();

				// A dimen of zero or less, or Integer.MAX_VALUE, means no downscaling, although
				// the bounds are still validated.
				if(dimen > 0 && dimen != Integer.MAX_VALUE)
				{
					int destWidth, destHeight;
					// The longer source side is fitted to dimen. For example, 4000x3000 with dimen
					// 1000 gives a target of 1000x750.
					if(srcHeight > srcWidth)
					{
						destHeight = dimen;
						destWidth = dimen * srcWidth / srcHeight;
					}
					else
					{
						destWidth = dimen;
						destHeight = dimen * srcHeight / srcWidth;
					}

					// Halves sampling while both halves still reach the target. For 4000x3000 to
					// 1000x750: sample 1 passes (1500, 2000), sample 2 passes (750, 1000), and
					// sample 4 fails (375), so inSampleSize is 4.
					if(srcHeight > destHeight && srcWidth > destWidth)
					{
						int sampleSize = 1;
						int halfHeight = srcHeight >> 1;
						int halfWidth = srcWidth >> 1;
						while(halfHeight / sampleSize >= destHeight && halfWidth / sampleSize >= destWidth)
							sampleSize *= 2;

						result.inSampleSize = sampleSize;
						if((flags & 2) == 0)
						{
							// For 3000x3000 to 1000x1000 the sample size is 2, giving 1500x1500,
							// which is still larger than the target, so density scaling is tried.
							int sampledHeight = Math.round(((float)srcHeight) / sampleSize);
							int sampledWidth = Math.round(((float)srcWidth) / sampleSize);
							if (sampledHeight > destHeight && sampledWidth > destWidth)
							{
								long availableMemory = DeviceUtils.getFreeMemory();
								// Estimates 4 bytes per pixel for the sampled bitmap plus the
								// final one. If free memory doesn't exceed that, scaling is
								// skipped and the result stays larger than the target.
								int preExpectedSize = 4 * (sampledWidth * sampledHeight + destWidth * destHeight);
								if (preExpectedSize < availableMemory) {
									result.inScaled = true;
									// Using heights as densities makes the decoder scale by
									// destHeight/sampledHeight, for example 1000/1500.
									result.inTargetDensity = destHeight;
									result.inDensity = sampledHeight;
								}
							}
						}
					}
				}
			}
			if((flags & 4) != 0)
			{
				// Flag 4 applies even without the bounds bits, halving bytes per pixel compared
				// with ARGB_8888.
				result.inPreferredConfig = Bitmap.Config.RGB_565;
			}
			// Reset so the decode pass that follows produces pixels instead of only bounds.
			result.inJustDecodeBounds = false;
		}
		return result;
	}


	public static RotatableBitmap loadResource(Context context, int resource, int dimen, int flags)
			throws IOException
	{
		StreamSource source = new ResourceStreamSource(context, resource);
		return new RotatableBitmap(decodeFromSource(context, source, dimen, flags));
	}

	public static RotatableBitmap loadUri(Context context, Uri uri, int dimen, int flags) throws IOException {
		final ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
		try {
			final FileDescriptor fd = pfd.getFileDescriptor();
			// One descriptor serves both the bounds pass and the decode, so nothing is reopened.
			BitmapFactory.Options options = computeOptions(fd, dimen, flags);
			Bitmap bitmap = decodeBitmap(context, fd, flags, options);

			// Rotation comes from EXIF for file URIs and from the media store orientation column
			// for content URIs. Any other scheme, an empty cursor or a query failure falls back to
			// the one-argument constructor.
			String scheme = uri.getScheme();
			if ("file".equals(scheme)) {
				return new RotatableBitmap(bitmap, getExifRotation(uri.getPath()));
			} else if ("content".equals(scheme)) {
				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(uri,
							new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
							null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						return new RotatableBitmap(bitmap, cursor.getInt(0));
					}
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			return new RotatableBitmap(bitmap);

		} finally {
			if (pfd != null) {
				pfd.close();
			}
		}
	}


	public static RotatableBitmap loadAsset(Context context, String name, int dimen, int flags)
			throws IOException
	{
		AssetManager manager = context.getAssets();
		StreamSource source = new AssetStreamSource(manager, name);
		return new RotatableBitmap(decodeFromSource(context, source, dimen, flags));
	}

	public static String getDensityDirectory(int density)
	{
		// density is ignored, so every value maps to the same directory.
		return "xhdpi";
	}

	/**
	 * For example, previewId 12 gives "previews/xhdpi/12.jpg".
	 */
	public static String getPreviewPath(int density, long previewId)
	{
		StringBuilder path = new StringBuilder();
		path.append("previews"); //$NON-NLS-1$
		path.append('/');
		path.append(getDensityDirectory(density));
		path.append('/');
		path.append(previewId);
		path.append(".jpg"); //$NON-NLS-1$
		return path.toString();
	}

	public static void setCachedBitmap(String path, Bitmap bitmap)
	{
		synchronized (BitmapUtils.class)
		{
			cachedPath = path;
			cachedBitmap = bitmap;
		}
	}

	public static BitmapDrawable createThumbnail(Context context, String assetPath) throws IOException
	{
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		int dimen = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);
		// The asset is decoded toward 24dp, then drawn into the 3dp to 30dp square inside a 33dp
		// white frame. The source is recycled once drawn, since only the frame is returned.
		Bitmap bmp = loadAsset(context, assetPath, dimen, 1).getBitmap();
		Bitmap.Config cfg = Bitmap.Config.RGB_565;
		int side = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, dm));
		Bitmap frame = Bitmap.createBitmap(side, side, cfg);
		Canvas canvas = new Canvas(frame);
		canvas.drawColor(Color.WHITE);
		int start = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm));
		int end = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm));
		canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(start, start, end, end), null);
		bmp.recycle();
		return new BitmapDrawable(res, frame);
	}

	public static RotatableBitmap loadFile(Context context, String path, int dimen, int flags)
			throws IOException
	{
		StreamSource source = new FileStreamSource(path);
		// Rotation is read from the EXIF data of the same path.
		return new RotatableBitmap(decodeFromSource(context, source, dimen, flags), getExifRotation(path));
	}

	/**
	 * For example, groupId 7 gives "groups/xhdpi/7.jpg".
	 */
	public static String getGroupPath(int density, long groupId) {
		StringBuilder path = new StringBuilder();
		path.append("groups"); //$NON-NLS-1$
		path.append('/');
		path.append(getDensityDirectory(density));
		path.append('/');
		path.append(groupId);
		path.append(".jpg"); //$NON-NLS-1$
		return path.toString();
	}

	public static class CouldNotOpenImageException extends IOException
	{}

	/**
	 * Thrown when the bounds are not positive, or when a decode with options returns null.
	 */
	public static class InvalidImageException extends IOException
	{
	}
}
