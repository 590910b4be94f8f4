/*
 * Handles create calls: each request is posted to the child store on the consumer thread and then
 * replayed to each known brother store. The queue names of brothers that are marked inactive, or
 * whose post fails, are joined into a routing key. The message is published to the main exchange
 * only when that key is non-empty, so brothers that took the call directly get no queued copy.
 */
package com.normerix.haproc.utils;

import com.normerix.backuprestore.XMLConfiguration;
import com.normerix.haproc.servlets.HAProcBaseServlet;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.util.ByteArrayBuffer;
import org.eclipse.jetty.continuation.Continuation;

public class MomCreate<T> extends Mom<T> {
	

	private static final Log logger = LogFactory.getLog(MomCreate.class);
	private final int brotherConnectTimeout; 
	private final int brotherReadTimeout;
	

		
		/**
		 * Brother timeouts default to 30000 ms connect and 120000 ms read, and asyncMode is forced
		 * off after the parent constructor has read it, so creates never reach the async pool.
		 */
		public MomCreate(String tableName) {
			super(tableName);
			this.brotherConnectTimeout = XMLConfiguration.getStaticConf().getInt("brother.connect.timeout", 30000);
			this.brotherReadTimeout = XMLConfiguration.getStaticConf().getInt("brother.read.timeout", 120000);
			logger.info("brother.connect.timeout: " + brotherConnectTimeout);
			logger.info("brother.read.timeout: " + brotherReadTimeout);
			this.asyncMode = false;//for creates, a spin is required in BG thread, or no async/bg thread at all
			
		}
		
		/**
		 * Runs every create serially on the consumer thread without waiting on the pending insert
		 * count. Because the constructor sets asyncMode false, only an operation containing "xxx"
		 * reaches the branch that throws.
		 */
		@Override
		protected void asyncOrSerial( T holder, HttpServletRequest request, String operation) 
		{
			
			ReqRespHolder rrh = (ReqRespHolder)holder;
			if (!asyncMode
					&& !(operation.contains("xxx"))) {
					
					
					try {
						doWork(holder,request,operation);
					} catch (MomDoWorkException mde) {
						MiscUtil.send50X(500, (HttpServletResponse) rrh.getCont().getServletResponse(),mde);
					}
					
			} else {
				//no async thread even spawned
				throw new RuntimeException(" Create servlet async mode is not implemented .....");
			}
		}
		
		
		/**
		 * Unlike the parent, a 200 from the child store leads to direct posts to the brother
		 * stores instead of a publish with the holder's routing key, and the QueueMessage carries
		 * an empty table name.
		 */
		@Override
		protected void doWork( T holder, HttpServletRequest request, String operation) throws MomDoWorkException {
			
			ReqRespHolder rrh = (ReqRespHolder)holder;
			Stopwatch haStop = rrh.timer.stop();
			Continuation cont = rrh.getCont();
			Stopwatch gpudbTimer =  Stopwatch.createUnstarted();
			Stopwatch brotherTimer =  Stopwatch.createUnstarted();
			Stopwatch rabbitTimer =Stopwatch.createUnstarted();
			Stopwatch responseTimer =  Stopwatch.createUnstarted();
			try {
				InputStream rawData = request.getInputStream();
				byte[] dataToSend = IOUtils.toByteArray(rawData);

				HttpServletResponse response = ((HttpServletResponse)cont.getServletResponse());
                logger.debug("Got a call... will send to child store");

				gpudbTimer.start();
				ByteArrayBuffer hold = MiscUtil.sendToStore(rrh.getGpudbURL(), dataToSend, request, response, false, childConnectTimeout, childReadTimeout);
                gpudbTimer.stop();
                logger.debug("Got a call... wrote to child store successfully");
                
				//the post to the  main store was successful, let's now post to the brothers
				if (response.getStatus() == 200) {
					QueueMessage qm = new QueueMessage(operation, dataToSend,  MiscUtil.extractHeaders(request), "", System.currentTimeMillis ());
					
					//try sending to each brother in the brother list... see if there's a failure...
					int whereAmI = 0;
					// Brother stores and queue names are matched by position, so whereAmI must
					// advance once per brother on every path, including the skip of an inactive
					// one.
					List<String> brotherCreateQueueNames = XMLConfiguration.getBrotherQueueNames();
					StringBuilder buildingKey = new StringBuilder();
					List<String> brotherStores = XMLConfiguration.getAllBrotherStores();
					brotherTimer.start();
					for(String brotherStore : brotherStores) {
						
						if( !XMLConfiguration.getActiveBrotherStores().contains(brotherStore))  
						{
							logger.info( "Brother store '" + brotherStore + "' is known to be down, adding routing key");
							buildingKey.append(brotherCreateQueueNames.get(whereAmI) + ".");
							whereAmI++;
							continue;  
						}
						
						try {
							logger.debug("Got a call... will send to brother processor");
							// Brothers are posted with a null response, so their status and body
							// are never relayed to the client; only whether the call throws
							// matters.
							MiscUtil.sendToStore(brotherStore, dataToSend, request, null, false, brotherConnectTimeout, brotherReadTimeout);
						} catch (Exception e) {
							//TODO implement CB, for now just post to rabbit
							logger.warn("Could not write to brother proccessor... will augment routing key : " + brotherStore );
							// Any exception from the brother post queues the create for that
							// brother instead of failing the request.
							buildingKey.append(brotherCreateQueueNames.get(whereAmI) + ".");
						}
						whereAmI++;
					}
					brotherTimer.stop();
					String routingKey = buildingKey.toString();
					rabbitTimer.start();
					// Example: brothers A, B and C with queue names qa, qb and qc; B is inactive
					// and C's post throws, so the key grows to "qb.qc." and is trimmed to "qb.qc".
					// If all three succeed, the key stays empty and nothing is published.
					if (StringUtils.isNotEmpty(routingKey)) {
						//get rid of last '.'
						routingKey = XMLConfiguration.removeLastChar (buildingKey.toString());
						logger.info("Sending msg with routing key : " + routingKey);
						HAProcBaseServlet.publishToExchange(XMLConfiguration.getMainExchangeName(), qm, routingKey);
					}
					rabbitTimer.stop();
				}
	 				
                responseTimer.start();
				if (  response != null && hold != null) {
					OutputStream resultOutStream = response.getOutputStream();
					resultOutStream.write(hold.toByteArray());
					resultOutStream.flush();
					resultOutStream.close();
				}
				responseTimer.stop();
				
			}
			catch (IOException ioe)
			{
				logger.error(" Dowork exception",ioe);
				throw new MomDoWorkException(ioe);
			}
			finally
			{
				// As in the parent, the continuation is completed and leftover timers are stopped
				// on every path; create timings go to logCreateTimes.
				cont.complete();
				if (gpudbTimer.isRunning()) gpudbTimer.stop();
				if (brotherTimer.isRunning()) brotherTimer.stop();
				if (rabbitTimer.isRunning()) rabbitTimer.stop();
				if (responseTimer.isRunning()) responseTimer.stop();
				
				if (rrh.getStatsdLogger() != null) { 
					rrh.getStatsdLogger().logCreateTimes(gpudbTimer);
				}
					
				logger.info("Completed "+operation+" for table '' in "+haStop +" (HA), "+gpudbTimer+" (GPUdb) "+brotherTimer +" (Brother) " +rabbitTimer+" (RabbitMQ) " +responseTimer + " (Response)" );
			}
		}
		
		
}
