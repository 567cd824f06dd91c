package mo.gov.dscc.util;

/**
 * For Key-Value Observing.
 * 
 * 
 */
public abstract class KvoObserver {
	public KvoObserver() {
		super();
	}
	
	/**
	 * Set by KvoSource on each registration. It belongs to the observer, so the latest
	 * registration decides it for every key.
	 */
	boolean notifyPrior;

	/**
	 * When <code>notifyPrior</code> is true, the observer is notified of both
	 * prior (will-change) and completed (did-change) changes; when it is false,
	 * only completed changes are notified.
	 * 
	 * @return whether the observer also wants notification of prior changes.
	 */
	public boolean isNotifyPrior() {
		return notifyPrior;
	}

	public abstract void onChange(Object obj, String name, Object beforeItem,
			Object afterItem, boolean isPrior);

	public void setNotifyPrior(boolean notifyPrior) {
		this.notifyPrior = notifyPrior;
	}
}
