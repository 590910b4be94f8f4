/*
 * Reads messages from a durable queue with manual acks, deserializes each into a QueueMessage and
 * hands it, with its delivery and the current broker, to MomManager.addToMom. When a poll times
 * out, the loop acks every delivery it can take from the broker and, until ready, checks whether
 * the backlog has stayed small long enough to mark itself and HAProcessor ready. Channel, shutdown
 * and interrupt failures lead to a 3-second pause and a new channel; any other exception calls
 * MiscUtil.commitSuicide. The channel of each pass is closed in finally.
 */
package com.normerix.haproc;

import com.normerix.backuprestore.XMLConfiguration;
import com.normerix.haproc.utils.ConnectionManager;
import com.normerix.haproc.utils.MiscUtil;
import com.normerix.haproc.utils.MomManager;
import com.normerix.haproc.utils.QueueMessage;
import com.normerix.haproc.utils.QueueMessageSerializer;
import com.normerix.haproc.utils.SyncBroker;
import com.normerix.haproc.utils.SyncMessageHolder;
import com.google.common.base.Stopwatch;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncConsumer implements Runnable {

	final String queueName;
	/**
	 * Once true, the backlog check in the idle branch is skipped for the life of this consumer,
	 * even across reconnects.
	 */
	boolean ready = false;
	
	/**
	 * Each SyncMessageHolder carries this broker, and the idle branch acks whatever quickGet
	 * returns from it.
	 */
	SyncBroker broker = new SyncBroker();

	StatsdLogger statsdLogger;
	
	public static final Log logger = LogFactory.getLog(SyncConsumer.class);

	public SyncConsumer(String queueName, StatsdLogger statsdLogger) {
		
		this.queueName = queueName;
		this.statsdLogger = statsdLogger;
	}

	@Override
	public void run() {
		
		String gpudbURL = XMLConfiguration.getStaticConf().get("child.store");

    	logger.info("child.store: " + gpudbURL);

		String msgQueueUrl = XMLConfiguration.getStaticConf().get("msgq.url");

    	logger.info("msgq.url: " + msgQueueUrl);
		
		int maxRetry = XMLConfiguration.getStaticConf().getInt("rabbitmq.max.retry", 5);

    	logger.info("rabbitmq.max.retry: " + maxRetry);

		// breakOut is the backlog size at or below which the queue counts as caught up; maxRetry
		// is how many such checks in a row must be exceeded.
		int breakOut = XMLConfiguration.getStaticConf().getInt("sync.num.breakout", 5);

    	logger.info("sync.num.breakout: " + breakOut);
		
		// Milliseconds nextDelivery waits before the idle branch runs.
		int timeout = XMLConfiguration.getStaticConf().getInt("rabbitmq.timeout", 2000);

    	logger.info("rabbitmq.timeout: " + timeout);

    	Channel localChannel = null;
		QueueMessage qm = null;
		QueueingConsumer.Delivery delivery = null;
		QueueingConsumer consumer = null;
		byte[] data = null;
		
		logger.info("Sync consumer Will attempt to read from --> " + queueName);
		int retryCnt = 0;
		
		// Each outer pass opens a new channel; the finally below closes it before the next pass.
		while(true){
			try{

				localChannel = ConnectionManager.getChannel(ConnectionManager.getConnection());
				// Delivery tags belong to their channel: handlers still working on deliveries of an
				// earlier channel hand them to the earlier broker, which is never acked on this one.
				broker = new SyncBroker();
				// Durable, not exclusive, not auto-deleted; redeclaring with the same arguments
				// changes nothing.
				localChannel.queueDeclare(queueName, true, false, false, null);
				//QueueingConsumer is not thread safe so, putting it in a local variable
				consumer = new QueueingConsumer(localChannel);
				//no auto-ack
				localChannel.basicConsume(queueName, false, consumer);
				do {
					logger.debug("Attempting to read from " + queueName + " with timeout " + timeout);

					Stopwatch deliveryTime = Stopwatch.createStarted();
					
					// Returns null when nothing arrives within timeout, which sends control to the
					// ack and readiness branch.
					delivery = consumer.nextDelivery(timeout);
					
					deliveryTime.stop();

					if(delivery != null){
						logger.debug("Probably got queue msg " + delivery.getEnvelope().getDeliveryTag());
						
						Stopwatch putTime = Stopwatch.createStarted();
						data = delivery.getBody();
						qm = QueueMessageSerializer.get().deserialize(data);
						try {
							// The delivery tag is not acked here; it is acked in the idle branch
							// once it comes back out of broker.
							MomManager.addToMom("$$SYNCMMBL$$", new SyncMessageHolder(qm, delivery, queueName ,gpudbURL, broker, statsdLogger));
						} catch (IllegalStateException ise) {
							// If the mom rejects the message, it goes back to the queue to be
							// delivered again.
							ise.printStackTrace();
							// multiple=false and requeue=true, so only this one delivery goes back
							// to the queue.
							localChannel.basicNack(delivery.getEnvelope().getDeliveryTag(), false, true);
						}

						putTime.stop();
						
						logger.info("Added " + qm.getOperation() + " for table " + qm.getTableName() + " in " +  putTime + " (HA) " + deliveryTime + " (RabbitMQ)" );
					}
					else
					{
						logger.debug("Waited but there was nothing from queue ==> " + queueName);
						// Acks are sent only after an empty poll, so under steady traffic the
						// broker keeps collecting deliveries until the queue goes quiet; a null
						// from quickGet means it is empty.
						QueueingConsumer.Delivery delQueue = broker.quickGet();

						logger.debug(" Before while broker size " +broker.queue.size());
						if (delQueue != null){
							int ack = 0;
							Stopwatch ackTimer = Stopwatch.createStarted();
							while (delQueue != null){
								ack++;
								// multiple=false acks exactly this tag, one call per delivery
								// taken from the broker.
								localChannel.basicAck(delQueue.getEnvelope().getDeliveryTag(), false);
								delQueue = broker.quickGet();
							}
							ackTimer.stop();

						   logger.info("Acked " + ack + " messages in " +  ackTimer);
						}
						if (!ready){
							// The DeclareOk of a repeat declare reports how many messages are
							// waiting in the queue.
							AMQP.Queue.DeclareOk dok = localChannel.queueDeclare(queueName, true, false, false, null);
							
							int queueSize = broker.queue.size();
							int dokSize = dok.getMessageCount();
							logger.info("Number of messages still in queue (" + queueName + "): " + dokSize + " and number of messages in broker: " + queueSize);
							//ready once the backlog has stayed small for more than maxRetry checks in a row
							if (dokSize <= breakOut && queueSize <= breakOut ) {
								retryCnt++;
								// With breakOut 5 and maxRetry 5, six idle polls in a row with
								// both counts at 5 or less set ready, and a larger count resets
								// retryCnt to 0; at the default 2000 ms timeout that takes at
								// least 12 seconds.
								if (retryCnt > maxRetry) {
									ready = true;
									HAProcessor.ready = true;
								}
							} else {
								retryCnt = 0;
							}
						}
					}
				} while(true);
			} catch (IOException | ShutdownSignalException | ConsumerCancelledException | InterruptedException e) {
				e.printStackTrace();
				// After the pause the outer loop opens a new channel and a new broker; retryCnt
				// and ready keep their values.
				logger.warn("Exception received... will sleep for a while and then retry...", e);
				try {
					//just wait a bit, and retry
					Thread.sleep(3000);//ms 
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			} catch(Exception e) {
				// Reached by any other exception from the loop body, such as a runtime exception
				// from deserializing or one other than IllegalStateException from addToMom.
				e.printStackTrace();
				logger.error("Could not process data, store probably down ", e);
				MiscUtil.commitSuicide();
			} finally {
				// Runs on every exit from the pass, including after commitSuicide returns; errors
				// from close are only printed.
				if(localChannel != null) {
					try {
						localChannel.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
