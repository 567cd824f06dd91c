/*
 * Manages one remote resource fetched over HTTP and cached either in memory or in a local file,
 * with an optional backup file as a fallback source. Downloads run as DownloadTask objects on a
 * caller-supplied executor, and each task makes up to MaxRetry attempts. Timed refreshes, whether
 * by fixed interval or by Cron, go through a single scheduler shared by every asset. When
 * availability or the error changes, data observers are notified and the change is published
 * through kvo. Readers such as getData, getImage and which always prefer memory, then the local
 * file, then the backup file.
 */
package mo.gov.dscc.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.exception.GGDownloadException;
import mo.gov.dscc.exception.GGNoNetworkException;
import mo.gov.dscc.util.cron.Cron;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class UrlAsset {

	/**
	 * Number of attempts DownloadTask.run makes; retry also compares errorCount against it.
	 */
	public static int MaxRetry = 3;
	/**
	 * Upper bound for retryDelay in milliseconds; retry grows the delay by 10% per call until it
	 * reaches this value.
	 */
	public static long MaxRetryDelay = 20 * 1000; // 20s
	/**
	 * Lower bound for retryDelay; because retryDelay starts at 0, the first retry waits this long.
	 */
	public static long MinRetryDelay = 1 * 1000; // 1s
	
	/**
	 * @param url
	 * @param localFile
	 * @return null if url is null, otherwise a new UrlAsset.
	 */
	public static UrlAsset create(UrlAssetDelegate delegate, URL url, File localFile) {
		// A null url yields no asset at all, so callers must check the result for null.
		if (url != null) {
			UrlAsset asset = new UrlAsset(delegate, url, localFile, null);
			return asset;
		}
		return null;
	}
	
	/**
	 * One single-threaded scheduler shared by all assets runs every RefreshTask, so a refresh that
	 * runs long delays the refreshes of other assets.
	 */
	private static volatile ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = null;
	public static ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor() {
		// Double-checked locking; the field is volatile, so a thread that sees it non-null also
		// sees a fully built executor.
		if (scheduledThreadPoolExecutor == null) {
			synchronized (UrlAsset.class) {
				if (scheduledThreadPoolExecutor == null)
					scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
			}			
		}
		return scheduledThreadPoolExecutor;
	}
	
	private int expectedSize;
	/**
	 * When true, the next setDataAvailable call notifies observers even if availability did not
	 * change; refresh and didDownload set it so that a fresh download is always reported.
	 */
	private boolean dataInvalidated = false;
	
	protected File backupFile;
	protected byte[] data;
	protected File localFile;
	protected URL url;
	protected boolean dataAvailable;
	protected Object model;
	protected Date lastRefreshDate;
	/**
	 * Last delay used by retry, in milliseconds; it starts at 0 and is only grown by retry.
	 */
	protected long retryDelay;
	protected int errorCount;
	/**
	 * Non-null while a download is in flight; download refuses to start another one until
	 * downloadDidFinish or cancelDownload clears it.
	 */
	protected DownloadTask downloadTask;
	protected HttpRequestBase customHttpRequest;
	/**
	 * Scheduled refresh currently queued on the shared scheduler, kept so that it can be removed
	 * from the queue before it is replaced.
	 */
	protected Runnable refreshTask;
	protected ThreadPoolExecutor cronExecutor;
	/**
	 * Together with cronExecutor, enables cron mode: each finished download schedules the next
	 * cron trigger.
	 */
	protected Cron cron;
	protected List<UrlAssetDataObserver> dataObservers;
	/**
	 * Observers held weakly are dropped automatically once collected; cleared entries are pruned
	 * during each notification loop and in removeDataObserver.
	 */
	protected List<WeakReference<UrlAssetDataObserver>> dataObserverRefs;
	protected WeakReference<UrlAssetDelegate> delegate;
	protected WeakReference<UrlAssetRequestDelegate> requestDelegate;
	protected Exception error;

	public UrlAsset() {
	}
	
	public UrlAsset(UrlAssetDelegate delegate, URL url, File localFile,
			File backupFile) {
		super();
		setDelegate(delegate);
		setUrl(url);
		this.backupFile = backupFile;
		setLocalFile(localFile);
	}

	/**
	 * Adds an observer to the weak or the strong list, skipping one that ListUtil already finds in
	 * that list; with initCall the observer is told the current availability at once.
	 */
	public synchronized void addDataObserver(UrlAssetDataObserver observer, boolean useWeakReference, boolean initCall) {
		if (observer != null) {
			if (useWeakReference) {
				if (dataObserverRefs == null)
					dataObserverRefs = new ArrayList<WeakReference<UrlAssetDataObserver>>();

				if (ListUtil.weakReferenceListHasInstance(dataObserverRefs, observer))
					return;

				dataObserverRefs.add(new WeakReference<UrlAssetDataObserver>(observer));
			} else {
				if (dataObservers == null)
					dataObservers = new ArrayList<UrlAssetDataObserver>();
	
				if (ListUtil.hasInstance(dataObservers, observer))
					return;
				
				dataObservers.add(observer);
			}
			
			// The immediate call is skipped when the observer was already registered, because of
			// the early returns above.
			if (initCall)
				observer.urlAssetDataAvailabilityDidChange(this);
		}
	}

	public boolean backupFileExists() {
		return backupFile != null && backupFile.isFile();
	}

	/**
	 * Only sets the task's flag, so the worker thread stops at its next check; clearing
	 * downloadTask makes downloadDidFinish ignore that task later, which stops it from
	 * rescheduling cron.
	 */
	public void cancelDownload() {
		if (downloadTask != null) {
			downloadTask.cancel();
			setDownloadTask(null);
		}
	}

	/**
	 * Posted on the main thread by retry; each run calls retry again, so retries keep going with
	 * growing delays while errorCount stays within MaxRetry.
	 */
	protected Runnable retryTask = new Runnable() {

		@Override
		public void run() {
			retry();
		}
	};

	public void cancelRetry() {
		ThreadUtil.cancelRunOnMainThread(retryTask);
	}

	/**
	 * Also drops cron mode, so a download that is in flight will not schedule a new cron refresh
	 * when it finishes.
	 */
	public synchronized void cancelScheduledRefresh() {
		Log.i("DSCC", "Cancelling refresh "+url);
		if (refreshTask != null) {
			getScheduledThreadPoolExecutor().remove(refreshTask);
			refreshTask = null;
		}
		
		cron = null;
		cronExecutor = null;
	}

	public void clearCacheAndLocalFile() {
		data = null;
		clearLocalFile();
		// Re-checking updates dataAvailable and notifies observers if it changed; the backup file
		// is left alone and can still make data available.
		detectDataAvailability();
	}

	public void clearError() {
		errorCount = 0;
		cancelRetry();
	}

	public boolean clearLocalFile() {
		// Returns true when there is nothing to delete; otherwise it returns whether the delete
		// succeeded.
		return (localFile == null || !localFile.isFile()) ? true : localFile.delete();
	}

	/**
	 * Any one of the three sources counts, so an asset whose only source is its backup still
	 * reports data.
	 */
	public boolean detectDataAvailability() {
		boolean yes = (data != null || localFileExists() || backupFileExists());
		setDataAvailable(yes);
		return yes;
	}

	/**
	 * If <code>forced</code> is false, this method invokes {@link #detectDataAvailability()} and returns immediately when data is already available. 
	 * @param forced
	 * @param ex : executor to execute the download task, no work will be done if executor is null.
	 */
	public void download(boolean forced, ThreadPoolExecutor ex) {
		// A null executor, a missing url or a download already running makes this do nothing.
		if (downloadTask == null && url != null && ex != null) {
			// With forced true the short-circuit skips detectDataAvailability, so availability is
			// not re-checked before the download starts.
			if (forced || !detectDataAvailability()) {
				setDownloadTask(new DownloadTask());
				ex.execute(downloadTask);
			}
		}
	}

	/**
	 * Ignores stale tasks, for example one replaced after cancelDownload, so only the current task
	 * clears the field and chains the next cron refresh.
	 */
	public void downloadDidFinish(DownloadTask task) {
		if (downloadTask == task) {
			setDownloadTask(null);
			
			if (cron != null && cronExecutor != null)
				scheduleCron();
		}
	}

	public HttpRequestBase getCustomHttpRequest() {
		return customHttpRequest;
	}

	/**
	 * @return data held in memory, otherwise the content of the local file or the backup file. Null if failed.
	 */
	public byte[] getData() {
		// A failed read of the local file falls through to the backup file; null comes back only
		// when no source could be read.
		byte[] data = null;
		if (this.data != null) {
			data = this.data;
		} else {
			if (localFileExists()) {
				try {
					// The file is read again on every call because file contents are never kept in
					// memory here.
					return IOUtil.read(localFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (backupFileExists()) {
				try {
					return IOUtil.read(backupFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	public File getDataFile() {
		File f = null;
		// Returns null while data is held in memory, even if files exist, because memory takes
		// precedence.
		if (data == null) {
			if (localFileExists()) {
				f = localFile;
			} else if (backupFileExists()) {
				f = backupFile;
			}
		}
		return f;
	}

	public UrlAssetDelegate getDelegate() {
		// Delegates are weakly held, so this returns null once the caller drops its own reference.
		return (delegate == null) ? null : delegate.get();
	}

	public Exception getError() {
		return error;
	}

	public int getExpectedSize() {
		return expectedSize;
	}

	/**
	 * Decodes the data in memory, the local file or the backup file as a bitmap.
	 * @return the bitmap, or null if there is no data or decoding failed
	 */
	public Bitmap getImage() {
		try {
			// Decoding failures are caught and recorded through setError, which also notifies
			// observers.
			if (data != null) {
				return ImageUtil.decodeData(data, true);
			} else if (localFileExists()) {
				return ImageUtil.decodeImage(localFile, true);
			} else if (backupFileExists()) {
				return ImageUtil.decodeImage(backupFile, true);
			}	
		} catch (Exception e) {
			Log.e("DSCC", "Failed to decode image", e);
			setError(e);
		}

		return null;
	}
	
	/**
	 * if the downloaded data is an image, return it. O/w null.
	 */
	public byte[] getImageData() {
		try {
			byte[] data = getData();
			// When getData returns null, data.length throws; the catch turns that into a null
			// result, as it does for data that does not decode.
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bmp != null) {
				return data;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	public Map<String, Object> getJsonMap() {
		Map<String, Object> map = null;
		try {
			byte[] d = getData();
			// Any parse failure or missing data yields null instead of an exception.
			map = JSONUtil.toMap(d);
		} catch (Exception e) {
		} 
		return map;
	}
	
	public JSONObject getJSONObject() {
		JSONObject json = null;
		try {
			byte[] d = getData();
			json = JSONUtil.toJSONObject(d);
		} catch (Exception e) {
		} 
		return json;
	}

	public File getLocalFile() {
		return localFile;
	}

	public Object getModel() {
		return model;
	}

	public UrlAssetRequestDelegate getRequestDelegate() {
		return (requestDelegate == null) ? null : requestDelegate.get();
	}
	
	protected File getTempFile() {
		return GeoGuide.getTempFile();
	}

	public URL getUrl() {
		return url;
	}

	public boolean isDataAvailable() {
		return dataAvailable;
	}

	public boolean isDownloading() {
		return (downloadTask != null);
	}

	public boolean isImage() {
		return (data != null) ? ImageUtil.isImage(data)
				: (localFileExists() ? ImageUtil.isImage(localFile)
						: (backupFileExists() ? ImageUtil.isImage(backupFile)
								: false));
	}

	public boolean localFileExists() {
		return (localFile != null && localFile.isFile());
	}

	/**
	 * Cancels a pending retry, marks the next availability change to be reported, and forces a
	 * download; lastRefreshDate is stamped when the refresh starts, not when it completes.
	 */
	public void refresh(ThreadPoolExecutor executor) {
		cancelRetry();
		
		dataInvalidated = true;
		lastRefreshDate = new Date();
		download(true, executor);
	}

	public synchronized void refreshAtInterval(long interval, long initDelay, boolean repeat, ThreadPoolExecutor executor) {
		cancelScheduledRefresh();

		// A negative initDelay means "due one interval after the last refresh": with interval
		// 60000 and 45000 ms elapsed, the first run waits 15000 ms; with 70000 ms elapsed it runs
		// at once.
		if (initDelay < 0) {
			if (lastRefreshDate != null) {
				long ellapsed = (System.currentTimeMillis() - lastRefreshDate.getTime());
				long d = interval - ellapsed;
				initDelay = d < 0 ? 0 : d;
			} else {
				initDelay = 0;
			}
		} 

		ScheduledThreadPoolExecutor pe = getScheduledThreadPoolExecutor();
		// Always false here, because cancelScheduledRefresh above already cleared refreshTask.
		if (refreshTask != null)
			pe.remove(refreshTask);
		
		refreshTask = new RefreshTask(executor, repeat);
		
		// With fixed delay, the interval counts from the end of one run to the start of the next;
		// each run only hands the download to the executor.
		if (repeat) {
			Log.i("DSCC", "Refreshing "+url+" at "+new Date(System.currentTimeMillis()+initDelay)+" interval "+(interval/1000)+"s");
			pe.scheduleWithFixedDelay(refreshTask, initDelay, interval, TimeUnit.MILLISECONDS);
		} else {
			Log.i("DSCC", "Refreshing "+url+" at "+new Date(System.currentTimeMillis()+initDelay));
			pe.schedule(refreshTask, initDelay, TimeUnit.MILLISECONDS);
		}
	}

	public void refreshIfNotDownloading(ThreadPoolExecutor executor) {
		if (!isDownloading())
			refresh(executor);
	}

	public void refreshIfTimeIntervalSinceLastRefreshExceeds(long millis, ThreadPoolExecutor executor) {
		// For example, with millis 60000 a refresh runs when the last one was 61 s ago; otherwise
		// it runs only if no source currently holds data.
		if (lastRefreshDate == null || System.currentTimeMillis() - lastRefreshDate.getTime() > millis) {
			refresh(executor);
		} else {
			detectDataAvailability();
			if (!isDataAvailable())
				refresh(executor);
		}	}

	/**
	 * Keeps the cron and executor so that downloadDidFinish can chain later triggers; seeding the
	 * cron with lastRefreshDate makes the first trigger count from the previous refresh.
	 */
	public synchronized void refreshWithCron(Cron cron, ThreadPoolExecutor executor) {
		this.cron = cron;
		this.cronExecutor = executor;
		if (cron != null)
			cron.setLastTriggerDate(lastRefreshDate);
		scheduleCron();
	}

	public synchronized void removeDataObserver(UrlAssetDataObserver observer) {
		if (dataObserverRefs != null) {
			// Removes the matching observer and prunes collected references in the same pass.
			for (Iterator<WeakReference<UrlAssetDataObserver>> itr = dataObserverRefs.iterator(); itr.hasNext(); ) {
				WeakReference<UrlAssetDataObserver> obsRef = itr.next();
				
				UrlAssetDataObserver obs = obsRef.get();
				if (obs == null) {
					itr.remove();
				} else if (obs == observer) {
					itr.remove();
				}
			}
		}
		if (dataObservers != null) {
			for (Iterator<UrlAssetDataObserver> itr = dataObservers.iterator(); itr.hasNext(); ) {
				UrlAssetDataObserver obs = itr.next();
				if (obs == null || obs == observer)
					itr.remove();
			}
		}
	}

	/**
	 * retry after a delay of Max{MinDelay, Min{MaxDelay, delay * 1.1} }
	 */
	public void retry() {
		// Delay trace: 0 becomes 1000 (raised to the minimum), then 1100, 1210, and so on, capped
		// at 20000 ms.
		if (errorCount <= MaxRetry) {
			retryDelay = (long) Math.max(MinRetryDelay, Math.min(retryDelay*1.1, MaxRetryDelay));
			ThreadUtil.postOnMainThreadDelayed(retryTask, retryDelay);
		}
	}
	
	private void scheduleCron() {
		// Replaces any queued refresh so that at most one cron refresh is pending.
		if (refreshTask != null) {
			getScheduledThreadPoolExecutor().remove(refreshTask);
			refreshTask = null;
		}
		
		if (cron != null && cronExecutor != null) {
			Date now = new Date();

			/** Schedule the next refresh at the cron's next trigger date, or now if it has passed */
			Date nextFireDate = cron.getNextTriggerDate();
			
			// A missing or past trigger date makes the delay 0, so the refresh runs immediately.
			if (nextFireDate == null || nextFireDate.before(now))
				nextFireDate = now;

			// One-shot task; the next one is scheduled only after its download finishes, through
			// downloadDidFinish.
			refreshTask = new RefreshTask(cronExecutor, false);
			
			long delay = nextFireDate.getTime() - now.getTime();
			ScheduledThreadPoolExecutor pe = getScheduledThreadPoolExecutor();
			pe.schedule(refreshTask, delay, TimeUnit.MILLISECONDS);
		}
	}

	public void setBackupFile(File backupFile) {
		this.backupFile = backupFile;
		detectDataAvailability();
	}

	public void setCustomHttpRequest(HttpRequestBase customHttpRequest) {
		this.customHttpRequest = customHttpRequest;
	}

	public void setData(byte[] data) {
		this.data = data;
		detectDataAvailability();
	}

	private void setDataAvailable(boolean value) {
		// Publishes the change through kvo, then notifies weak observers before strong ones;
		// observers are called on whatever thread changed availability, which may be a download
		// worker.
		if (dataInvalidated || dataAvailable != value) {
			dataInvalidated = false;
			{
				boolean oldValue = dataAvailable;
				kvo.willChangeValueForKey("dataAvailable", oldValue, value);
				dataAvailable = value;
				kvo.didChangeValueForKey("dataAvailable", oldValue, value);
			}
			
			if (dataObserverRefs != null) {
				for (Iterator<WeakReference<UrlAssetDataObserver>> itr = dataObserverRefs.iterator(); itr.hasNext(); ) {
					WeakReference<UrlAssetDataObserver> obsRef = itr.next();
					UrlAssetDataObserver obs = obsRef.get();
					if (obs == null) {
						itr.remove();
					} else {
						obs.urlAssetDataAvailabilityDidChange(this);
					}
				}
			}
			if (dataObservers != null) {
				for (Iterator<UrlAssetDataObserver> itr = dataObservers.iterator(); itr.hasNext(); ) {
					UrlAssetDataObserver obs = itr.next();
					if (obs == null) {
						itr.remove();
					} else {
						obs.urlAssetDataAvailabilityDidChange(this);
					}
				}
			}
		}
	}

	public void setDelegate(UrlAssetDelegate del) {
		// Wraps only when the delegate actually changes; the asset keeps no strong reference, so
		// the caller must keep the delegate alive.
		if (getDelegate() != del)
			this.delegate = (del == null) ? null : new WeakReference<UrlAssetDelegate>(del);
	}

	private void setDownloadTask(DownloadTask task) {
		DownloadTask oldValue = downloadTask;
		kvo.willChangeValueForKey("downloadTask", oldValue, task);
		downloadTask = task;
		kvo.didChangeValueForKey("downloadTask", oldValue, task);
	}

	private void setError(Exception error) {
		Exception oldValue = this.error;
		kvo.willChangeValueForKey("error", oldValue, error);
		this.error = error;
		kvo.didChangeValueForKey("error", oldValue, error);
		
		// Clearing the error with null still goes through kvo but does not call urlAssetError.
		if (error != null) {
			if (dataObserverRefs != null) {
				for (Iterator<WeakReference<UrlAssetDataObserver>> itr = dataObserverRefs.iterator(); itr.hasNext(); ) {
					WeakReference<UrlAssetDataObserver> obsRef = itr.next();
					
					UrlAssetDataObserver obs = obsRef.get();
					if (obs == null) {
						itr.remove();
					} else {
						obs.urlAssetError(this);
					}
				}
			}
			if (dataObservers != null) {
				for (Iterator<UrlAssetDataObserver> itr = dataObservers.iterator(); itr.hasNext(); ) {
					UrlAssetDataObserver obs = itr.next();
					if (obs == null) {
						itr.remove();
					} else {
						obs.urlAssetError(this);
					}
				}
			}
		}
	}

	public void setExpectedSize(int expectedSize) {
		this.expectedSize = expectedSize;
	}

	public void setImage(ImageView imageView) {
		if (imageView != null) {
			File f = getDataFile();
			// A file source is handed to the view by URI; otherwise the bitmap is decoded from
			// memory, and a null bitmap clears the image.
			if (f != null) {
				imageView.setImageURI(Uri.fromFile(f));
			} else {
				imageView.setImageBitmap(getImage());
			}
		}
	}

	public void setLocalFile(File file) {
		this.localFile = file;
		
		// lastRefreshDate is taken from the file's modification time, so intervals persist across
		// restarts; a missing file or a time of 0 leaves it null, which makes the next interval
		// check refresh.
		if (file != null && file.isFile()) {
			long x = file.lastModified();
			lastRefreshDate = x > 0 ? new Date(x) : null;
		} else {
			lastRefreshDate = null;
		}
		
		detectDataAvailability();
	}

	public void setModel(Object model) {
		this.model = model;
	}

	public void setRequestDelegate(UrlAssetRequestDelegate del) {
		if (del != getRequestDelegate())
			this.requestDelegate = (del == null) ? null : new WeakReference<UrlAssetRequestDelegate>(del);
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	/**
	 * For debugging purpose
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("Asset (");
		
		boolean comma = false;
		
		// The comma flag inserts separators only between present parts; with none present the
		// output is "Asset (null)".
		if (url != null) {
			if (comma)
				buf.append(", ");
			buf.append("remote: "+url);
			comma = true;
		}
		
		if (localFile != null) {
			if (comma)
				buf.append(", ");
			buf.append("local: "+localFile);
			comma = true;
		}
		
		if (backupFile != null) {
			if (comma)
				buf.append(", ");
			buf.append("backup: "+backupFile);
			comma = true;
		}
		
		if (!comma)
			buf.append("null");
		
		buf.append(")");
		
		return buf.toString();
	}

	public String which() {
		// Names the source that getData would use, falling back to the url and then to "null".
		return (data != null) ? "memory" : (localFileExists() ? localFile.toString() : (backupFileExists() ? backupFile.toString() : (url != null ? url.toString() : "null")));
	}

	public class DownloadTask implements Runnable, IOUtil.TaskStatus {

		boolean cancelled = false;

		public void cancel() {
			Log.i("DSCC", "Cancelling download " + url);
			cancelled = true;
		}

		/**
		 * Returns true to stop the attempt loop in run; false asks for another attempt.
		 */
		public boolean didDownload(byte[] data, Exception error, boolean lastTrial) {
			Log.v("DSCC", "Download Assets URL=" + url.toString() + " = " + (cancelled ? "cancelled" : "") + " "
					+ (data != null ? new String(data) : "null"));
			
			boolean done = false;
			if (cancelled) {
				done = true;
			} else {
				// A failure keeps retrying until the last trial and only then clears memory data,
				// records the error and reports no data; an existing local file counts as success
				// even when data is null.
				if (data == null && (localFile == null || !localFile.isFile())) {
					if (lastTrial) {
						dataInvalidated = true;
						UrlAsset.this.data = null;
						setError(error);
						setDataAvailable(false);
						done = true;
					} else {
						done = false;
					}
				} else {
					// On success the data in memory is replaced; it is null when the download went
					// to the local file, so readers then use that file.
					dataInvalidated = true;
					UrlAsset.this.data = data;
					setError(null);
					setDataAvailable(true);
					done = true;
				}
			}
			return done;
		}


		boolean download(boolean lastTrial) {
			boolean done = false;
			if (cancelled) {
				done = true;
			} else if (!Network.isConnected()) {
				// With no network there is no point retrying, so the attempt is passed in as the
				// last trial.
				done = didDownload(null, new GGNoNetworkException(), true);
			} else {
				HttpClient client = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
					
				// Download file
				HttpRequestBase request = customHttpRequest;
				UrlAssetRequestDelegate rd = getRequestDelegate();
				// The request delegate overrides customHttpRequest; returning null from it falls
				// back to a plain GET.
				if (rd != null)
					request = rd.urlAssetWillSendRequest(UrlAsset.this, URI.create(url.toString()));
				if (request == null) {
					request = new HttpGet(url.toString());
				}
				
				int code = -1;
				String contentType = null;
				
				byte[] data = null;
				File tmpFile = null;
				
				Log.i("DSCC", "Downloading " + url);
				
				try {
					if (!Network.isConnected())
						throw new GGNoNetworkException();
	
					HttpResponse response = client.execute(request);
					HttpEntity entity = response.getEntity();

					code = response.getStatusLine().getStatusCode();
					// Only 2xx and 3xx status codes are accepted; anything else becomes an
					// exception and is handled by the catch below.
					if (code < 200 || code >= 400)
						throw new Exception("Server returned HTTP "+code);
					
					contentType = HttpUtil.getContentType(entity);
					
					// With a local file the body streams to a temp file, and this task is passed
					// so that the write can stop on cancel; otherwise the body is read into
					// memory.
					if (localFile != null) {
						tmpFile = getTempFile();
						// Write to a temp file first; it replaces the local file after validation
						IOUtil.write(tmpFile, entity.getContent(), this);
					} else {
						data = IOUtil.read(entity.getContent(), this);
					}
				} catch (Exception e) {
					Log.e("DSCC", "Failed to download " + UrlAsset.this.url, e);
					// A network exception also ends retries by being treated as the last trial.
					return didDownload(null, e, (lastTrial || e instanceof GGNoNetworkException));
				}
	
				// A cancelled task discards the temp file and reports null as a last trial, which
				// didDownload then treats as done because of the cancel flag.
				if (isCancelled()) {
					if (tmpFile != null)
						tmpFile.delete();
					done = didDownload(null, null, true);
				} else {
					Log.i("DSCC", "Did download "+url+", Status: "+code+", Content-type: "+contentType+", Length: "+(tmpFile==null ? (data==null ? 0 : data.length) : tmpFile.length()));
					try {
						UrlAssetDelegate del = UrlAsset.this.getDelegate();
	
						// The delegate validates the file before the old local file is deleted, so
						// bad content never replaces a good file.
						if (localFile != null) {
							if (del != null)
								del.urlAssetValidateFile(UrlAsset.this, tmpFile);//throw Exception if tmpFile is bad
	
							// Delete-then-rename: if the rename fails, the old file is already
							// gone and the check below reports a download error.
							if (localFile.isFile() && !localFile.delete())
								Log.w("DSCC", "Failed to delete file " + localFile);
							if (tmpFile != null && !tmpFile.renameTo(localFile))
								Log.w("DSCC", "Failed to rename tempt file " + tmpFile + " to file " + localFile);
						} else {
							if (del != null)
								del.urlAssetValidateData(UrlAsset.this, data);//throw Exception if data is bad
						}
					} catch (Exception e) {
						Log.e("DSCC", "Data validation failed: " + url, e);
						if (tmpFile != null && !tmpFile.delete())
							Log.w("DSCC", "Failed to delete temp file " + tmpFile);
						done = didDownload(null, e, lastTrial);
						return done;
					}
	
					// Catches a rename failure: no memory data and no local file means nothing
					// usable was stored.
					if (data == null && localFile != null && !localFile.isFile()) {
						done = didDownload(null, new GGDownloadException(), lastTrial);
					} else {
						done = didDownload(data, null, lastTrial);
					}
				}
			}
			
			return done;
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		public void run() {
			int i = 0;
			// The pre-increment marks the final attempt: with MaxRetry 3 the calls pass false,
			// false, then true; the loop stops early as soon as download returns true.
			while (i < MaxRetry && !download(++i >= MaxRetry)) {
			}
			downloadDidFinish(this);
		}

		void setCancelled(boolean c) {
			this.cancelled = c;
		}

	}

	class RefreshTask implements Runnable {
		private ThreadPoolExecutor executor;
		private boolean isRepeating;

		/**
		 * @param executor is required
		 * @param isRepeating is required
		 */
		public RefreshTask(ThreadPoolExecutor executor, boolean isRepeating) {
			super();
			this.executor = executor;
			this.isRepeating = isRepeating;
		}

		@Override
		public void run() {
			refresh(executor);
			// A one-shot task clears the field so that cancelScheduledRefresh does not try to
			// remove a task that has already run.
			if (!isRepeating)
				refreshTask = null;
		}

	}

	/**
	 * Callbacks run on the thread that changed the asset, which may be a download worker rather
	 * than the main thread.
	 */
	public static interface UrlAssetDataObserver {
		void urlAssetDataAvailabilityDidChange(UrlAsset asset);
		void urlAssetError(UrlAsset asset);
	}

	/**
	 * Throwing from either method rejects the download; the error then goes through the normal
	 * retry path.
	 */
	public static interface UrlAssetDelegate {
		/** You should validate a file with a Exception for bad data. The checks should be relatively fast. */
		void urlAssetValidateFile(UrlAsset sender, File file) throws Exception;

		/** You should validate a data array with a Exception for bad data. The checks should be relatively fast. */
		void urlAssetValidateData(UrlAsset sender, byte[] data) throws Exception;
	}

	public static interface UrlAssetRequestDelegate {
		/** return a custom request for this asset. */
		public HttpRequestBase urlAssetWillSendRequest(UrlAsset sender, URI uri);
	}

	/**
	 * Instance initializers run before the constructor body, so kvo is already set when the
	 * constructor's setters publish changes through it.
	 */
	public final KvoSource kvo = new KvoSource(this);
	
	final public KvoMap userInfo = new KvoMap();

}
