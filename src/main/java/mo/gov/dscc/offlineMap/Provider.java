/*
 * Serves offline map files read-only to other apps and components through content URIs, resolving
 * each path against the shared GGOfflineMapStore. openFile takes /tile/mapId/version/level/col/row
 * or /config/mapId/version, and every failed lookup raises FileNotFoundException. The other
 * operations change nothing and return no data.
 */
package mo.gov.dscc.offlineMap;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import mo.gov.dscc.util.StringUtil;
import mo.gov.dscc.util.TypeUtil;

public class Provider extends ContentProvider {

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Reports image/png for every URI, config files included.
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

		File file = null;

		// Leading slashes are stripped before splitting, so the first segment is the asset kind.
		// For example, "/tile/abc/3/12/40/7" becomes ["tile","abc","3","12","40","7"].
		String[] paths = StringUtil.trimLeft(uri.getPath(), "/").split("/");

		if (paths.length < 1) {
			throw new FileNotFoundException();
		}

		int p = 0;

		String asset = paths[p++];

		if (asset.equals("tile")) {

			// /tile/:mapId/:version/:level/:col/:row

			if (paths.length < 6) {
				throw new FileNotFoundException();
			}

			// Segments after the sixth are ignored.
			String mapId = paths[p++];
			String ver = paths[p++];
			String level = paths[p++];
			String col = paths[p++];
			String row = paths[p++];

			GGOfflineMapStore store = GGOfflineMapStore.defaultStore();
			GGOfflineMap om = store.getOfflineMap(mapId);

			if (om == null) {
				throw new FileNotFoundException();
			}

			GGOfflineMapVersion omv = om.getVersion(TypeUtil.toInt(ver, 0));

			if (omv == null) {
				throw new FileNotFoundException();
			}

			file = omv.getTileFile(TypeUtil.toInt(level, 0), TypeUtil.toInt(col, 0), TypeUtil.toInt(row, 0));
			// A missing tile, or a path that is not a regular file, is reported as not found.
			if (file == null || !file.isFile()) {
				throw new FileNotFoundException();
			}

		} else if (asset.equals("config")) {

			// /config/:mapId/:version

			if (paths.length < 3) {
				throw new FileNotFoundException();
			}

			String mapId = paths[p++];
			String ver = paths[p++];

			GGOfflineMapStore store = GGOfflineMapStore.defaultStore();
			GGOfflineMap om = store.getOfflineMap(mapId);

			if (om == null) {
				throw new FileNotFoundException();
			}

			GGOfflineMapVersion omv = om.getVersion(TypeUtil.toInt(ver, 0));

			if (omv == null) {
				throw new FileNotFoundException();
			}

			file = omv.getConfigFile();
			if (file == null || !file.isFile()) {
				throw new FileNotFoundException();
			}

		} else {
			throw new FileNotFoundException();
		}

		// Opened read-only whatever mode the caller asks for.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return 0;
	}

}
