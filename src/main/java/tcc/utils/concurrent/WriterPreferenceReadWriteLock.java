/*
 * Adapts the JDK reentrant read-write lock to the Sync acquire and release interface. readLock and
 * writeLock return the same two Sync objects on every call.
 */
package tcc.utils.concurrent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A ReadWriteLock on java.util.concurrent; a waiting writer goes before readers that come later.
 */
public class WriterPreferenceReadWriteLock implements ReadWriteLock {
	/**
	 * The true argument makes the lock fair, so a queued writer is not overtaken by later readers.
	 */
	private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock(true);
	private final Sync _read = new LockSync(_lock.readLock());
	private final Sync _write = new LockSync(_lock.writeLock());

	public Sync readLock() {
		return _read;
	}

	public Sync writeLock() {
		return _write;
	}

	private static class LockSync implements Sync {
		private final Lock _lock;

		LockSync(Lock lock) {
			_lock = lock;
		}

		public void acquire() throws InterruptedException {
			// A waiting thread that is interrupted leaves with InterruptedException.
			_lock.lockInterruptibly();
		}

		public void release() {
			// Only the holding thread may release; otherwise IllegalMonitorStateException.
			_lock.unlock();
		}
	}
}
