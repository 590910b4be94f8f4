/*
 * Runs one node of a processor cluster that accepts JSON requests over Jetty and forwards work
 * through RabbitMQ to a child GPUdb store. main loads the configuration file and builds the
 * processor with its rank. The constructor waits until the store answers a probe, then builds the
 * connector, servlets, thread pools and exchanges. run starts a SyncConsumer worker, waits for the
 * static ready flag, switches the state to SERVING_ALL and calls offerService, which starts Jetty
 * and blocks until the worker pool ends. Servlets reach this object, the configuration and the
 * logger through servlet context attributes.
 */
package com.normerix.haproc;

import com.normerix.backuprestore.XMLConfiguration;
import com.normerix.haproc.servlets.AddBulkAddServlet;
import com.normerix.haproc.servlets.CreateTypeServlet;
import com.normerix.haproc.servlets.QueryServlet;
import com.normerix.haproc.utils.ChannelPool;
import com.normerix.haproc.utils.MiscUtil;
import com.normerix.haproc.utils.MomManager;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalDirAllocator;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.security.ssl.SSLFactory;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.StringUtils;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.BlockingArrayQueue;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Runnable entry point whose constructor must finish before run is called, because run needs the
 * configuration and rank set there and offerService needs the server built there.
 */
@InterfaceAudience.Private
@InterfaceStability.Unstable
/**
 * This class accepts GPUdb create type and add records requests in JSON format and creates corresponding gpudb objects.
 */
public class HAProcessor implements HAConstants, Runnable, HAConfig {
    
	public static final String CONF_CONTEXT_ATTRIBUTE = "hadoop.conf";
    
    /**
     * The state starts as SERVING_INTERNAL and, in this class, changes only to SERVING_ALL, after
     * the sync worker has set the ready flag.
     */
    public enum HAProcServerState {
    	SERVING_INTERNAL, //Serving only internal threads
    	SERVING_ALL,      //Serving all threads
    	STALE, 			  //STALE - do not serve
    	DENIED,			  //Serving all but all write channels denied
    	NORMAL,            //Not needed for serving
    }
    
    /**
     * Volatile so that a value written by initialize or close on one thread is seen by others
     * without locking.
     */
    volatile boolean running = true;
    private LocalDirAllocator localDirAllocator;
    String gaiaHAProcessorName;
    String localHostname;
    private final Server server;
    private StatsdLogger statsdLogger=null;
    volatile boolean shuttingDown = false;
    boolean justStarted = true;
    boolean justInited = true;
    int workerThreads;
    
    /**
     * A string rather than an int; the Jetty pool below takes its limits from http.maxThreads and
     * related keys instead.
     */
    final static String HTTP_MAX_THREADS = "20";

    public static final String STATSD_LOGGER_OBJECT_NAME = "statsdlogger";

    public static final Log logger;

    public static final String TRACE_FORMAT =
        "src: %s, dest: %s, maps: %s, op: %s, reduceID: %s, duration: %s";
    

    static Random r = new Random();
    private final Configuration conf;

    /**
     * Fixed at construction; it selects the queue in run and is passed to the URL helpers, which
     * adjust ports by it.
     */
    private final int haRankIndex;


    /**
     * @return the index (rank) of this HA proc in the HA cluster
     */
    public int getHARankIndex() {
		return haRankIndex;
	}
    
    /**
     * Volatile so that getServerState needs no lock even though setServerState is synchronized.
     */
    private volatile HAProcServerState serverState = HAProcServerState.SERVING_INTERNAL;
    /**
     * Kept as a field so getHAProcessorStatus can read thread counts from the same pool Jetty runs
     * on.
     */
    private QueuedThreadPool threadPool = null; 

    public HAProcServerState getServerState() {
		return serverState;
	}

	/**
	 * Only the setter is synchronized; reads through getServerState see it through the volatile
	 * field.
	 */
	public synchronized void setServerState(HAProcServerState serverState) {
		this.serverState = serverState;
	}
    
    /**
     * Stays null until run creates it, so offerService and getHAProcessorStatus depend on run
     * having reached that point.
     */
    ExecutorService executor = null;
     
    static {
        // resources are loaded before the logger is created
        ConfigUtil.loadResources();
        logger = LogFactory.getLog(HAProcessor.class);
    }

    /**
     * Static and volatile because run polls it from its own thread while it is set elsewhere;
     * nothing in this class sets it to true.
     */
    public static volatile boolean ready = false;

    /**Mark the GAIA HA Processor as initialized and running.
     */
    synchronized void initialize() throws IOException, InterruptedException {
        logger.info("Starting Gaia HA Processor ... ");

        justInited = true;
        running = true;
    }

    /**
     * Marks the processor as shutting down, clears running through close, then stops Jetty; a
     * failure while stopping is logged and not rethrown, so callers see only IOException from
     * close.
     */
    public synchronized void shutdown() throws IOException {
        shuttingDown = true;
        close();
        if (server != null) {
            try {
                logger.info("Shutting down HAProcessor");
                server.stop();
            } catch (Exception e) {
                logger.warn("Exception shutting down HAProcessor", e);
            }
        }
    }

    /**
     * Shut down associated resources.
     * 
     * @throws IOException
     */
    public synchronized void close() throws IOException {
        running = false;
    }

    public Configuration getConf() {
        return conf;
    }

    /**
     * Boot up the GAIA HA Processor 
     *@throws Exception 
     */
    public HAProcessor(Configuration conf, int idx) throws Exception {
    	// Setup runs in a fixed order: wait for GPUdb, build Jetty and its connector, start stats,
    	// build the MOM pools, register servlets and GET endpoints, declare the RabbitMQ exchanges
    	// and queues, add the CORS filter, then initialize.
    	this.conf = conf;
    	haRankIndex = idx;  //rank in this HA processor cluster
    	
    	//set up static conf for gpudb backup/restore
    	XMLConfiguration.setStaticConf(conf);
    		
        // wait until the gpudb instance is up
        String gpudbURL = MiscUtil.validateUrlAdjustPorts(conf.get("child.store"), haRankIndex);
        logger.info("Checking to see if GPUdb is up for child store URL " + gpudbURL);
        
        //ping gpudb server
        int sleep = 2  * 1000;
        // Each probe may take up to 30 seconds to connect and 30 more to read; between failed
        // probes the wait doubles from 2000 ms to 4000, 8000, 16000 and 32000, then stays at 32000
        // because 32000 is not below the cap.
        while (!ping(gpudbURL, 30 * 1000)) {
            //poll gpudb to make sure it is up
            logger.info("Couldn't connect to gpudb, sleeping " + sleep + " ms");
            //sleep and then retry
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e1) {
                // An interrupt only prints a trace; the loop carries on probing until the store
                // answers.
                e1.printStackTrace();
            }
            // max out at 32 seconds
            if (sleep < 32 * 1000) {
                sleep *= 2;
            }
        }
        logger.info("GPUdb is up and running");
        
        //validate port and host name
        String haAddressPort = MiscUtil.validateInetAdjustPorts(conf.get("http.address"), haRankIndex);
        logger.info("HA Address and listen port " + haAddressPort);

        //infer port from url
		InetSocketAddress infoSocAddr = NetUtils.createSocketAddr(haAddressPort);
		// The same port serves whichever connector is chosen below, and it is also the secure port
		// that redirects point to.
		int httpPort = infoSocAddr.getPort();

		//configure jetty server 
        threadPool = 
                new QueuedThreadPool(
                		conf.getInt("http.maxThreads", 40),
                		conf.getInt("http.minThreads", 20), 
                		conf.getInt("http.idleTimeout", 60000), 
                		new BlockingArrayQueue<Runnable>(conf.getInt("http.queuedRequests", 1000), -1)
                		);
        // Daemon threads do not keep the JVM alive by themselves once main and the other
        // non-daemon threads end.
        threadPool.setDaemon(true);        	
        server = new Server(threadPool);
        
        HttpConfiguration http_config = new HttpConfiguration();
		http_config.setSecureScheme("https");

		//set port based on configuration
		http_config.setSecurePort(httpPort);
		http_config.setOutputBufferSize(32768);  //32kb
		
		//setup ssl
		// Load the SSL keystore
		SSLFactory sslFactory = new SSLFactory(SSLFactory.Mode.SERVER, conf);
		// All three keystore values come from the SSLFactory's keystore configuration rather than
		// from conf directly.
		String keyStorePath = sslFactory.getKeystoresFactory().getConf().get("ssl.server.keystore.location");
		String keyStorePasswd = sslFactory.getKeystoresFactory().getConf().get("ssl.server.keystore.password");
		// Without a key password, the keystore password opens the key too.
		String keyPasswd = sslFactory.getKeystoresFactory().getConf().get("ssl.server.keystore.keypassword");
		SslContextFactory sslContextFactory = new SslContextFactory();
		sslContextFactory.setKeyStorePath(keyStorePath);
		sslContextFactory.setKeyStorePassword(keyStorePasswd);
		sslContextFactory.setKeyManagerPassword(keyPasswd);
		
		// Copies the plain settings, including the secure scheme, port and buffer size, then adds
		// SecureRequestCustomizer so requests carry TLS details.
		HttpConfiguration https_config = new HttpConfiguration(http_config);
		https_config.addCustomizer(new SecureRequestCustomizer());
		
		// Configure connectors: HTTP and HTTPS
		ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(http_config));
		http.setPort(httpPort);
		http.setIdleTimeout(500000);
		ServerConnector https = new ServerConnector(server, 
			new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()), new HttpConnectionFactory(https_config));

		https.setPort(httpPort);
		https.setIdleTimeout(500000);
		
		// SSL is on unless enable.ssl is set to false; only one connector is registered, so the
		// port never has two listeners.
		if (conf.getBoolean("enable.ssl", true)) {		
		    logger.info("SSL enabled");			
		    server.setConnectors(new Connector[] { https });
		}else{
		    logger.info("SSL disabled");		    
		    server.setConnectors(new Connector[] { http  });
		}

        //configure engine
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        handler.setResourceBase(System.getProperty("java.io.tmpdir"));
        server.setHandler(handler);
                        
        FileSystem local = FileSystem.getLocal(conf);       
        // Servlets running in this context can fetch the processor, the local file system, the
        // configuration and the logger under these keys.
        handler.getServletContext().setAttribute("ha.proc", this);
        handler.getServletContext().setAttribute("local.file.system", local);
        handler.getServletContext().setAttribute("haproc.conf", conf);
        handler.getServletContext().setAttribute("log", logger);        

        boolean enableStats = conf.getBoolean("statsd.enable", false);
		if(enableStats) {			
		    logger.info("Stats is enabled....");		    
		    // The logger runs on its own thread and is stored in the context; when stats are
		    // disabled the field stays null, and that null is what run passes to SyncConsumer.
		    statsdLogger = new StatsdLogger(this, conf);
		    Thread t = new Thread(statsdLogger);
		    t.start();
		    handler.getServletContext().setAttribute(STATSD_LOGGER_OBJECT_NAME, statsdLogger);
		}else{
		    logger.info("Stats is disabled....");		    
		}

        //set up mom thread pools
        final int asyncThreads = conf.getInt("num.async.threads", 120);
        
        final int coreMomThreads    = conf.getInt("mom.threads.core", 16);
        final int maxMomThreads     = conf.getInt("mom.threads.max", 10000);
        
    
     	final long keepalive        = conf.getLong("mom.threads.keepalive", 30000);
     	final int queueSize         = conf.getInt("mom.threads.queue.size", 100);
     			        
        logger.info("Setting asyncThreads to: " + asyncThreads);
            
        logger.info("Setting coreMomThreads to: " + coreMomThreads);
        logger.info("Setting maxMomThreads to: " + maxMomThreads);
        logger.info("Setting keepalive to: " + keepalive);
        logger.info("Setting queueSize to: " + queueSize);
     	// The defaults are 120 async threads, 16 core and 10000 maximum MOM threads, a 30000
     	// keepalive and a queue of 100.
     	MomManager.buildThreadPools(asyncThreads, coreMomThreads, maxMomThreads, keepalive, queueSize);

     	// getStrings returns null when the key is absent, which counts as no endpoints.
     	String[] createArray = conf.getStrings("haproc.create.endpoints");
        	// A missing key and an empty list are treated the same, and both stop startup before
        	// any create servlet is added.
        	if(createArray == null || createArray.length < 1) {
        		// no endpoints... die!
            logger.error("Can not start Gaia HA Processor because no haproc.create.endpoints were specified");
            MiscUtil.commitSuicide();
        	}
        	
     	for(String create : createArray) {
     		logger.info("Adding 'create' servlet: " + create);
     		// Each configured name is mapped as a path under the root, so the name "create" serves
     		// "/create".
     		handler.addServlet(CreateTypeServlet.class, "/" + create);
     	}
     	
     	String[] addArray = conf.getStrings("haproc.add.endpoints");
        	if(addArray == null || addArray.length < 1) {
        		// no endpoints... die!
            logger.error("Can not start Gaia HA Processor because no haproc.add.endpoints were specified");
            MiscUtil.commitSuicide();
        	}
     	for(String add : addArray) {
     		logger.info("Adding 'add' servlet: " + add);
     		handler.addServlet(AddBulkAddServlet.class, "/" + add);
     	}

     	String[] queryArray = conf.getStrings("haproc.query.endpoints");
        	if(queryArray == null || queryArray.length < 1) {
        		// no endpoints... die!
            logger.error("Can not start Gaia HA Processor because no haproc.query.endpoints were specified");
            MiscUtil.commitSuicide();
        	}
     	logger.info("Adding 'query' servlet: /");
     	// "/" is the servlet default mapping, so any path that no other servlet matches is handled
     	// by QueryServlet.
     	handler.addServlet(QueryServlet.class, "/");
     	for(String query : queryArray) {
     		logger.info("Adding 'query' servlet: " + query);
     		handler.addServlet(QueryServlet.class, "/" + query);
     	}
     	
     	/*
     	 * The QueryServlet does both query and get; these endpoints are opened for GET requests.
     	 */
     	String[] getArray = conf.getStrings("haproc.get.endpoints");
     	if(getArray == null || getArray.length < 1) {
     		logger.error("Can not start Gaia HA Processor because no haproc.get.endpoints were specified");
     		MiscUtil.commitSuicide();
     	}
        for(String get : getArray) {
        	logger.info("Opening endpoint for GET requests:" + get);
			// getEndpoints is a static collection shared by every QueryServlet instance, so these
			// names apply to the whole process.
			QueryServlet.getEndpoints.add(get);
        }
        
		String backupExchange = conf.get("backup.exchange.name");
		String mainExchange = conf.get("main.exchange.name");
		Channel channel = ChannelPool.getChannel();
		// Both exchanges are durable and not auto-deleted; binding backup to main with "#" copies
		// every message published to main into the fanout backup exchange.
		channel.exchangeDeclare(backupExchange, "fanout", true, false, null);
		channel.exchangeDeclare(mainExchange, "topic", true, false, null);		
		channel.exchangeBind(backupExchange, mainExchange, "#");					
		
		// declare the brother queues and bind them to the main exchange
		List<String> brotherQueueNames = new ArrayList<String>();
		String brotherQueueStrings = conf.get("brother.queue.names");
		if (brotherQueueStrings != null && !brotherQueueStrings.trim().equals("")) {
			// Names are split on commas and trimmed, so "a, b" declares the queues "a" and "b".
			brotherQueueNames = Arrays.asList(brotherQueueStrings.trim().split("\\s*,\\s*"));
		}
		
		for(String brotherQName: brotherQueueNames) {
			channel.queueDeclare(brotherQName, true, false, false, null);
			// On a topic exchange "#" matches zero or more words, so for the queue "a" the key
			// "#.a.#" matches routing keys such as "a", "x.a" and "x.a.y".
			String bindingKey = "#." + brotherQName + ".#";
			channel.queueBind(brotherQName, mainExchange, bindingKey);
		}
		
		// The pooled channel goes back to the pool once the exchanges and queues are declared.
		ChannelPool.returnChannel(channel);
		
		final FilterHolder holder = new FilterHolder(CrossOriginFilter.class);
		// Any origin may call the listed methods with the listed headers; the filter covers every
		// path for direct requests only, not forwards or includes.
		holder.setInitParameter("allowedOrigins", "*");
		holder.setInitParameter("Access-Control-Allow-Origin", "*");
		holder.setInitParameter("allowedMethods", "GET,POST,HEAD,OPTIONS");
		holder.setInitParameter("allowedHeaders", "X-Requested-With,Content-Type,Accept,Origin");
		handler.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));

        // done with config - go 'initialize'
        this.initialize();
   
    }

    /**Launch the server.
     * @throws Exception if the HA processor cannot be started
     */
    HAProcServerState offerService() throws Exception {

    	// Jetty starts accepting requests only here, after run has seen ready become true.
    	server.start();
        
        // Returns only when the SyncConsumer pool has terminated, which can happen because run has
        // already called shutdown on it; until then this thread stays blocked.
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);

        logger.info(".......HAProc is done.....");
        

        return HAProcServerState.NORMAL;

    }
    
    public boolean ping(String url, int timeout) {
	    url = url.replaceFirst("https", "http");
	    try {                 	

	        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
	        connection.setConnectTimeout(timeout);
	        connection.setReadTimeout(timeout);
	        connection.setRequestMethod("HEAD");
	        int responseCode = connection.getResponseCode();
	        // Any 2xx or 3xx status counts as up; refused connections, timeouts and other
	        // IOExceptions return false so the caller keeps polling.
	        return (200 <= responseCode && responseCode <= 399);
	    } catch (IOException exception) {
	        return false;
	    }
	}

	/*
     * Start the SyncConsumer workers, wait until ready, then start serving requests.
     */
    @Override
    public void run() {

        try {
			// Fixed at one worker; no configuration key is read for it.
			Integer syncThreads = 1;
			logger.info("num.sync.threads : " + syncThreads);

			
			ready = false;														
			String ownQueueName = "gpudb_dummy";			
			// Rank 0 consumes the configured child queue, and every other rank hands "gpudb_dummy"
			// to its worker instead.
			if (haRankIndex == 0) {
				logger.info("HA index is non-0 so starting syncconsumer work....");
				ownQueueName = conf.get("child.queue.name");
			} 
			
			//use guava ThreadFactoryBuilder internally
			ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("addonetimer-%d").build();
	    	//Create the thread pool for the SyncConsumer workers
	    	executor = Executors.newFixedThreadPool(syncThreads, threadFactory);  
	    	
	    	for (int ii = 0; ii < syncThreads; ++ii){	    			    		
		        Runnable worker = new SyncConsumer(ownQueueName, statsdLogger);
		        executor.execute(worker);
	    	}
	        // shutdown lets the submitted worker run to completion while refusing new tasks, which
	        // allows awaitTermination in offerService to return once that worker ends.
	        executor.shutdown();
			
			logger.info("Done startup processing for queue -->" + ownQueueName);
            
            //Block until caught up
            while (!ready) {
                Thread.sleep(1000);
            }                     
            this.setServerState(HAProcServerState.SERVING_ALL);                     
            offerService();
                        
        } catch (Exception ex) {
        	ex.printStackTrace();
            logger.error("Got exception : " + ex.getMessage());
            // Any failure in startup or serving, including one thrown by offerService, ends in the
            // same log and exit path.
            MiscUtil.commitSuicide();
        }

    }

    public static void main(String[] args) {

        StringUtils.startupShutdownMessage(HAProcessor.class, args, logger);
        // Expects exactly two arguments: the configuration file path and an integer rank.
        if (args.length != 2) {
            System.out.println("usage: HAProcessor <conf file> <ha-index>");
            MiscUtil.commitSuicide();
        }

        try {
            Configuration conf = new Configuration();
            Path file = new Path(args[0]);
            conf.addResource(file);
            System.out.println("child.store: " + conf.get("child.store"));
            System.out.println("HA rank index = " + args[1]);
            
            // The hook is added before the processor is built, so pooled channels are closed on
            // JVM exit even if construction fails.
            attachShutDownHook();
            ReflectionUtils.setContentionTracing(false);
            
            // A rank that is not an integer throws NumberFormatException, which the Throwable
            // handler below logs.
            HAProcessor haproc = new HAProcessor(conf, Integer.parseInt(args[1]));
            
            haproc.run();         
            
        } catch (Throwable e) {
            logger.error("Can not start Gaia HA Processor because " + StringUtils.stringifyException(e));
            MiscUtil.commitSuicide();
        }
        // Reached once run returns, meaning the sync worker pool has terminated after serving.
        System.exit(0);

    }
        
    public static void attachShutDownHook() {
    	// Runs at JVM exit on its own thread; a failure while closing channels is logged so the
    	// rest of shutdown can continue.
    	Runtime.getRuntime().addShutdownHook(new Thread() {
    		@Override
    		public void run() {
    			logger.info("Inside Shutdown Hook...clearing channel pool");
				try {
					ChannelPool.closeChannels();
				}catch(Exception e) {
					logger.warn("Exception while clearing channels ", e);
				}
    		}
    	});
    	
    	logger.info("Shut Down Hook created for HA Processor......");
    }
    
    public void getHAProcessorStatus(StatsdLogger statsdLogger){
    	Double maxUtilJettyPool = (double) (threadPool.getThreads() - threadPool.getIdleThreads()) / (threadPool.getMaxThreads());
    	Double utilJettyPool = (double) (threadPool.getThreads() - threadPool.getIdleThreads()) / (threadPool.getThreads());
    	
    	// The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor, and it
    	// needs run to have created the executor first.
    	int syncConsumerActiveThread = ((ThreadPoolExecutor) executor).getActiveCount();
    	int channelPoolActive = ChannelPool.getCountActiveChannels();
    	int channelPoolIdle = ChannelPool.getCountIdleChannels();
    	statsdLogger.logHAProcessorCoreMetrics(maxUtilJettyPool, utilJettyPool, syncConsumerActiveThread, channelPoolActive, channelPoolIdle);    	    	    	   	
    }


}
