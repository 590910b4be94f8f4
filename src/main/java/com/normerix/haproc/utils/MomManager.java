package com.normerix.haproc.utils;

import com.normerix.haproc.StatsdLogger;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Routes each table name to a single Mom worker that drains that table's queue, with two reserved
 * names mapped to special Mom subclasses.
 */
public class MomManager<T> {

	public static final String MOM_CREATE_TABLENAME = "$$CREATEMMBL$$";
	public static final String MOM_SYNC_TABLENAME = "$$SYNCMMBL$$";

	/**
	 * Keyed by table name. Lookups that create or replace an entry are also guarded by momMapLock,
	 * so the synchronized wrapper alone does not make get-then-create atomic.
	 */
	public static Map<String, Mom> momMap = Collections.synchronizedMap(new HashMap<String, Mom>(1000));
 
	private final static Log logger = LogFactory.getLog(MomManager.class);
	
	/**
	 * Fair lock, so threads waiting to add requests acquire it roughly in arrival order.
	 */
	private static Lock momMapLock = new ReentrantLock(true); // Using the fairness policy
	
	private static ExecutorService asyncThreadpool;  
	private static ExecutorService momThreadpool;  

	public MomManager() {
	}

	/**
	 * Must run before any addToMom or submitThruAsyncPool call, or the pools are still null.
	 * queueSize is not used.
	 */
	public static void buildThreadPools(int asyncThreads, int coreMomThreads, int maxMomThreads, long timeout, int queueSize) {
		
		// Creating a thread pool to be shared across the Moms for asynchronous operations.
		ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("async-%d").build();
		asyncThreadpool = Executors.newFixedThreadPool(asyncThreads, threadFactory);

		
		
        // Now let's create the thread pool for Moms
        BlockingQueue<Runnable> queue = new SynchronousQueue<>();

        threadFactory = new ThreadFactoryBuilder().setNameFormat("mom-%d").build();
        // With a SynchronousQueue there is no backlog: once maxMomThreads Moms are running,
        // submitting another Mom is rejected instead of waiting.
        momThreadpool = new ThreadPoolExecutor(
        		coreMomThreads, maxMomThreads, 
        		timeout, TimeUnit.MILLISECONDS,
        		queue,
                threadFactory);
		
	}

	
	
	/**
	 * This method takes a rabbitMQ or http request and depending on the tableName, it creates a production queue if necessary
	 * to hold the asynchronous processing of the request.   
	 * @param tableName
	 * @param rrh
	 * @throws InterruptedException
	 */
	public static <T> void addToMom(String tableName, T rrh) throws InterruptedException {
		
		logger.debug("Adding request to mom queue......");
		
		// Let's find the appropriate Mom to hold the operation
		Mom<T> mom = null;
		
		// Lock order is momMapLock first, then the Mom's queueLock. Any other path taking both
		// must use the same order or the two can deadlock.
		momMapLock.lock();
		try {
			mom = momMap.get(tableName);
			if (mom == null) {
				// There is no current Mom, so let's create one
				mom = createMom(tableName);
			} 
		
			mom.mqb.queueLock.lock();
			// A Mom whose consumer has stopped producing is replaced under the map lock, so a request is
			// never counted against a consumer that has already shut down.
			if (!mom.mqb.continueProducing) {
				// If continueProducing is false, then the MomQueueConsumer in that mom has shut down
				// We need to make this new producing/consuming set-up
				momMap.remove(tableName);
				mom.mqb.queueLock.unlock();
			
				mom = createMom(tableName);
				mom.mqb.queueLock.lock();
			}
		
			// Before we add the message to the queue, we increase the number of counts that are anticipated
			// for the given table's queue
			mom.mqb.incrementNumPendingRequests();
			// The pending count is raised before the item is queued, so a consumer that checks the
			// count never sees zero while this request is still on its way.
			mom.mqb.queueLock.unlock();
		} finally {
			// Also released when the Mom pool rejects a new Mom, or every later caller would block.
			momMapLock.unlock();
		}
		
		// Adding the request to the Mom's queue has the potential to go wrong at least due to machine reboot issues.  Let's keep it as the 
		// last thing we do for processing this request.
		mom.mqb.add(rrh);

	}


	/**
	 * Creates the Mom matching the table name, submits it to the Mom thread pool and registers it in the map.
	 * @param tableName
	 * @return the new Mom
	 */
	private static <T> Mom<T> createMom(String tableName) {
		
		Mom<T> mom = null;
		// Reserved table names select MomCreate or MomSync; every other name gets a plain Mom.
		if (tableName.equals(MomManager.MOM_CREATE_TABLENAME)) {
			mom = new MomCreate<T>(tableName);
		} else if (tableName.equals(MomManager.MOM_SYNC_TABLENAME)) {
			mom = new MomSync<T>(tableName);
		} else {
			mom = new Mom<T>(tableName);
		}
		// Called with momMapLock held. If the pool rejects the Mom, the exception is thrown before
		// the map entry is made.
		momThreadpool.submit(mom);
		momMap.put(tableName, mom);
		
		return mom;
	}


	/**
	 * While we don't have to be precise with the contents of the map.  This should not be called inside a loop.. 
	 * Too expensive.
	 * @param statsdLogger
	 */
	public static void getHAMomStatus(StatsdLogger statsdLogger) {
		
		// The three values are read without a common lock, so they may not agree with each other
		// at one instant.
		int totalMoms = momMap.size();
		int momAsyncPoolActiveCount = ((ThreadPoolExecutor) asyncThreadpool).getActiveCount();
		int momThreadPoolActiveCount =  ((ThreadPoolExecutor) momThreadpool).getActiveCount();
		
		statsdLogger.logHAProcessorMomMetrics(totalMoms, momAsyncPoolActiveCount, momThreadPoolActiveCount);
		
	}

	
	
	/**
	 * Lets other classes hold the same lock addToMom uses, for example while removing a Mom.
	 */
	public static void acquireMomMapLock() {
		momMapLock.lock();
	}
	
	
	public static void releaseMomMapLock() {
		momMapLock.unlock();
	}


	public static void removeMom(String tableName) {
		momMap.remove(tableName);
	}


	public static void submitThruAsyncPool(Runnable myRunnable) {
		asyncThreadpool.submit(myRunnable);
	}

}
