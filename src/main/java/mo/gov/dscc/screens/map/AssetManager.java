/*
 * Keeps one process-wide cache of URL assets keyed by URL. The first request for a URL creates an
 * asset backed by a file in the app cache directory and starts its download on the shared download
 * executor. Later requests for the same URL return that same object.
 */
package mo.gov.dscc.screens.map;

import android.net.Uri;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.UrlAsset;

public class AssetManager
{
	private static AssetManager instance;
	public static AssetManager getInstance()
	{
		if (instance == null)
		{
			synchronized (AssetManager.class)
			{
				if (instance == null)
				{
					instance = new AssetManager();
				}
			}
		}
		return instance;
	}

	private Map<URL, UrlAsset> _map = new HashMap<URL, UrlAsset>();

	public UrlAsset getAsset(URL url)
	{
		if(url == null) return null;
		UrlAsset asset = _map.get(url);
		if(asset == null)
		{
			asset = new UrlAsset(null
					, url , getLocalFile(url), null);
			_map.put(url, asset);
			asset.download(false, ThreadUtil.downloadExecutor.getExecutor());
		}
		return asset;
	}
	
	private File getLocalFile(URL url)
	{
		if(url == null) return null;
		File dir = GeoGuide.getInstance().getCacheDir();
		// Uri.encode escapes slashes and colons too, so the whole URL becomes a single file name
		// directly inside the cache directory.
		return new File(dir, Uri.encode(url.toString()));
	}
}
