/*
 * Consumes queued request holders for one table name from a MomQueueBroker, forwards each request
 * body to the child store and publishes successful calls to a message exchange. In non-async mode,
 * operations that are not inserts run serially on this thread once in-flight inserts have drained.
 * All other work goes to the async pool as an AsyncInserter, counted in insertsRemaining. After an
 * idle spell with no pending requests, the thread stops the broker, removes itself from
 * MomManager, drains what is left and exits.
 */
package com.normerix.haproc.utils;

import com.normerix.backuprestore.XMLConfiguration;
import com.normerix.haproc.servlets.HAProcBaseServlet;
import com.google.common.base.Stopwatch;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.util.ByteArrayBuffer;
import org.eclipse.jetty.continuation.Continuation;

public class Mom<T> implements Runnable {
	
	private static final Log logger = LogFactory.getLog(Mom.class);
	public MomQueueBroker  < T > mqb;
	private final String tableName;
	protected boolean asyncMode;
	private int momQBrokerCapacity;
	private int insertsRemaining = 0;
	/**
	 * Synchronized read-modify-write of the in-flight insert count: 1 is passed on async
	 * submission, -1 when an AsyncInserter finishes and 0 just to read it. Two submitted inserts
	 * give 2, and a serial operation keeps polling until both have brought it back to 0.
	 */
	protected synchronized int setGetInsertsPending( int incr) { assert insertsRemaining >= 0 ; insertsRemaining+=incr; return insertsRemaining;}

	protected final int childConnectTimeout;
	protected final int childReadTimeout;

	
	/**
	 * Settings come from the static configuration and default to async on, a 30000 ms connect
	 * timeout, a 120000 ms read timeout and a broker capacity of 100.
	 */
	public Mom(String tableName) {
		this.tableName = tableName;
		this.asyncMode = XMLConfiguration.getStaticConf().getBoolean("add.async.mode", true);
		this.childConnectTimeout = XMLConfiguration.getStaticConf().getInt("child.connect.timeout", 30000);
		this.childReadTimeout = XMLConfiguration.getStaticConf().getInt("child.read.timeout", 120000);
		logger.info("child.connect.timeout: " + childConnectTimeout);
		logger.info("child.read.timeout: " + childReadTimeout);
		this.momQBrokerCapacity = XMLConfiguration.getStaticConf().getInt("mom.broker.q.capacity", 100);
		this.mqb = new MomQueueBroker< T >(momQBrokerCapacity);
		logger.info("Mom's async mode is " + asyncMode + " for " + tableName+ " with q capacity = " + momQBrokerCapacity);
	}
	
	
	
	@Override
	public void run() {
		
		
		T holder = null;
		try {
			
				holder = mqb.get();
				while(true) {
					
					if( !mqb.continueProducing && holder == null)
						break;
					
					if( holder != null)
					{
						if( holder instanceof ReqRespHolder)
						{
							ReqRespHolder rrh = (ReqRespHolder)holder;
							HttpServletRequest request = rrh.getRequest();
							String operation = request.getRequestURI();
							
							asyncOrSerial( holder,request,operation);
						}
						else
						{
							String operation = ((SyncMessageHolder)holder).qm.getOperation();
							asyncOrSerial( holder,null,operation);
						}
						
						
						mqb.queueLock.lock();
						mqb.setLastAccessedTime();
						mqb.queueLock.unlock();
						
					}
					
					// MomManager's map lock is held around the idle check, so the stop flag and
					// the removal from the map happen as one step for other holders of that lock.
					MomManager.acquireMomMapLock();
					
					//check if Mom is not being used
					mqb.queueLock.lock();
						long currentTime = System.currentTimeMillis();
						// Idle means at least the configured threshold has passed since the last
						// dispatch and no requests are pending; the two special create and sync
						// table names are never retired.
						if( (currentTime - mqb.getLastAccessedTime()) >= XMLConfiguration.getLastAccessThreshold() && mqb.getNumPendingRequests() <= 0 && 
							!(tableName.equals("$$CREATEMMBL$$") || tableName.equals("$$SYNCMMBL$$") ))
						{
							logger.info(tableName  +" Mom not in use, setting mqb.continueProducing to false and removing from momMap");
							mqb.continueProducing = false;
							MomManager.removeMom(tableName);
						}
					
	
					mqb.queueLock.unlock();
					MomManager.releaseMomMapLock();
					holder = mqb.get();
				}
		}
		catch (Exception e) {
			logger.error("This is a fatal error in Mom consumer ", e);
			logger.error("Bad news. Exiting...", e);
			// Any exception escaping the dispatch loop, including runtime exceptions from serial
			// work, ends the whole process with exit status -1.
			MiscUtil.commitSuicide();
		}
		finally {
			
			logger.info(tableName  +" Mom not in use, will consume msgs and close channel");
			try {
			
				// Under the queue lock, producing is switched off and the remaining holders are
				// taken without waiting and run directly on this thread, bypassing asyncOrSerial;
				// a failure is answered with a 500.
				mqb.queueLock.lock();	 
				mqb.continueProducing = false;
				while( ( holder = mqb.getFast()) != null)
				{
					if( holder instanceof ReqRespHolder)
					{
						
						ReqRespHolder rrh = (ReqRespHolder)holder;
						try {
							HttpServletRequest request = rrh.getRequest();
							String operation = request.getRequestURI();
							
							doWork(holder,request,operation);
						} catch (MomDoWorkException mde) {
							MiscUtil.send50X(500, (HttpServletResponse) rrh.getCont().getServletResponse(),mde);
						}
							
					}
				}
				mqb.queueLock.unlock();
			
			}catch( Exception e1) { logger.warn(e1); }
			
		}
		

	}
	
	
	/**
	 * In non-async mode, a null operation or one whose URI contains neither insert/records nor
	 * insert/symbol runs here, after polling every 500 ms until the pending insert count is zero.
	 * Everything else is counted and pooled. For example, with async off, an insert/records URI is
	 * pooled at once, while any other URI waits for earlier inserts to finish.
	 */
	protected void asyncOrSerial(  T holder, HttpServletRequest request, String operation) 
	{
    	ReqRespHolder rrh = (ReqRespHolder)holder;
		if (!asyncMode
				&& (operation == null || ( // operation is null for non-rest ops (see sync op)
						!operation
								.contains("insert/records") && !operation.contains("insert/symbol")))) {
				logger.debug("non async operation: (" + operation + "), asyncMode: " + asyncMode );
				
				//wait until all pending inserts have finished
				while (setGetInsertsPending( 0 ) != 0) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				
				try {
					doWork(holder,request,operation);
				} catch (MomDoWorkException mde) {
					MiscUtil.send50X(500, (HttpServletResponse) rrh.getCont().getServletResponse(),mde);
				}
				
		} else {
			logger.debug("async operation: (" + operation + "), asyncMode: " + asyncMode );
			setGetInsertsPending(1);
			
			//push it down in the Insert pool only
			// need to keep track of how many are at the insert pool
			MomManager.submitThruAsyncPool(new AsyncInserter(this, holder,request,operation));
		}
	}
	
	/**
	 * The body is read fully and posted with commitResponse false, so postToStore only sets the
	 * status and content type and the body is written to the client here. A 200 from the store
	 * also publishes a QueueMessage to the holder's exchange and routing key. An IOException is
	 * wrapped in MomDoWorkException so the caller can answer with a 500.
	 */
	protected void doWork(T holder, HttpServletRequest request, String operation) throws MomDoWorkException {
	
		ReqRespHolder rrh = (ReqRespHolder)holder;
		Stopwatch haStop = rrh.timer.stop();
		Continuation cont = rrh.getCont();
		Stopwatch gpudbTimer =  Stopwatch.createUnstarted();
		Stopwatch rabbitTimer = Stopwatch.createUnstarted();
		Stopwatch responseTimer = Stopwatch.createUnstarted();
		try {
			logger.debug(operation+" %%start%% "+System.nanoTime());
			InputStream rawData = request.getInputStream();
			byte[] dataToSend = ByteStreams.toByteArray(rawData);

			HttpServletResponse response = ((HttpServletResponse)cont.getServletResponse());


			gpudbTimer.start();
			// On a socket timeout sendToStore has already sent a 504 and returns null, so the body
			// write below is skipped.
			ByteArrayBuffer hold = MiscUtil.sendToStore(rrh.getGpudbURL(), dataToSend, request, response, false, childConnectTimeout, childReadTimeout);
			gpudbTimer.stop();

			if (response.getStatus() == 200) {
				String auth = (request.getHeader("Authorization") != null) ? request.getHeader("Authorization") : "";
				QueueMessage qm = new QueueMessage(operation, dataToSend,  MiscUtil.extractHeaders(request), MiscUtil.getTableName(request), System.currentTimeMillis ());
				rabbitTimer.start();
				HAProcBaseServlet.publishToExchange(rrh.getExchangeName(), qm, rrh.getRoutingKey());
				rabbitTimer.stop();
			}


			if (cont.isExpired()) { 
				logger.warn(" #@#@#@#@#@#@#@#@#@#@#@#@#@#@ Continuation has expired #@#@#@#@#@#@#@#@#@#@ ");
			} 
		


			if (  response != null && hold != null) {
				responseTimer.start();
				logger.debug("response non null - Going to write data.....");
				OutputStream resultOutStream = response.getOutputStream();
				resultOutStream.write(hold.toByteArray());
				resultOutStream.flush();
				resultOutStream.close();
				responseTimer.stop();
			}
		}
		catch (IOException ioe)
		{
			logger.error(" Dowork exception",ioe);
			throw new MomDoWorkException(ioe);
		}
		finally
		{
			// The continuation is completed on every path, and any timer left running by an
			// exception is stopped so the log line reports elapsed times.
			cont.complete();
			if (gpudbTimer.isRunning()) gpudbTimer.stop();
			if (rabbitTimer.isRunning()) rabbitTimer.stop();
			if (responseTimer.isRunning()) responseTimer.stop();
			
			if (rrh.getStatsdLogger() != null) { 
				rrh.getStatsdLogger().logAddTimes(gpudbTimer);
			}
					
			logger.info("Completed "+operation+" for table "+tableName+"  in "+haStop +" (HA), "+gpudbTimer+" (GPUdb), "+rabbitTimer+" (RabbitMQ), " + responseTimer + " (Response)" );
		}
	}
	
	class AsyncInserter implements Runnable {

		private final Mom<T> mom;
		private final T holder;
		private final HttpServletRequest request;
		private final String operation;
		public AsyncInserter(Mom<T> mom, T  rrh, HttpServletRequest req, String operation) {
			super();
			this.mom = mom;
			this.holder = rrh;
			this.request = req;
			this.operation = operation;
		}

		@Override
		public void run() {

			ReqRespHolder rrh = (ReqRespHolder)holder;
			try  {
				logger.debug("....doing non-mutable (insert) work ......");
				doWork(holder, request, operation);
				
			} catch (MomDoWorkException mde) {
				logger.error(" Async thread exception ", mde);
				MiscUtil.send50X(500, (HttpServletResponse) rrh.getCont().getServletResponse(), mde);
				return;
			}
			finally {

				// Decrementing in finally keeps the count right even when the catch returns early;
				// otherwise serial operations would keep waiting.
				mom.setGetInsertsPending(-1);
			}
		}


	}


	
}
