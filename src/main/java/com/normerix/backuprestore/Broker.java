/*
 * Bounded hand-off of QueueMessage objects: put blocks while all 100 slots are full, and get waits
 * up to one second and returns null when nothing arrives.
 */
package com.normerix.backuprestore;

import com.normerix.haproc.utils.QueueMessage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Broker {
	public ArrayBlockingQueue<QueueMessage> queue = new ArrayBlockingQueue<QueueMessage>(100);
	public Boolean continueProducing = true;
	public void put(QueueMessage data) throws InterruptedException {
		queue.put(data);
	}
	
	public QueueMessage get() throws InterruptedException {
		return queue.poll( 1L, TimeUnit.SECONDS);
	}
}
