/*
 * Bundles one message read for syncing: the decoded QueueMessage, its RabbitMQ delivery, the queue
 * name, the target URL, the SyncBroker that later takes the delivery, and a StatsdLogger.
 * MomSync.doWork casts its holder to this type and stops the timer. It posts the message to
 * gpudbURL and, on success, puts the delivery onto syncBroker.
 */
package com.normerix.haproc.utils;

import com.normerix.haproc.StatsdLogger;
import com.google.common.base.Stopwatch;
import com.rabbitmq.client.QueueingConsumer;

public class SyncMessageHolder {

    QueueMessage qm;
    /**
     * Handed to syncBroker only after a successful post, so a failed sync never passes it on.
     */
    QueueingConsumer.Delivery delivery;
    String queueName;
    String gpudbURL;
    SyncBroker syncBroker;
    StatsdLogger statsdLogger;
    
	/**
	 * Starts at construction. MomSync.doWork stops it first thing, so it measures the time from
	 * holder creation to the start of the sync.
	 */
	Stopwatch timer = Stopwatch.createStarted();
    
    public SyncMessageHolder(QueueMessage qm, QueueingConsumer.Delivery delivery, String queueName, String gpudb, SyncBroker syncbroker, StatsdLogger statsdLogger) {
        this.qm = qm;
        this.delivery = delivery;
        this.queueName = queueName;
        this.gpudbURL = gpudb;
        this.syncBroker = syncbroker;
        this.statsdLogger = statsdLogger;
    }

	public QueueMessage getQm() {
		return qm;
	}

	public void setQm(QueueMessage qm) {
		this.qm = qm;
	}

	public QueueingConsumer.Delivery getDelivery() {
		return delivery;
	}

	public void setDelivery(QueueingConsumer.Delivery delivery) {
		this.delivery = delivery;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getGpudbURL() {
		return gpudbURL;
	}

	public void setGpudbURL(String gpudbURL) {
		this.gpudbURL = gpudbURL;
	}

	public SyncBroker getSyncBroker() {
		return syncBroker;
	}

	public void setSyncBroker(SyncBroker syncBroker) {
		this.syncBroker = syncBroker;
	}

    public StatsdLogger getStatsdLogger() {
        return statsdLogger;
    }

    public void setStatsdLogger(StatsdLogger statsdLogger) {
        this.statsdLogger = statsdLogger;
    }

}
