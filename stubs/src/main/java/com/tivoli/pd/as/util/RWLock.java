/*
 * Stand-in for the access-manager runtime: the lock that guards a shared value.
 */
package com.tivoli.pd.as.util;

import java.util.concurrent.locks.ReentrantLock;

public class RWLock {
	private final ReentrantLock lock = new ReentrantLock();

	/** Waits for the lock; true once it is held. */
	public boolean getWriterLock() {
		lock.lock();
		return true;
	}

	public void releaseLock() {
		lock.unlock();
	}
}
