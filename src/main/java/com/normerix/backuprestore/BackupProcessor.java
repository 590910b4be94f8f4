/*
 * Copies each message received from a durable queue, bound to a fanout exchange on the message
 * broker, into a local daily backup file, and acknowledges it only after it has been written. main
 * reads a Hadoop-style configuration file, binds a loopback port so that a second instance stops,
 * publishes the configuration through XMLConfiguration and starts run on a single pool thread. run
 * loops on a retry flag. After a broker or I/O error it sleeps, rebuilds the channel through
 * ConnectionManager, reopens the BackupWriter, then declares and consumes again, and the record
 * count carries across passes. basicAckOrRetry does the acknowledging, with up to three attempts.
 */
package com.normerix.backuprestore;

import com.normerix.haproc.exceptions.MsgBrokerUnavailableException;
import com.normerix.haproc.utils.ConnectionManager;
import com.normerix.haproc.utils.MiscUtil;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.StringUtils;

public class BackupProcessor implements Runnable {
	private final String queueName;
	private final String exchangeName;
	private final String backupDirectory;
	private static int commitCount;
	public static final Log logger = LogFactory.getLog(BackupProcessor.class);
    private static int port;
    /**
     * port is the loopback port used as a single-instance lock; this field holds the bound
     * ServerSocket so it stays referenced for the life of the process.
     */
    private static ServerSocket socket;


	public BackupProcessor(String queueName, String exchangeName) {
		this.queueName = queueName;
		this.exchangeName = exchangeName;
		// Reads the static configuration, so main must call XMLConfiguration.setStaticConf before
		// constructing this.
		this.backupDirectory = XMLConfiguration.getStaticConf().get("backup.directory");
		}
	
	@Override
	public void run() {
		boolean retry = true;
		BackupWriter bw=null;
		// nextDelivery returns null only when this wait elapses, so with Long.MAX_VALUE the inner
		// loop in effect waits for messages indefinitely.
		long timeout = Long.MAX_VALUE;
		try {
			bw = new BackupWriter(backupDirectory, queueName,"all");
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		if(bw == null){
			logger.error("Couldn't open up files for backup");
			MiscUtil.commitSuicide();
		}
		
		Channel localChannel=null;
		QueueingConsumer tempConsumer=null;
		QueueingConsumer.Delivery delivery=null;
		QueueingConsumer consumer=null;
		byte[] data = null;
		// Declared outside the retry loop so the total and the commit cadence continue across
		// reconnects.
		long count = 0;
		while (retry) {
			try {
				logger.info("Consume from queue: " + queueName);
				localChannel = ConnectionManager.getLocalChannel();
				// Declarations repeat on every pass, so after a reconnect the durable fanout
				// exchange and durable queue exist and are bound; a fanout exchange ignores the
				// empty routing key.
				localChannel.exchangeDeclare(exchangeName, "fanout", true, false, null);
				localChannel.queueDeclare(queueName, true, false, false, null);
				localChannel.queueBind(queueName, exchangeName, "");
				consumer = new QueueingConsumer(localChannel);
				// autoAck is false, so the broker holds each message as unacknowledged until
				// basicAckOrRetry acks it, and an unacked message is redelivered once its channel
				// closes.
				localChannel.basicConsume(queueName, false, consumer);
				while (true) {
					logger.debug("Attempting to read from " + queueName + " with timeout " + timeout);
					delivery = consumer.nextDelivery(timeout);
					if (delivery == null)
						break;
					logger.debug("Probably got queue msg " + delivery.getProperties().getMessageId());
					data = delivery.getBody();
					try {
						bw.addObject(data);
						++count;
						// commitCount comes from main and is at least 1. With 1000, the commit runs
						// at counts 1000, 2000 and so on.
						if (count % commitCount == 0) {
							bw.commit();
							logger.info("Commited DB transaction for " + commitCount + " records. The total record count is " + count);
						}
					} catch (IOException | InterruptedException ioe) {
						logger.error("Error writing to backup files... quitting");
						ioe.printStackTrace();
						MiscUtil.commitSuicide();
					}
					// Acks only after addObject succeeded, so the broker drops a message only once
					// it is in the backup file.
					tempConsumer = basicAckOrRetry(delivery, queueName);
					if (tempConsumer != null) {
						consumer = tempConsumer;
					}
					logger.info("Processeded msg from " + queueName);
				}
				logger.info("Waited but there was nothing from: " + queueName);
				bw.commit();
				bw.close();
				logger.info("db.close is called before existing while loop.");
				localChannel.close();
				// Reached only after nextDelivery timed out; clearing retry makes the finally
				// block skip reopening the writer and ends the outer loop.
				retry = false;
			} catch (MsgBrokerUnavailableException e1) {
				// This exception comes from basicAckOrRetry after its third failed ack.
				e1.printStackTrace();
				logger.error("Could not consume data, msg q probably down "+ e1.getMessage());
				MiscUtil.commitSuicide();
			} catch (IOException | ShutdownSignalException | ConsumerCancelledException
					| InterruptedException e) {
				e.printStackTrace();
				logger.warn("Exception received... will sleep for a while and then retry...", e);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Stores a new channel on the current connection in ConnectionManager.instance
				// before the loop retries.
				Connection connection = ConnectionManager.getConnection();
				ConnectionManager.instance.set(ConnectionManager.getChannel( connection));
			}finally{
				// Runs on success and after every caught error, so records added before a failure
				// are committed before the writer is closed and reopened.
				bw.commit();
				try {
					bw.close();
					logger.info("db.close is called in finally.");
					// the next pass writes to the same daily file again
					if (retry) bw = new BackupWriter(backupDirectory, queueName, "all");
				} catch (IOException e) {
					logger.error("Close DB failed: " + e.getMessage());
				}
				logger.info("Commited DB transaction for " + commitCount + " records. The total record count is " + count);
			}
		}
	}
	
	
	public static QueueingConsumer basicAckOrRetry(QueueingConsumer.Delivery delivery, String queueName) throws IOException 
	{
		QueueingConsumer consumer =null;
		int count = 0;
		Channel localChannel = null;
		// Trace: attempts one and two fail, sleep 500 ms and continue; a third failure raises
		// count to 3 and throws MsgBrokerUnavailableException, which run catches; any success
		// leaves through break.
		while (count < 3) {
			try {
				localChannel = ConnectionManager.getLocalChannel();
				localChannel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
			} catch (Exception e) {
				e.printStackTrace();
				if (++count >= 3) {
					logger.error("Msg Q failure while acking to " + queueName
							+ "... exception is: " + e.getMessage());
					throw new MsgBrokerUnavailableException(e.getMessage());
				}
				logger.warn("Couldn't ack message, will sleep and then retry...");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}
			break;
		}

		return consumer;

	}
	

	public static void main(String[] args) {
		StringUtils.startupShutdownMessage(BackupProcessor.class, args, logger);
		if (args.length != 1) {
			System.out.println("usage: BackupProcessor <conf file>");
	        MiscUtil.commitSuicide();
		}
		try {
			Configuration conf = new Configuration();
			Path file = new Path(args[0]);
			conf.addResource(file);
			
			String enableBackupProcessor = conf.get("enable.backup.processor", "false");
			// Any value other than true in any letter case, including a missing key, exits with
			// status 2 before the port is bound.
			if( !enableBackupProcessor.equalsIgnoreCase("true") ) {
				System.out.println("Backup process is not enabled");
				System.exit(2);
			}
			// checkIfRunning must come before the worker starts so a second copy exits without
			// consuming.
			port = conf.getInt("backup.processor.port", 9999);
			checkIfRunning();
			XMLConfiguration.setStaticConf(conf);
			ReflectionUtils.setContentionTracing(false);
			
			String msgQueueUrl = conf.get("msgq.url");
			logger.info("msgq.url: " + msgQueueUrl);
			String queueName = conf.get("backup.queue.name");
			String exchangeName = conf.get("backup.exchange.name");
			String backupCommitCount = conf.get("backup.commit.count");
			// A missing or non-numeric backup.commit.count, or one below 1, falls back to 1000.
			try {
				commitCount = Integer.parseInt(backupCommitCount);
			} catch (NumberFormatException exc) {
				commitCount = 1000;
			}
			if (commitCount < 1) commitCount = 1000;
			// shutdown only refuses new tasks; the pool's non-daemon thread keeps the JVM alive
			// while run loops.
			ExecutorService executor = Executors.newFixedThreadPool(1);
			executor.execute(new BackupProcessor(queueName, exchangeName));
			executor.shutdown();

		} catch (Throwable e) {
			logger.error("Can not start BackupProcessor because " + StringUtils.stringifyException(e));
			
			MiscUtil.commitSuicide();
		}
	}
	private static void checkIfRunning() {
		try {
			// A BindException means another process holds the port and is treated as a running
			// instance (status 1); other I/O errors exit with status 2.
			socket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
		} catch (BindException e) {
			logger.error("Backup Processor is already running");
			System.exit(1);
		} catch (IOException e) {
			logger.error("Unexpected error");
			e.printStackTrace();
			System.exit(2);
		} 
	}
}
