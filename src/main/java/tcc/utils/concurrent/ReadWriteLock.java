package tcc.utils.concurrent;

/**
 * A pair of locks: many readers at once, or one writer.
 */
public interface ReadWriteLock {
	public Sync readLock();

	public Sync writeLock();

	/**
	 * Every successful acquire must be matched by exactly one release.
	 */
	public interface Sync {
		public void acquire() throws InterruptedException;

		public void release();
	}
}
