/*
 * Holds the configuration key names as string constants. It also turns one Hadoop Configuration
 * into static derived values: the brother stores, the active subset of those stores, the brother
 * queue names, a dotted routing key, the main exchange name and a last-access threshold.
 * setStaticConf must run before the getters mean anything. Until it runs, the lists and the
 * routing key are empty, the exchange name is null, the threshold is 0 and getStaticConf returns
 * null. All of this state is static and shared by every caller, and the getters hand out the live
 * lists rather than copies.
 */
package com.normerix.backuprestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class XMLConfiguration {

    private static final Log logger = LogFactory.getLog(XMLConfiguration.class);
    public static final String ENABLE_SSL = "enable.ssl";

    // Name of the store that this store is a child from
    public static final String CHILD_STORE = "child.store";

    // Name of this child store
    public static final String CHILD_STORE_NAME = "child.store.name";

    // Store names of sibling stores that hold the same data
    public static final String BROTHER_STORES = "brother.stores";

    // Brother stores that are listed but are not treated as active
    public static final String BROTHER_STORES_INACTIVE = "brother.stores.inactive";

    // RabbitMQ brother queue names
    public static final String BROTHER_QUEUES = "brother.queue.names";

    public static final String BROTHER_CONNECT_TIMEOUT = "brother.connect.timeout";

    public static final String BROTHER_READ_TIMEOUT = "brother.read.timeout";

    public static final String CHILD_QUEUE = "child.queue.name";

    public static final String CHILD_CONNECT_TIMEOUT = "child.connect.timeout";

    public static final String CHILD_READ_TIMEOUT = "child.read.timeout";

    // rabbitMQ properties
    public static final String MAIN_EXCHANGE = "main.exchange.name";

    public static final String NUM_ASYNC_THREADS = "num.async.threads";

    public static final String NUM_SYNC_THREADS = "num.sync.threads";

    // threadpool constants
    public static final String MOM_THREADS_CORE = "mom.threads.core";
    public static final String MOM_THREADS_MAX = "mom.threads.max";
    public static final String MOM_THREADS_KEEPALIVE = "mom.threads.keepalive";
    public static final String MOM_THREADS_QUEUE_SIZE = "mom.threads.queue.size";

    // async modes
    public static final String ADD_ASYNC_MODE = "add.async.mode";
    public static final String SYNCCNSMR_ASYNC_MODE = "synccnsmr.async.mode";

    // capacity of the broker queue
    public static final String MOM_BROKER_Q_CAPACITY = "mom.broker.q.capacity";
    
    //mom sync threads related
    public static final String SYNC_BROKER_CAPACITY = "sync.broker.capacity";
    public static final String SYNC_NUM_BREAKOUT = "sync.num.breakout";
    
    public static final String MOM_LAST_ACCESS_THRESHOLD = "mom.last.access.threshold";

    // HTTP server address
    public static final String HTTP_ADDRESS = "http.address";

    public static final String RABBITMQ_QOS = "rabbitmq.qos";
    public static final String RABBIT_QUEUE_URL = "msgq.url";
    public static final String RABBIT_USER = "rabbitmq.user";
    public static final String RABBIT_PASSWORD = "rabbitmq.password";
    public static final String RABBIT_TIMEOUT = "rabbitmq.timeout";
    public static final String RABBIT_MAX_RETRY = "rabbitmq.max.retry";
    public static final String MAPDB_QUEUE_NAME = "gpudb";

    // Restore directory for create requests
    public static final String RESTORE_DIRECTORY_CREATE = "restore.directory.create";
    // Restore directory for add requests
    public static final String RESTORE_DIRECTORY_ADD = "restore.directory.add";
    // Restore URLs
    public static final String RESTORE_URLS = "restore.urls";

    // Turns on backup capabilities
    public static final String ENABLE_BACKUP_PROCESSOR = "enable.backup.processor";

    // BackupProcessor port
    public static final String BACKUP_PROCESSOR_PORT = "backup.processor.port";

    // Backup queue name
    public static final String BACKUP_QUEUE = "backup.queue.name";

    // Backup exchange name
    public static final String BACKUP_EXCHANGE = "backup.exchange.name";

    // Backup directory
    public static final String BACKUP_DIRECTORY = "backup.directory";

    // Backup commit counter
    public static final String BACKUP_COMMIT_COUNT = "backup.commit.count";

    // StatsD metric server
    public static final String STATSD_ENABLE = "statsd.enable";
    public static final String STATSD_HOST = "statsd.host";
    public static final String STATSD_PORT = "statsd.port";
    public static final String STATSD_NAMESPACE = "statsd.namespace";


    /**
     * Rebuilt by every setStaticConf call from the configuration it is given.
     */
    private static List<String> brotherStoresActive = new ArrayList<String>();
    private static List<String> brotherStores =  new ArrayList<String>();
    private static List<String> brotherQueueNames =  new ArrayList<String>();
    /**
     * Brother queue names joined with dots, for example queues "q1" and "q2" give "q1.q2". It is
     * empty when no queue names are configured.
     */
    private static String fullAddRoutingKey = "";
    private static String mainExchangeName;
    /**
     * Read from mom.last.access.threshold, and 120000 (2*60*1000) when that key is absent.
     */
    private static long lastAccessThreshold;

    /**
     * Null until setStaticConf is called; it then holds the exact object passed in.
     */
    private static Configuration staticConf;

    public static Configuration getStaticConf() {
        return staticConf;
    }

    /**
     * conf must be non-null, because staticConf.get is called on it straight away. The steps run
     * in a fixed order: reset, parse the brothers, subtract the inactive ones, then derive the
     * queue names, routing key, exchange and threshold.
     */
    public static void setStaticConf(Configuration conf) {

        staticConf = conf;
        // Cleared in place, so lists already returned by getAllBrotherStores and
        // getActiveBrotherStores show the new contents.
        brotherStores.clear();
        brotherStoresActive.clear();
        // Replaced rather than cleared, because the previous value may be a fixed-size
        // Arrays.asList list, where clear would throw UnsupportedOperationException.
        brotherQueueNames = new ArrayList<String>();
        // Reset so the concatenation loop below does not append to the key left by an earlier
        // call.
        fullAddRoutingKey = "";

        // Get the active brother stores
        String brotherStoreURLs = staticConf.get(XMLConfiguration.BROTHER_STORES);
        logger.info(BROTHER_STORES + ": '" + brotherStoreURLs + "'");
        // An absent or blank value leaves both lists empty. Entries are not trimmed, so "a, b"
        // stores "a" and " b".
        if (brotherStoreURLs != null && !(brotherStoreURLs.trim().equals(""))) {
            List<String> brotherStoreURLList = Arrays.asList(brotherStoreURLs.split(","));
            for (String brotherURL : brotherStoreURLList) {
                brotherStores.add(brotherURL);
                // Every listed store starts out active, and the inactive ones are subtracted next.
                brotherStoresActive.add(brotherURL);
            }
        }

        // make all the inactive stores inactive
        String inactiveBrotherStores = staticConf.get(XMLConfiguration.BROTHER_STORES_INACTIVE);
        logger.info(BROTHER_STORES_INACTIVE + ": '" + inactiveBrotherStores + "'");
        if (inactiveBrotherStores != null && !(inactiveBrotherStores.trim().equals(""))) {
            List<String> inactiveBrotherStoresURLList = Arrays.asList(inactiveBrotherStores.split(","));
            for (String inactiveBrotherStoreURL : inactiveBrotherStoresURLList) {
                // Matching uses the exact, untrimmed string. If a name is listed twice, remove
                // drops only its first occurrence from the active list, and names not found in the
                // list are only logged.
                if (brotherStores.contains(inactiveBrotherStoreURL)) {
                    brotherStoresActive.remove(inactiveBrotherStoreURL);
                } else {
                    logger.warn("Couldn't find inactive brother " + inactiveBrotherStoreURL + " in brother store list");
                }
            }
        }

        String activeBrothers = "";
        for (String activeBrother : brotherStoresActive) {
            activeBrothers += activeBrother + ",";
        }
        // Drops the trailing comma, so stores "a" and "b" log as 'a,b', and no active stores log
        // as ''.
        logger.info("Active brother stores: '" + (activeBrothers.length() > 0 ? activeBrothers.substring(0,activeBrothers.length()-1) : "") + "'");

        String brotherQueueStrings = conf.get(XMLConfiguration.BROTHER_QUEUES);
        if (brotherQueueStrings != null && !(brotherQueueStrings.trim().equals(""))) {
            // Arrays.asList gives a fixed-size list, so callers of getBrotherQueueNames cannot add
            // or remove entries. Names are trimmed, as HAProcessor declares them.
            brotherQueueNames = Arrays.asList(brotherQueueStrings.trim().split("\\s*,\\s*"));
        }

        // For names "q1" and "q2" this builds "q1.q2.", and the trailing dot is stripped below.
        for (String brotherQueueName : brotherQueueNames) {
            fullAddRoutingKey = fullAddRoutingKey + brotherQueueName + ".";
        }

        // Guard needed because removeLastChar on "" would call substring(0, -1) and throw.
        if (StringUtils.isNotEmpty(fullAddRoutingKey)) {
            fullAddRoutingKey = removeLastChar(fullAddRoutingKey);
        }

        // Null when main.exchange.name is absent.
        mainExchangeName = conf.get(XMLConfiguration.MAIN_EXCHANGE);
        lastAccessThreshold = conf.getLong(XMLConfiguration.MOM_LAST_ACCESS_THRESHOLD, 2*60*1000 /* 2min*/);
    }

    /**
     * text must be non-empty, or substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    public static String removeLastChar(String text) {
        return text.substring(0, text.length() - 1);
    }

    /**
     * Returns the live internal list, duplicates included, which the next setStaticConf clears.
     */
    public static List<String> getAllBrotherStores() {
        return brotherStores;
    }

    /**
     * Brother stores minus those named in brother.stores.inactive, in their original order.
     */
    public static List<String> getActiveBrotherStores() {
        return brotherStoresActive;
    }

    /**
     * Either the empty list set during the reset or a fixed-size list, so callers cannot add to
     * it.
     */
    public static List<String> getBrotherQueueNames() {
        return brotherQueueNames;
    }

    public static String getFullAddRoutingKey() {
        return fullAddRoutingKey;
    }

    public static String getMainExchangeName() {
        return mainExchangeName;
    }

    public static long getLastAccessThreshold() {
        return lastAccessThreshold;
    }
}
