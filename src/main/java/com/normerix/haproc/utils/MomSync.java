package com.normerix.haproc.utils;

import com.normerix.backuprestore.XMLConfiguration;
import com.normerix.haproc.HAProcessor;
import com.google.common.base.Stopwatch;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mom for the reserved sync table: forwards each message to the child store, then passes its
 * delivery to the SyncBroker for acknowledgment.
 */
public class MomSync<T> extends Mom<T> {

	private static final Log logger = LogFactory.getLog(MomSync.class);
	
	public MomSync(String tableName) {
	    super(tableName);
		
	    // Defaults to true, which sends every operation through the async pool unless it falls
	    // into one of the serial cases.
	    asyncMode = XMLConfiguration.getStaticConf().getBoolean("synccnsmr.async.mode", true);

	}

	@Override
	protected void asyncOrSerial(T rrh, HttpServletRequest request, String operation) {
		
		// While HAProcessor is not ready, table create and clear run serially, so they finish
		// before any later async insert uses the table.
		if (HAProcessor.ready == false && operation != null && (operation.contains("create/table") || operation.contains("clear/table"))) {
			singleRequest(rrh, request, operation);
		}
		else if (asyncMode == false && (operation == null || !(operation.contains("insert/records") || operation.contains("insert/symbol")))) {
			
		    singleRequest(rrh, request, operation);
		} else {
			
			// We are going to take advantage of the getInsertsPending counter to keep track of the number of 
			// asynchronous inserts pending.  The Runnable is responsible for
			// reducing the getInsertsPending counter by 1 when it is complete, successful or not.
			logger.debug("async operation: (" + operation + "), asyncMode: " + asyncMode);
			// The counter is raised before submitting, so a serial request that comes later waits
			// for this insert to finish.
			setGetInsertsPending(1);	
			
			AsyncInserterX myRunnable = new AsyncInserterX(this, rrh, null, operation);
			MomManager.submitThruAsyncPool(myRunnable);	
		}

	}
	
	
	private void singleRequest(T rrh, HttpServletRequest request, String operation) {
		
	    // Need to make sure that there are no async records pending process before execution
	    try {
	    	// Polls the pending count (adding 0) every 500 ms until all async inserts have
	    	// finished. Interrupts are swallowed, so this loop only ends when the count reaches
	    	// zero.
	    	while (setGetInsertsPending(0) != 0) {
	    		try {
	    			Thread.sleep(500);
	    		} catch (InterruptedException ie) { }
	    	}
	        
	        doWork(rrh, request, operation);
	    } catch (MomDoWorkException mde) {
	        // Already logged. We gracefully exit the Mom so it can extract other queue requests.  Doubtful this will ever be needed?? 
	        
	    }
	}

	
	
	@Override
	// This is where we actually do the work to process the queue for the given table.  
    protected void doWork(T holder, HttpServletRequest request, String operation) throws MomDoWorkException {
		
		 // The caller must pass a SyncMessageHolder; any other type throws ClassCastException.
		 SyncMessageHolder smh =  (SyncMessageHolder) holder;
		 // The holder's timer has been running since the holder was created and stops here,
		 // marking the end of the HA phase. The new timer measures only the post to the store.
		 Stopwatch haStop = smh.timer.stop();
		 Stopwatch timer = Stopwatch.createStarted();
		 QueueMessage qm = smh.getQm();
		 
		 //----------------------------------------------------------------------------------------------------------------
		 //  Syncing with the child.  Nothing more.  
		 //----------------------------------------------------------------------------------------------------------------
		 try {
			 
			 MiscUtil.postToStore(smh.getGpudbURL(), qm.getTxnData(), qm.getOperation(), qm.getHeaders(), null, false, childConnectTimeout, childReadTimeout);
			 
			 // once the data is sent to GPUdb successfully.  We can then pass the delivery to SyncBroker.  At this point, we wait.
			 // for the rabbitmq thread to pick up the message to ACK back at source
             SyncBroker broker = smh.getSyncBroker();
             
             try {
				// Blocks if the SyncBroker is full. The delivery is handed over only after a
				// successful post, so a failed post is never acknowledged.
				broker.put(smh.delivery);
			} catch (InterruptedException e) {
				// If we get interrupted while handing the delivery to the broker, it is printed and
				// the interrupt is kept for the caller; the delivery stays unacked.
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
 
		 } catch (IOException ioe) {
		        logger.error(" Dowork exception", ioe);
		        throw new MomDoWorkException(ioe);
		 } finally {
			 
			 timer.stop();
			 if (smh.getStatsdLogger() != null) {
		         smh.getStatsdLogger().logSyncTimes(timer);
			 }
			 // time measured from reading of message off the queue to finish HA sync phase 
			 logger.info("Synced " + qm.getOperation() + " for table " + qm.getTableName() + " in " + haStop + " (HA), " + timer + " (GPUdb)" );
		 }
	}
	
	


	/**
	 * Runs doWork on the async pool and always lowers the pending count, whether doWork succeeds
	 * or fails.
	 */
	class AsyncInserterX implements Runnable {
	
	    private final Mom<T> mom;
	    private final T holder;
	    private final HttpServletRequest request;
	    private final String operation;
		
	    public AsyncInserterX(Mom<T> mom, T rrh, HttpServletRequest req, String operation) {
	        this.mom = mom;
	        this.holder = rrh;
	        this.request = req;
	        this.operation = operation;
	    }
	
	 
	    @Override
	    public void run() {
	    	
	        try {
	            logger.debug("....doing queue syncing (insert) work ......");
	            doWork(holder, request, operation);
	            
	        } catch (MomDoWorkException mde) {
	             logger.error(" Async thread exception ", mde);
	        } finally {
	        	mom.setGetInsertsPending(-1);
	        }
	
	    }
	
	}

}
