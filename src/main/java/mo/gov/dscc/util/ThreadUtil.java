/*
 * Holds shared task executors and a Handler for running work on the main thread. The Handler binds
 * to the Looper of the thread that calls init, so init must run on the main thread. Until init has
 * run, the post methods return false, as does runOrPostOnMainThread when it is called off the main
 * thread.
 */
package mo.gov.dscc.util;

import android.os.Handler;
import android.os.Looper;

import mo.gov.dscc.Config;

public class ThreadUtil {

	private static Handler mainHandler;

	/**
	 * downloadExecutor is sized from Config, and the others take 2.
	 */
	public static Executor databaseExecutor = new Executor(2);
	public static Executor downloadExecutor = new Executor(Config.getThreadPoolMaxSize());
	public static Executor lowPriorityDownloadExecutor = new Executor(2);
	public static Executor smallTaskExecutor = new Executor(2);
	
	/**
	 * Removes only pending posts of this same Runnable instance.
	 */
	public static void cancelRunOnMainThread(Runnable r)
	{
		if (mainHandler != null && r != null)
		{
			try
			{
				mainHandler.removeCallbacks(r);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lists frames from index 3 on, at most maxLevel+1 of them, each as "method [line]": maxLevel
	 * 0 yields only the frame at index 3.
	 */
	public static String getStackTraceDescription(String separator, int maxLevel)
	{
		StackTraceElement [] stacks = Thread.currentThread().getStackTrace();
		String s = null;
		if (stacks != null)
		{
			StringBuilder buf = new StringBuilder();
			
			final int firstTrace = 3;
			for (int i=firstTrace; i<stacks.length && i - firstTrace <= maxLevel; i++)
			{
				StackTraceElement stack = stacks[i];
				if (i > firstTrace) buf.append(separator);
				buf.append(stack.getMethodName()).append(" [").append(stack.getLineNumber()).append("]");
			}
			s = buf.toString();
		}
		return s;
	}

	public static void init() {
		mainHandler = new Handler();
	}
	
	/**
	 * Indicates whether this current thread is running on the main UI thread.
	 * 
	 * @return True if it is the main thread, false otherwise.
	 */
	public static boolean isMainThread()
	{
		return (Looper.myLooper() == Looper.getMainLooper());
	}

	public static boolean postOnMainThread(Runnable r)
	{
		return mainHandler == null ? false : mainHandler.post(r);
	}
	
	public static boolean postOnMainThreadDelayed(Runnable r, long delayMillis)
	{
		boolean ret;
		if (mainHandler == null || r == null)
		{
			ret = false;
		}
		else
		{
			ret = mainHandler.postDelayed(r, delayMillis);
		}
		return ret;
	}
	
	public static boolean runOrPostOnMainThread(Runnable r)
	{
		boolean ret;
		// On the main thread, r runs at once, before this method returns; on other threads it is
		// queued.
		if (isMainThread())
		{
			r.run();
			ret = true;
		}
		else
		{
			ret = mainHandler == null ? false : mainHandler.post(r);
		}
		return ret;
	}

}
