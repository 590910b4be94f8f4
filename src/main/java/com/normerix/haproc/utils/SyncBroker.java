package com.normerix.haproc.utils;

import com.normerix.backuprestore.XMLConfiguration;
import com.rabbitmq.client.QueueingConsumer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds deliveries whose data has already reached the store, waiting to be acknowledged.
 */
public class SyncBroker {

	public final ArrayBlockingQueue<QueueingConsumer.Delivery> queue; 
	public Boolean continueProducing = true;
	
	public SyncBroker() {
		// In the future, we may need to bound the growth of this queue and consequently need to pick the section based on
		// the capacity parameter provided or some other parameter

		int queueSize = XMLConfiguration.getStaticConf().getInt("sync.broker.capacity",10000);
		// Capacity is read once when the broker is built; defaults to 10000.
		queue = new ArrayBlockingQueue<QueueingConsumer.Delivery>(queueSize);
		
		// Since the queue's capacity is dependent on the token available, is it necessary to have a Blocking Queue?
		// We can free the message to be re-used by HTTP if there are no tokens to process something
		// Open investigation....
		
	}

	public void put(QueueingConsumer.Delivery data) throws InterruptedException {
		queue.put(data);		
	}

	
	public QueueingConsumer.Delivery get() throws InterruptedException {
		// Short 1-second wait, so the caller can check other state often; null means nothing
		// arrived in that time.
		return queue.poll(1, TimeUnit.SECONDS);
	}

	
	public QueueingConsumer.Delivery quickGet() throws InterruptedException {
		// Returns immediately, with null when the queue is empty.
		return queue.poll();
	}
		
}
