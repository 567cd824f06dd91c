package mo.gov.dscc.util;

/**
 * Cancellation flag shared between a task and the code it runs, read on the worker thread.
 */
public class AsyncTaskStates {
	private volatile boolean cancelled;

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
