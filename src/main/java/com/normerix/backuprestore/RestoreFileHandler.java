/*
 * Restores one table's backup files: for each MapDB file it queues RestoreIngester consumers on a
 * fresh Broker, then reads the file's "gpudb" queue on its own thread and puts the selected
 * messages on that Broker. The consumers run on a one-thread pool shared by all the table's files,
 * and clearing the Broker's continueProducing flag is what lets them finish. In create mode, after
 * every file is done, one more ingester replays the calls held in the public static maps and list,
 * which all handlers in the JVM share.
 */
package com.normerix.backuprestore;

import com.normerix.haproc.utils.MiscTool;
import com.normerix.haproc.utils.QueueMessage;
import com.normerix.haproc.utils.QueueMessageSerializer;

import java.io.File;
import java.io.IOError;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.mapdb.DB;
import org.mapdb.DBMaker;

public class RestoreFileHandler implements Runnable {

    private Configuration conf;
    /**
     * Shared by all instances; each constructor overwrites it from its own Configuration.
     */
    static String restoreUrls; 
    static String createBackupDirectoryString;
    static String addBackupDirectoryString;
    private DB    db;
    private BlockingQueue<byte[]> queue;
    Broker[] rIngesterBrokerArray;
    Broker rProcessorMainBroker;
    private String tableName;
    private Set<String> filesToProcess;
    private boolean isCreate;
    private boolean firstPass;
    /**
     * Comma split of restoreUrls, e.g. "h1,h2" gives ["h1","h2"]; ingesters post only to the first
     * entry.
     */
    String[] urls;

    private MiscTool handbag = new MiscTool();
    public static List<String>  debugClearTableNames = new ArrayList<String>();
    /**
     * Keyed by table name in insertion order; the replay sends only the first message of each
     * list.
     */
    public static Map<String, List<QueueMessage>>  collectionCalls = new LinkedHashMap<String, List<QueueMessage>>();
    public static Map<String, List<QueueMessage>>  createTableCalls = new LinkedHashMap<String, List<QueueMessage>>();
    public static Map<String, List<QueueMessage>>  createTablePropertiesCalls = new LinkedHashMap<String, List<QueueMessage>>();
    public static List<QueueMessage> miscTableCalls = new ArrayList<QueueMessage>();

    public static final Log logger = LogFactory.getLog(RestoreFileHandler.class);

    public RestoreFileHandler(Configuration conf,  String tableName, Set<String> filesToProcess, boolean isCreate, boolean firstPass) { 
        readConfValues(conf);
        this.tableName = tableName;
        this.filesToProcess = filesToProcess;
        this.isCreate = isCreate;
        this.firstPass = firstPass;
    }

    /**
     * Exits the JVM with status 1 when restore.urls is absent or empty, so run can split it
     * without a null check.
     */
    private void readConfValues(Configuration conf) {
        restoreUrls = conf.get("restore.urls");
        if (restoreUrls == null || restoreUrls.equalsIgnoreCase("")) {
            logger.error("restore.urls property not specified or no value given.");
            System.exit(1);
        }
    }

    @Override
    public void run() { 
        urls = restoreUrls.split(",");

        // With one thread, a file's ingesters start only after those of earlier files have
        // finished, and the five queued for a "_I." file run one after another.
        ExecutorService executor = Executors.newFixedThreadPool(1);

        for (String fileName : filesToProcess) {
            logger.info(" Processing file --> "+ fileName);
            Broker broker  = new Broker();
            // Outside create mode a file name containing "_I." gets five ingesters; create mode
            // always gets one.
            if(fileName.contains("_I.") && !isCreate ){
                logger.info( " Going for 5 due to Immutable type ");
                for (int i = 0; i < 5; i++) {
                    executor.execute(new RestoreIngester(broker, urls, isCreate, firstPass));
                }
            }else{
                logger.info( " Going for 1 due to Mutable type ");
                executor.execute(new RestoreIngester(broker, urls, isCreate, firstPass));
            }
            // Ingesters are queued before reading so that, once the pool reaches them, they
            // consume while this thread still produces.
            try {
                openDBSendToBroker(new File(fileName),broker,isCreate);
            } catch (InterruptedException | RuntimeException | IOError e) {
                // A file or message that can't be read ends this file, so its ingesters see the
                // end; the other files still go.
                e.printStackTrace();
                broker.continueProducing = false;
            }
        }
        // awaitTermination then blocks until every queued ingester has returned.
        executor.shutdown();

        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        logger.info("Finished collecting data and sending over register commands...");

        /* Put the state of the gpuDB back to the expected information */
        if(isCreate){
            // A fresh pool is needed since the first one is shut down; the replay comes only after
            // all file data was sent.
            Broker broker  = new Broker();
            executor = Executors.newFixedThreadPool(1);
            executor.execute(new RestoreIngester(broker, urls, isCreate, firstPass));

            try {
                setStateInGpudb(broker);
                // Clearing the flag after the replay lets the ingester drain it and return, so the
                // await below ends.
                broker.continueProducing = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            executor.shutdown();
            try {
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Forwards the file's "gpudb" queue in poll order, filtered by mode: create mode keeps only
     * operations containing "create/type", otherwise all but those containing "clear". E.g. with
     * isCreate false, an operation "x/clear" is dropped and "x/add" is forwarded.
     */
    private void openDBSendToBroker(File filename,Broker broker, boolean isCreate) throws InterruptedException {
        // db and queue are instance fields reopened per file.
        db = DBMaker.newFileDB(filename).
                compressionEnable().
                closeOnJvmShutdown().
                cacheDisable().
                make();
        try {
            queue = db.getQueue("gpudb");
            QueueMessageSerializer qms = QueueMessageSerializer.get();
            // poll returns null on an empty queue, which ends the loop.
            byte temp [] = queue.poll(); 
            QueueMessage qm = null;
            while (temp != null)      {
                qm = qms.deserialize(temp);
                logger.debug(" %%%%%%%% Pushing data to broker %%%%%%% ");

                if(isCreate){
                    if(qm.getOperation().contains("create/type")){
                        broker.put(qm);
                    }
                }else{
                    if(!qm.getOperation().contains("clear")){
                        broker.put(qm);
                    }
                }
                temp = queue.poll();
            }
            logger.info("Setting producing field to false...");
            // No more messages will come; ingesters stop once the Broker also returns null.
            broker.continueProducing = false;
        } finally {
            // Rolling back leaves the polled entries in the file, so the same file can be read again
            // by a later pass, once this one has closed it.
            db.rollback();
            db.close();
        }
    } 

    private void populateEndpoint(QueueMessage qm, String tableName, Map<String, List<QueueMessage>> container) {
        List<QueueMessage> qm2;

        if(!container.containsKey(tableName)){
            container.put(tableName, new ArrayList<QueueMessage>());
        }
        qm2 = container.get(tableName);
        qm2.clear();
        qm2.add(qm);

        logger.info(" Adjusting container map data for tableName " + tableName);

    }

    /**
     * Puts the first message of each table in collectionCalls, then createTableCalls, then
     * createTablePropertiesCalls, each in insertion order, then all of miscTableCalls. E.g.
     * collectionCalls {t1:[a,b]} and createTableCalls {t1:[c]} send a then c, never b; an empty
     * list makes get(0) throw.
     */
    private void setStateInGpudb(Broker broker) throws InterruptedException {
        Set<String> tableNames = collectionCalls.keySet();
        List<QueueMessage> qms;
        QueueMessage qm;
        for (String tableName : tableNames) {
            qms = collectionCalls.get(tableName);
            qm = qms.get(0);
            broker.put(qm);
        }

        tableNames = createTableCalls.keySet();
        for (String tableName : tableNames) {
            qms = createTableCalls.get(tableName);
            qm = qms.get(0);
            broker.put(qm);
        }

        tableNames = createTablePropertiesCalls.keySet();
        for (String tableName : tableNames) {
            qms = createTablePropertiesCalls.get(tableName);
            qm = qms.get(0);
            broker.put(qm);
        }

        for (QueueMessage qm1 : miscTableCalls) {
            broker.put(qm1);
        }
    }

    private void restoreTableStateInGpudb(Broker broker, String tableName) throws InterruptedException {
        Set<String> tableNames;
        List<QueueMessage> qms;
        QueueMessage qm;
        if(collectionCalls.containsKey(tableName)){
            qms = collectionCalls.get(tableName);
            if(qms != null && !qms.isEmpty()){
                qm = qms.get(0);
                broker.put(qm);  
            }
            tableNames = createTableCalls.keySet();
            for (String tablename : tableNames) {
                qms = createTableCalls.get(tablename);
                qm = qms.get(0);
                broker.put(qm);
            }

            tableNames = createTablePropertiesCalls.keySet();
            for (String propsTableName : tableNames) {
                qms = createTablePropertiesCalls.get(propsTableName);
                qm = qms.get(0);
                broker.put(qm);
            }
        }else{
            qms = createTableCalls.get(tableName);
            if(qms != null && !qms.isEmpty()){
                qm = qms.get(0);
                broker.put(qm);
            }

            qms = createTablePropertiesCalls.get(tableName);
            if(qms != null && !qms.isEmpty()){
                qm = qms.get(0);
                broker.put(qm);
            }
        }
    }
}
