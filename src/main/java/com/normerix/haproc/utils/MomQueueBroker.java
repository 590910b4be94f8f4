package com.normerix.haproc.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bounded per-table queue plus a pending-request count that producers and the consumer use to
 * decide when the Mom can stop.
 */
public class MomQueueBroker<T> {

	private final int capacity;
	private final ArrayBlockingQueue<T> queue; 
	/**
	 * Public so MomManager can hold it while checking continueProducing and raising the pending
	 * count together.
	 */
	public Lock queueLock = new ReentrantLock(true);  // Using the fairness policy
	public Boolean continueProducing = true;
	private long lastAccessedTime;
	private int numPendingRequests = 0;
	
	public MomQueueBroker(int capacity) {
		this.capacity = capacity;
		
		// In the future, we may need to bound the growth of this queue and consequently need to pick the section based on
		// the capacity parameter provided or some other parameter
		queue = new ArrayBlockingQueue<T>(this.capacity);
		
		// Since the queue's capacity is dependent on the token available, is it necessary to have a Blocking Queue?
		// We can free the message to be re-used by HTTP if there are no tokens to process something
		// Open investigation....
		
	}

	/**
	 * This method will always add messages to the queue and block (default hangs around for a very long time) if there is no space.
	 * Why is this a problem?
	 * Consider a scenario whereby the table in consideration is already non-existent and folks continue
	 * to send messages against the table.  This will cause the Mom to hang repeatedly. Hmmm... not even sure what to do about that.
	 * Document it?
	 * Perhaps in HAProcessor, we can keep all the moms in a dictionary and poll them every 60seconds for their last time activity. 
	 * If a table mom hasn't been active in the last "xxx" seconds, remove it from the dictionary.  
	 * Then change this call to bring back a boolean false if there is no space to avoid the hanging problem 
	 * @param data
	 * @throws InterruptedException
	 */
	public void put(T data) throws InterruptedException {
		queue.put(data);	
	}

	
	/**
	 * Unlike put, add throws IllegalStateException at once when the queue is at capacity, so
	 * callers of addToMom see the failure without blocking. The pending count that addToMom raised
	 * for the refused item is taken back.
	 */
	public void add(T data) throws InterruptedException {
		
		try {
			queue.add(data);
		} catch (IllegalStateException ise) {
			queueLock.lock();
			numPendingRequests--;
			queueLock.unlock();
			throw ise;
		}
		
	}
	
		
	/**
	 * Decrements the count without queueLock, unlike get, so it may race with
	 * incrementNumPendingRequests.
	 */
	public T getFast() throws InterruptedException {
		T rrh = queue.poll(10, TimeUnit.MILLISECONDS);		
		if (rrh != null) {
			numPendingRequests--;
		}
		return rrh;
	}

	public T get() throws InterruptedException {
		// Waits up to 15 seconds; a null return means the queue stayed empty for that long.
		T rrh = queue.poll(15, TimeUnit.SECONDS);
		
		queueLock.lock();
		if (rrh != null) {
			numPendingRequests--;
		}
		queueLock.unlock();
		
		return rrh;
	}


	/**
	 * No lock is taken here; the caller is expected to hold queueLock.
	 */
	public void incrementNumPendingRequests() {
		numPendingRequests++;
	}

	
	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	
	public void setLastAccessedTime() {
		this.lastAccessedTime = System.currentTimeMillis();
	}

	
	public int getNumPendingRequests() {
		return numPendingRequests;
	}

	
}
