/*
 * Resolves app storage directories and writes content into them, using the context from
 * GeoGuide.getContext(). getFile maps a RootFolder to a base directory, and getDir builds on it
 * and can create that directory. copyAssetToFile copies an asset into a file, and insertImage adds
 * a compressed bitmap to the MediaStore.
 */
package mo.gov.dscc.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mo.gov.dscc.Archiver;
import mo.gov.dscc.GeoGuide;

public class Storage {
	
	public enum RootFolder {
		External,
		ExternalCache,
		Internal
	}

	/**
	 * Does nothing for a null file. A leading slash is removed because asset paths are relative:
	 * "/maps/a.shp" opens "maps/a.shp". Open or copy failures propagate, while close failures are
	 * only logged.
	 */
	public static void copyAssetToFile(String path, File file) throws IOException {
		if (file != null) {
			InputStream is = null;
			FileOutputStream os = null;
			try {
				if (path.startsWith("/")) path = path.substring(1);
				is = getContext().getResources().getAssets().open(path);
				os = new FileOutputStream(file);
				Archiver.IoUtil.transfer(is, os);
			} finally {
				if (os != null)
				{
					try
					{
						os.close();
					}
					catch (IOException ex)
					{
						android.util.Log.e("DSCC", "Failed to close file " + file, ex);
					}
				}
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException ex)
					{
						android.util.Log.e("DSCC", "Failed to close asset file " + path, ex);
					}
				}
			}
		}
	}
	
	public static Context getContext() {
		return GeoGuide.getContext();
	}

	/**
	 * Returns null when getFile does; with bCreate, a missing directory is created along with its
	 * parents.
	 */
	public synchronized static File getDir(String path, boolean bCreate, RootFolder type) {
		File ret = getFile(path, type);
		if (ret == null) {
			ret = null;
		}
		else if (bCreate && ret.exists() == false) {
			ret.mkdirs();
		}
		return ret;
	}

	/**
	 * External uses the external files directory only when hasExternalStorage agrees, and
	 * ExternalCache uses the external cache directory, which can be null. Internal, and External
	 * without storage, use the internal files directory. A null context or root gives null.
	 */
	public synchronized static File getFile(String path, RootFolder type) {
		File ret = null;
		final Context context = getContext();
		if (context != null) {
			File root;
			boolean external = (type == RootFolder.External) && hasExternalStorage();
			if (external) {
				root = context.getExternalFilesDir(null);
			}
			else {
				if (type == RootFolder.ExternalCache)
					root = context.getExternalCacheDir();
				else
					root = context.getFilesDir();
			}
			// The external directory is fetched again here, so a null from this second call still
			// falls back to internal storage.
			if (external && root == null) root = context.getFilesDir();
			if (root != null) ret = new File(root, path);
		}
		return ret;
	}

	public static boolean hasExternalStorage() {
		boolean ret = false;
		Context context = getContext();
		if (context != null) {
			File root = context.getExternalFilesDir(null);
			ret = root != null;
		}
		return ret;
	}

	/**
	 * Inserts the bitmap into the media store, populating the meta data
	 * with DATE_TAKEN. On failure the inserted entry is removed again.
	 */
	public static Uri insertImage(Context context, Bitmap source, Bitmap.CompressFormat format, int quality, String path, String title,
			String description) {

		Uri ret = null;

		if (source != null) {

			if (format == null) {
				format = Bitmap.CompressFormat.JPEG;
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, title);
			values.put(MediaStore.Images.Media.DESCRIPTION, description);
			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

			// Formats other than JPEG and PNG get no MIME type.
			if (format == Bitmap.CompressFormat.JPEG) {
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			} else if (format == Bitmap.CompressFormat.PNG) {
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			}
			
			if (path != null) {
				values.put(MediaStore.Images.Media.DATA, path);
			}

			ContentResolver resolver = context.getContentResolver();
			try {
				ret = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				// The stream is closed in finally even if compress throws.
				OutputStream out = resolver.openOutputStream(ret);
				try {
					source.compress(format, quality, out);
				}
				finally {
					out.close();
				}
				// parseId takes the numeric id at the end of the inserted row's URI; the thumbnail
				// call below blocks until the mini thumbnail exists.
				long id = ContentUris.parseId(ret);
				// Wait until MINI_KIND thumbnail is generated.
				MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
			}
			catch (Exception e) {
				android.util.Log.e("DSCC", "Failed to insert image", e);
				// Any failure deletes the inserted row, if one was created, and null is returned.
				if (ret != null)
					resolver.delete(ret, null, null);
				ret = null;
			}

		}

		return ret;
	}
}
