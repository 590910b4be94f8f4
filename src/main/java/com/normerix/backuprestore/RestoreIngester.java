/*
 * Consumes QueueMessages from one Broker and posts each to the first configured store URL until
 * the producer has finished and the Broker is empty.
 */
package com.normerix.backuprestore;

import com.normerix.haproc.utils.MiscUtil;
import com.normerix.haproc.utils.QueueMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestoreIngester implements Runnable {

	private Broker broker;
	private String[] storeUrls;
	private boolean create = true;
	private boolean firstPass = true;
	private int childConnectTimeout;
	private int childReadTimeout;

	public static final Log logger = LogFactory
			.getLog(RestoreIngester.class);
	public RestoreIngester(Broker broker, String[] storeUrls,  boolean create, boolean firstPass) {
		this.broker = broker;
		this.storeUrls = storeUrls;
		this.create = create;
		this.firstPass = firstPass;
		// Timeouts come from the static configuration, which must be set before any ingester is
		// built; the defaults are 30000 and 120000.
		childConnectTimeout = XMLConfiguration.getStaticConf().getInt("child.connect.timeout", 30000);
        childReadTimeout = XMLConfiguration.getStaticConf().getInt("child.read.timeout", 120000);
        logger.info("child.connect.timeout: " + childConnectTimeout);
        logger.info("child.read.timeout: " + childReadTimeout);
	}

	@Override
	public void run() {

		try {

			QueueMessage qm = broker.get();
			logger.debug("Consumer " + storeUrls[0] +" processed data from broker");
			// The loop ends only when continueProducing is false and get returns null, so messages
			// put before the flag was cleared are still sent.
			while((broker.continueProducing || qm != null ) ){
				if(qm != null) {
					System.out.println(" Found "+qm.getOperation()+" and sending to gpudb");
					MiscUtil.postToStore(storeUrls[0], qm.getTxnData(), qm.getOperation(),  qm.getHeaders(), null, false, childConnectTimeout, childReadTimeout);
				}

				qm = broker.get();
			} 
		} catch (Exception e) {
			logger.error("This is a fatal error in RestoreIngester ", e);
		}


	}


}
