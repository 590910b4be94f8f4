package com.normerix.haproc.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Fixed capacity of 100; put blocks when the queue is full.
 */
public class MomSyncQueueBroker {

	public ArrayBlockingQueue<SyncMessageHolder> queue; 
	public Boolean continueProducing = true;
	
	public MomSyncQueueBroker() {
		// In the future, we may need to bound the growth of this queue and consequently need to pick the section based on
		// the capacity parameter provided or some other parameter
		queue = new ArrayBlockingQueue<SyncMessageHolder>(100);
		
		// Since the queue's capacity is dependent on the token available, is it necessary to have a Blocking Queue?
		// We can free the message to be re-used by HTTP if there are no tokens to process something
		// Open investigation....
		
	}

	public void put(SyncMessageHolder data) throws InterruptedException {
		queue.put(data);		
	}

	
	public SyncMessageHolder get() throws InterruptedException {
		// Returns null if nothing arrives within 15 seconds.
		return queue.poll(15, TimeUnit.SECONDS);
	}
		
}
