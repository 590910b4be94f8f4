/*
 * Collects runtime metrics and pushes them every 10 seconds over a TCP socket as text lines of the
 * form "namespace.ha.key value seconds". Worker threads call the log* methods to record stopwatch
 * times into synchronized lists. The run loop passes this logger to
 * HAProcessor.getHAProcessorStatus and MomManager.getHAMomStatus, then reads coreMetrics and
 * momMetrics, which logHAProcessorCoreMetrics and logHAProcessorMomMetrics fill. Each pass copies
 * both maps into one buffer, prints and clears the timing lists, and writes the buffer in one
 * call. A failed connect or write drops the socket and waits 60 seconds before connecting again.
 */
package com.normerix.haproc;

import com.normerix.haproc.utils.MomManager;
import com.google.common.base.Stopwatch;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * run loops with no stop condition, so an instance needs a thread of its own.
 */
public class StatsdLogger implements Runnable{

	public static final Log logger = LogFactory.getLog(StatsdLogger.class);

	private final Configuration conf;
	private final HAProcessor haproc;
		
	/**
	 * The socket and its stream are used only by the run loop; a null socket means not connected,
	 * and the next pass reconnects.
	 */
	private Socket statsSocket = null;
	private DataOutputStream os = null;
	private static final String PREFIX1 = "gpudb.";
	
	
	//Metric Name
	private static final String HAPROC_CORE_POOL_MAX_UTIL = "threadpool.jetty.max-utilization";
	private static final String HAPROC_CORE_POOL_UTIL = "threadpool.jetty.utilization";
	private static final String HAPROC_MOM_TOTAL = "mom.total";
	private static final String HAPROC_MOM_ASYNC_THREADS_INFLIGHT = "mom.async.threads.inflight";
	private static final String HAPROC_MOM_THREADS_INFLIGHT = "mom.threads.inflight";
	private static final String HAPROC_SYNC_CNSMR_ACTIVE_THREADS = "syncconsumer.active.threads";
	private static final String HAPROC_CHANNEL_POOL_ACTIVE = "channelpool.active.channels";
	private static final String HAPROC_CHANNEL_POOL_IDLE = "channelpool.idle.channels";
	
	private static final String HAPROC_QUERY_SERVLET_CNT = "count.query";
	private static final String HAPROC_CREATE_SERVLET_CNT = "count.create";
	private static final String HAPROC_ADD_SERVLET_CNT = "count.add";
	
	private static final String HAPROC_QUERY_WORK_TIME_AVG = "exec_time_ms.query";
	private static final String HAPROC_CREATE_WORK_TIME_AVG = "exec_time_ms.create";
	private static final String HAPROC_ADD_WORK_TIME_AVG = "exec_time_ms.add";
	private static final String HAPROC_CREATE_SERVLET_TIME_AVG = "exec_time_ms.handoff.create";
	private static final String HAPROC_ADD_SERVLET_TIME_AVG = "exec_time_ms.handoff.add";
	
	/**
	 * Request threads add to these lists and run reads and clears them, hence the synchronized
	 * wrappers; all values are milliseconds.
	 */
	List<Long> createHandoffTimes = Collections.synchronizedList(new ArrayList<Long> ());
	List<Long> addHandoffTimes = Collections.synchronizedList(new ArrayList<Long> ());
	List<Long> queryHandoffTimes = Collections.synchronizedList(new ArrayList<Long> ());
	
	/**
	 * Store-side execution times, handled by run the same way as the handoff lists.
	 */
	List<Long> createTimes = Collections.synchronizedList(new ArrayList<Long> ());
	List<Long> addTimes = Collections.synchronizedList(new ArrayList<Long> ());
	List<Long> syncTimes = Collections.synchronizedList(new ArrayList<Long> ());
	
	/**
	 * Metric name mapped to "value seconds" text, emptied after each send; a second report before
	 * the send overwrites the same keys.
	 */
	Map <String, String> coreMetrics = Collections.synchronizedMap(new HashMap<String, String>());
	Map <String, String> momMetrics = Collections.synchronizedMap(new HashMap<String, String>());
	
	public StatsdLogger(HAProcessor haProcessor, Configuration conf) {
		this.conf = conf;
		haproc = haProcessor;
	}

	//test main
	public static void main(String[] args) {
		try {
			Socket statsSocket = new Socket("172.30.20.27",2003);
			System.out.println(" Socket is "+statsSocket);
			statsSocket.close();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		logger.info("Statsd run method started.....");
	    String statsDHost = this.conf.get("statsd.host", "localhost");
    	logger.info("statsd.host: " + statsDHost);
	    // The port is kept as text and parsed at each connect; defaults apply when a key is
	    // missing from conf.
	    String statsDPort = this.conf.get("statsd.port", "62541");
    	logger.info("statsd.port: " + statsDPort);
	    String PREFIX2 = this.conf.get("statsd.namespace", "gpudb");
    	logger.info("statsd.namespace: " + PREFIX2);
	    // The namespace is the root: with the default, a key like "mom.total" goes out as
	    // "gpudb.ha.mom.total".
	    String PREFIX = PREFIX2 + ".ha.";

	    // Starts at 10 seconds; a failed connect or send raises it to 60, and a successful send
	    // sets it back to 10.
	    int sleepTime = 10000;//ms
			
		while(true) {
			// Connect only when the last pass left no socket; on failure it stays null, so this
			// pass sleeps 60 seconds and the next one tries again.
			if(statsSocket == null){
				logger.debug("Statsd 10 sec loop executing.....");
				try {
					statsSocket = new Socket(statsDHost,Integer.parseInt(statsDPort));
					os = new DataOutputStream(statsSocket.getOutputStream());
				} catch (UnknownHostException e) {
					e.printStackTrace();
					System.err.println("Don't know about host: hostname");
					statsSocket = null;
					sleepTime = 60000;// will retry connection after a minute
				} catch (IOException e) {
					e.printStackTrace();
					System.err.println("Couldn't get I/O for the connection to: " + statsDHost);
					statsSocket = null;
					sleepTime = 60000;// will retry connection after a minute
				}
			} 
			
			// While not connected nothing is collected or cleared, so the timing lists keep
			// growing until a connection succeeds.
			if(statsSocket != null && os != null){					
				System.out.println("#-------- " + new Date() + " -----------#");
				try {
						StringBuilder sb = new StringBuilder();
						
						//Get the common haprocessor metrics
						haproc.getHAProcessorStatus(this);
						//loop thru the map and send them to statsD agent
						for (Map.Entry<String, String> entry : coreMetrics.entrySet())
						{
						    System.out.println(entry.getKey() + "/" + entry.getValue());
						    // With namespace "gpudb", key "threadpool.jetty.utilization" and value
						    // "0.76 1234", this appends "gpudb.ha.threadpool.jetty.utilization
						    // 0.76 1234" and a newline.
						    sb.append(PREFIX + entry.getKey() + " " + entry.getValue() + "\n");
						}
						//clear map for the next batch of metrics
						coreMetrics.clear();
						
						//Get the Mom metrics
						MomManager.getHAMomStatus(this);

						//loop thru the map and send them to statsD agent
						for (Map.Entry<String, String> entry : momMetrics.entrySet())
						{
						    System.out.println(entry.getKey() + "/" + entry.getValue());
						    sb.append(PREFIX + entry.getKey() + " " + entry.getValue() + "\n");
						}
						//clear map for the next batch of metrics
						momMetrics.clear();

						//HANDOFF AVG
						System.out.println(" Create Handoff cnt : " +createHandoffTimes.size() + " with avg time : " +calculateAverage(createHandoffTimes));
						System.out.println(" Add Handoff cnt : " +addHandoffTimes.size() + " with avg time : " +calculateAverage(addHandoffTimes));
						System.out.println(" Query Handoff cnt : " +queryHandoffTimes.size() + " with avg time : " +calculateAverage(queryHandoffTimes));
						//clear the handoff lists
						createHandoffTimes.clear();
						addHandoffTimes.clear();
						queryHandoffTimes.clear();
						
						
						//DB AVG	
						System.out.println(" Create cnt : " +createTimes.size() + " with avg time : " +calculateAverage(createTimes));
						System.out.println(" Add cnt : " +addTimes.size() + " with avg time : " +calculateAverage(addTimes));
						System.out.println(" Sync cnt : " +syncTimes.size() + " with avg time : " +calculateAverage(syncTimes));
						//clear the DB time lists
						createTimes.clear();
						addTimes.clear();
						syncTimes.clear();

						// getBytes uses the platform default charset; when both maps were empty
						// this writes zero bytes, and any exception here leads to the catch below
						// dropping the connection.
						os.write(sb.toString().getBytes());
						System.out.println("#------------------------------------------#");
						sleepTime = 10000;// back to 10 secs
				     } catch (Exception e) {
				        e.printStackTrace();
				        System.out.println(" Statsd exception : " +e.getMessage());
				    	// Setting the socket to null makes the next pass open a new connection.
				    	// The old socket, and its stream with it, is closed first.
				    	try { statsSocket.close(); } catch (IOException ioe) { }
				    	statsSocket = null;
						sleepTime = 60000;// will retry connection after a  minute
					}

			}
			try {
				// An interrupt is ignored, so the loop continues on the next pass.
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Each log* method stores the stopwatch's elapsed milliseconds at call time, whether or not it
	 * has been stopped.
	 */
	public void logCreateHandoffTime(Stopwatch tstop){
		createHandoffTimes.add(tstop.elapsed(TimeUnit.MILLISECONDS));
	}
	
	public void logAddHandoffTimes(Stopwatch tstop){
		addHandoffTimes.add(tstop.elapsed(TimeUnit.MILLISECONDS));
	}

	public void logQueryHandoffTimes(Stopwatch tstop){
		queryHandoffTimes.add(tstop.elapsed(TimeUnit.MILLISECONDS));
	}

	public void logCreateTimes(Stopwatch tstop){
		createTimes.add(tstop.elapsed(TimeUnit.MILLISECONDS));
	}
	
	public void logAddTimes(Stopwatch tstop){
		addTimes.add(tstop.elapsed(TimeUnit.MILLISECONDS));
	}

	public void logSyncTimes(Stopwatch tstop){
		syncTimes.add(tstop.elapsed(TimeUnit.MILLISECONDS));
	}

	/**
	 * Each call replaces all five entries, so only the latest report before a send goes out.
	 */
	public void logHAProcessorCoreMetrics(Double maxPoolUtilization, Double poolUtilization, int syncConsumerActiveThread, int channelPoolActive, int channelPoolIdle){
      
      // Whole seconds since the epoch, e.g. 1234567 ms gives "1234"; every entry of one call
      // shares this value.
      String secsSinceEpoch = Long.toString(System.currentTimeMillis()/1000);

	    // "%.2f" always uses a decimal point, and a null Double prints as "null".
	    coreMetrics.put(HAPROC_CORE_POOL_MAX_UTIL, String.format(Locale.ROOT, "%.2f", maxPoolUtilization) + " " + secsSinceEpoch);
	    coreMetrics.put(HAPROC_CORE_POOL_UTIL, String.format(Locale.ROOT, "%.2f", poolUtilization) + " " + secsSinceEpoch);
	    // Long.toString widens the int, so counts carry no decimal point, e.g. 3 becomes "3 1234".
	    coreMetrics.put(HAPROC_SYNC_CNSMR_ACTIVE_THREADS, Long.toString(syncConsumerActiveThread) + " " + secsSinceEpoch);
	    coreMetrics.put(HAPROC_CHANNEL_POOL_ACTIVE, Long.toString(channelPoolActive) + " " + secsSinceEpoch);
	    coreMetrics.put(HAPROC_CHANNEL_POOL_IDLE, Long.toString(channelPoolIdle) + " " + secsSinceEpoch);
	}

	/**
	 * Same scheme as the core metrics: three entries sharing one timestamp, overwritten by a later
	 * call before the send.
	 */
	public void logHAProcessorMomMetrics(int totalMoms, int momAsyncPoolActiveCount, int momThreadPoolActiveCount){
    	String secsSinceEpoch = Long.toString(System.currentTimeMillis()/1000);

	    momMetrics.put(HAPROC_MOM_TOTAL, Long.toString(totalMoms) + " " + secsSinceEpoch);	                
	    momMetrics.put(HAPROC_MOM_ASYNC_THREADS_INFLIGHT, Long.toString(momAsyncPoolActiveCount) + " " + secsSinceEpoch);
	    momMetrics.put(HAPROC_MOM_THREADS_INFLIGHT, Long.toString(momThreadPoolActiveCount) + " " + secsSinceEpoch);
	}

    /**
     * The list is locked while summing because iterating a synchronized list needs its own lock;
     * [10, 20, 30] gives 20.0, and an empty list gives NaN from 0.0 / 0.
     */
    private double calculateAverage(List<Long> values) {
      double sum = 0;
      synchronized(values){
    	  for (Long mark: values) {
    		  sum += mark;
    	  }
      }
      return sum / values.size();
    }
}
