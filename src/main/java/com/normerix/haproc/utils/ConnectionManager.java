/*
 * Keeps one static RabbitMQ connection for the process and opens channels on it, each step bounded
 * by a 30-second Guava time limit on its own single-thread executor and retried after 10-second
 * pauses. The broker list and credentials come from XMLConfiguration's static configuration, tried
 * host by host until one connects. ChannelFactory uses getChannel to fill the pool, and the
 * thread-local instance gives each thread its own channel.
 */
package com.normerix.haproc.utils;

import com.normerix.backuprestore.XMLConfiguration;
import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.TimeLimiter;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class ConnectionManager {


    /**
     * Lazily opens one channel per thread on first get, since channels must not be shared between
     * threads.
     */
    public static ThreadLocal<Channel> instance = new ThreadLocal<Channel>() {
        @Override
        protected Channel initialValue() {
            return getChannel(getConnection());
        }
    } ;

    /**
     * Synchronized on the class, like getConnection, so it waits while another thread is
     * reconnecting.
     */
    public static synchronized Channel getLocalChannel() {
        Channel channel = instance.get();
        if (!channel.isOpen()) {
            // getConnection reconnects when the broker connection itself has dropped
            channel = getChannel(getConnection());
            instance.set(channel);
        }
        return instance.get();
    }

    private static final Log logger = LogFactory.getLog( ConnectionManager.class ) ;

	private static ConnectionFactory factory = new ConnectionFactory() ;
	
	/**
	 * Shared by all channels; getConnectionWithTimeout reuses it while open and replaces it
	 * otherwise.
	 */
	private static Connection connection ;

	private final static ExecutorService connectionExecutor = Executors.newFixedThreadPool(1);
	private static TimeLimiter connectionService = new SimpleTimeLimiter(connectionExecutor);

	private final static ExecutorService channelExecutor = Executors.newFixedThreadPool(1);
	private static TimeLimiter channelService = new SimpleTimeLimiter(channelExecutor);

	public static synchronized Connection getConnection() {
            int retry = 0;
	    while (true) {
		try {
			// The callable's return value is discarded and the static field it sets is returned
			// instead; true asks Guava to interrupt the worker on timeout.
			connectionService.callWithTimeout(new Callable<Connection>() {
				@Override
				public Connection call() throws InterruptedException {
					return getConnectionWithTimeout();
				}
			}, 30000L, TimeUnit.MILLISECONDS, true);

                        return connection ;
		} catch(Exception e1) {
			logger.error("Exception while getting MQ conn.." + e1) ;
		}

		try { Thread.sleep(10000) ; } catch(InterruptedException e) {} ;	// wait 10 seconds and retry
            // Checked after the pause: attempts run with retry 0 to 3, so four failures and 40
            // seconds of waiting, up to about 160 seconds in all, end the process.
            if (retry++ >= 3) {
                logger.error("Could not get MQ connection...Process exiting.");
                MiscUtil.commitSuicide();
                return null;
            }
        }
    }

    public static Connection getConnectionWithTimeout() {
        if (connection != null && connection.isOpen()) {
            return connection;
        }
        Configuration conf = XMLConfiguration.getStaticConf() ;
        String msgQueueUrl = conf.get("msgq.url") ;
        // Entries are used as given, without trimming, and tried in order; with a,b,c and a
        // refusing, a warning is logged and b's connection is returned.
        String[] msgQueueUrls = msgQueueUrl.split(",") ;
        factory.setUsername(conf.get("rabbitmq.user")) ;
        factory.setPassword(conf.get("rabbitmq.password")) ;

        for(String url : msgQueueUrls) {
            factory.setHost(url);	
            try {
                connection = factory.newConnection() ;
            } catch(Exception e) {
                logger.warn("Problem connecting to " + url + " because " + e.getMessage()) ;
            }
            // If newConnection threw, connection keeps its earlier value, which was not open, so
            // the loop moves on to the next host.
            if( connection != null  && connection.isOpen()) {
                logger.info("Connected to MQ at: " + url) ;
                return connection;
            } else {
                logger.warn("Couldn't connect to MQ URL: " + url) ;
            }
        }

        logger.error("Couldn't connect to any MQ server from: " + msgQueueUrl) ;
        throw new java.lang.RuntimeException("Connection could not be established with MQ") ;
    }

	/**
	 * The channel created by this call is NOT thread-safe. So, maintain a pool of these.
	 * 
	 * @param connection the MQ connection to open the channel on
	 * @return the channel, or null if none could be created after retries
	 */
	public static Channel getChannel(final Connection connection) {
            int retry = 0;
		while( true ) {
			try {
				Channel channel = channelService.callWithTimeout(new Callable<Channel>() {
					@Override
					public Channel call() throws InterruptedException {
						return getChannelWithTimeout(connection) ;
					}
				}, 30000L, TimeUnit.MILLISECONDS, true);

				return channel ;
			} catch(Exception e1) {
				logger.error("Exception while getting MQ channel.." + e1) ;
			}

			try { Thread.sleep(10000) ; } catch(InterruptedException e) {} ;	// wait 10 seconds and retry
                // Same four attempts as getConnection, but the caller gets null instead of the
                // process stopping.
                if (retry++ >= 3) {
                    return null;
                }
        }
    }

    public static Channel getChannelWithTimeout(Connection connection) {
        Channel ret = null ;
        try {
            ret = connection.createChannel() ;
            // Limits unacknowledged deliveries on this channel to rabbitmq.qos, default 100.
            ret.basicQos(XMLConfiguration.getStaticConf().getInt("rabbitmq.qos", 100));
        } catch(IOException e) {
            if (ret != null) {
                try { ret.close() ; } catch(Exception e2) {}
            }
            // A null from here is returned by getChannel at once, without a retry.
            ret = null ;
        }
        return ret ;
    }
}
