/*
 * Runs Runnables on a ScheduledThreadPoolExecutor that is built on first use with maxConcurrent
 * core threads; rejected tasks are only logged through Log.wtf.
 */
package mo.gov.dscc.util;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class Executor {
	
	volatile ScheduledThreadPoolExecutor executor;
	int maxConcurrent;
	
    public Executor(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }
    
    public Runnable execute(Runnable task) {
		if (task != null) {
			// submit wraps the task in a Future that is discarded, so any exception the task
			// throws stays in that Future and is not reported.
			getExecutor().submit(task);
		}
		return task;
    }
    
    public ScheduledThreadPoolExecutor getExecutor() {
        if (executor == null) {
            synchronized (this) {
                // Checked again under the lock so that concurrent first calls build only one pool.
                if (executor == null) {
                   	executor = new ScheduledThreadPoolExecutor(maxConcurrent, new RejectedExecutionHandler() {

						@Override
						public void rejectedExecution(Runnable r,
								ThreadPoolExecutor executor) {
							Log.wtf("DSCC", "Rejected to execute task!");							
						}
						
					});
                }
            }
        }
        return executor;
    }
}
