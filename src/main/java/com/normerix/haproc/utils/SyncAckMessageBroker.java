package com.normerix.haproc.utils;

import com.rabbitmq.client.QueueingConsumer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Fixed capacity of 100; put blocks when the queue is full, and get returns null after 15 seconds
 * with nothing to take.
 */
public class SyncAckMessageBroker {

	public ArrayBlockingQueue<QueueingConsumer.Delivery> queue; 
	public Boolean continueProducing = true;
	
	public SyncAckMessageBroker() {
		// In the future, we may need to bound the growth of this queue and consequently need to pick the section based on
		// the capacity parameter provided or some other parameter
		queue = new ArrayBlockingQueue<QueueingConsumer.Delivery>(100);
		
		// Since the queue's capacity is dependent on the token available, is it necessary to have a Blocking Queue?
		// We can free the message to be re-used by HTTP if there are no tokens to process something
		// Open investigation....
		
	}

	public void put(QueueingConsumer.Delivery data) throws InterruptedException {
		queue.put(data);		
	}

	
	public QueueingConsumer.Delivery get() throws InterruptedException {
		return queue.poll(15, TimeUnit.SECONDS);
	}
		
}
