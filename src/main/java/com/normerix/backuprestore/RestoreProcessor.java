/*
 * Entry point of the restore: it reads a configuration file, groups the .gpudb files under the
 * create directory by table name and hands each table's files to a RestoreFileHandler in create
 * mode, then does the same for the add directory in add mode. Each pass waits for all its handlers
 * before the next begins, so the create pass has forwarded its create/type calls before any add
 * file is read.
 */
package com.normerix.backuprestore;

import com.normerix.haproc.utils.MiscUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.StringUtils;

/* RestoreProcessor - kicks it all off
   RestoreFileHandler - opens up the files and spawns the consumers
   RestoreIngester - takes the data from a Broker and sends it to GPUdb


* */



public class RestoreProcessor  {

	private Configuration conf;
	static String restoreUrls; 
	static String createBackupDirectoryString;
	static String addBackupDirectoryString;

	/**
	 * Table name to the sorted absolute paths of its backup files; rebuilt for each pass.
	 */
	Map<String, Set<String>> gaiaSetBackupFiles = new HashMap<String, Set<String>>();

	public static final Log logger = LogFactory
			.getLog(RestoreProcessor.class);

	public RestoreProcessor(Configuration conf) {
		this.conf = conf;
	}

	private void readConfValues(Configuration conf) { 
		// Both directories are required; a missing or empty value exits the JVM with status 1.
		createBackupDirectoryString = conf.get("restore.directory.create");
		addBackupDirectoryString = conf.get("restore.directory.add");

		if (createBackupDirectoryString == null || createBackupDirectoryString.equalsIgnoreCase("")) {
			logger.error("restore.directory.create property not specified or no value given.");
			System.exit(1);
		}

		if (addBackupDirectoryString == null || addBackupDirectoryString.equalsIgnoreCase("")) {
			logger.error("restore.directory.add property not specified or no value given.");
			System.exit(1);
		}
	}

	/**
	 * Walks the tree depth first, adding every regular file whose path ends with ".gpudb";
	 * listFiles returns null for a path that is not a readable directory, which ends that branch.
	 */
	private void createProcessingSet(String filePath) throws InterruptedException {
		logger.info(" createProcessingSet filePath = " + filePath);
		File root = new File( filePath );
		File[] list = root.listFiles();

		if (list == null) return;

		for ( File f : list ) {
			if ( f.isDirectory() ) {
				createProcessingSet( f.getAbsolutePath() );
			}
			else {
				if(f.getAbsolutePath().endsWith(".gpudb")){
					populateSet(gaiaSetBackupFiles, f.getAbsoluteFile(),f.getName());
				}
			}
		}
	}

	private void populateSet(Map<String, Set<String>> gaiaSetBackupFiles, File absoluteFileName, String fileName) {
		Set<String> sortedAbsPath;
		// Table name is the file name up to its last '_', e.g. "orders_I.gpudb" and
		// "orders_2.gpudb" both go to "orders"; a name with no '_' gives lastIndexOf -1 and
		// substring throws.
		String tableName = fileName.substring(0 , fileName.lastIndexOf('_'));
		sortedAbsPath = gaiaSetBackupFiles.get(tableName);
		if(sortedAbsPath == null){
			// TreeSet orders paths as strings, so "t_10.gpudb" comes before "t_2.gpudb" in the
			// same directory.
			sortedAbsPath = new TreeSet<String>();
			gaiaSetBackupFiles.put(tableName, sortedAbsPath);
		}
		sortedAbsPath.add(absoluteFileName.getAbsolutePath());
	}


	public static void main(String[] args) {
		StringUtils.startupShutdownMessage(RestoreProcessor.class, args, logger);

		if (args.length != 1) {
			System.out.println("usage: RestoreProcessor <conf file>");
			MiscUtil.commitSuicide();
		}

		try {
			Configuration conf = new Configuration();
			Path file = new Path(args[0]);
			conf.addResource(file);
			// Must precede the passes: every RestoreIngester constructor reads its timeouts from
			// this static configuration.
			XMLConfiguration.setStaticConf(conf);

			ReflectionUtils.setContentionTracing(false);
	
			RestoreProcessor rfp = new RestoreProcessor(conf);

			rfp.readConfValues(conf);

			rfp.createProcessingSet(createBackupDirectoryString);

			logger.info("***** Create set value " + rfp.gaiaSetBackupFiles);
			rfp.processGaiaSets(true,true);

			logger.info("We have the following in collection map [" + RestoreFileHandler.collectionCalls + "]");
			logger.info("We have the following in table map [" + RestoreFileHandler.createTableCalls + "]");
			logger.info("We have the following in prop set map [" + RestoreFileHandler.createTablePropertiesCalls + "]");

			// Cleared so the add pass handles only files found under the add directory.
			rfp.gaiaSetBackupFiles.clear();

			rfp.createProcessingSet(addBackupDirectoryString);

			logger.info("***** Add set value " + rfp.gaiaSetBackupFiles);
			rfp.processGaiaSets(false,true);

			logger.info("We have the following in clear table debug list [" + RestoreFileHandler.debugClearTableNames + "]");
		} catch (Throwable e) {
			logger.error("Can not start RestoreProcessor because "
					+ StringUtils.stringifyException(e));
			MiscUtil.commitSuicide();
		}
	}

	private void processGaiaSets(boolean isCreate,boolean firstPass) {
			if(gaiaSetBackupFiles.size() > 0){
			// One thread, so tables are restored one at a time, in HashMap order.
			ExecutorService executor = Executors.newFixedThreadPool(1);
			for (Map.Entry<String, Set<String>>entry : gaiaSetBackupFiles.entrySet()) {
				logger.debug(entry.getKey()+"/"+entry.getValue());
				executor.execute(new RestoreFileHandler(conf, entry.getKey(), entry.getValue(), isCreate, firstPass));
				logger.info("Done create RestoreFileHandler restore.....");
			}

			executor.shutdown();
			try {
				// Blocks until every handler, and with it every ingester it awaited, has finished.
				executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			logger.info("Done termination RestoreFileHandler restore.....");
		}

	}

	
	
}
