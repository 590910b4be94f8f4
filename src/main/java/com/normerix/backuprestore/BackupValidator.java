/*
 * Checks a backup setup in two steps from one configuration file. First, QueryBackupDatabase
 * reports the table operations stored under backup.directory; then QueryGpudb reports the tables
 * and types on the server named by child.store. Status 1 means a wrong argument count, an
 * unreadable configuration file or an exception in either step; status 0 follows both steps.
 */
package com.normerix.backuprestore;

import com.normerix.haproc.utils.MiscUtil;

import java.io.File;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.StringUtils;

public class BackupValidator {
	
	public static void main(String[] args) {
		
		if (args.length != 1) {
			System.err.println("Usage: BackupValidator <conf file>");
			System.exit(1);
		}
		Configuration conf = new Configuration();
		
		try {
			String configFile = args[0];
			File config = new File(configFile);
			if (!config.exists() || !config.canRead()) {
				System.err.print("File " + configFile + " does not exists or can't open for read.");
				System.exit(1);
			}
			Path file = new Path(configFile);
			conf.addResource(file);
	
			Executors.newFixedThreadPool(2);
			
			// Test mapdb functionality
			String backupDirectory = conf.get("backup.directory");
			File bd = new File(backupDirectory);
			// A missing backup directory is only reported, and the server check still runs; a
			// missing backup.directory key makes new File throw NullPointerException, caught below
			// with status 1.
			if(!bd.exists() || !bd.isDirectory()) {
				System.err.println("The backup directory "+backupDirectory+ " does not exist.");
			}else {
				QueryBackupDatabase query = new QueryBackupDatabase(bd);
				query.run();
			}
		} catch (Throwable e) {
			System.err.println("Caught Exception: "+  StringUtils.stringifyException(e));
			System.exit(1);
		}
		
		try {
			String gpudbUrl = conf.get("child.store");
			gpudbUrl = MiscUtil.validateUrlAdjustPorts(gpudbUrl, 0);
			QueryGpudb query = new QueryGpudb(gpudbUrl);
			query.run();			
		}catch (Throwable e) {
			System.err.println("Caught Exception: "+  StringUtils.stringifyException(e));
			System.exit(1);
		}
		System.exit(0);
	}
}
