/*
 * Appends raw message bytes to a MapDB queue named gpudb in a per-day file, switching files when
 * the local date changes. Each addObject first calls openOrClose, which compares today's start of
 * day with the one recorded for the open file and, on a change, closes that file and makes a new
 * one. commit and close act on whichever file is open.
 */
package com.normerix.backuprestore;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.mapdb.DB;
import org.mapdb.DBMaker;

public class BackupWriter {

	private String fileName;

	private DB db;
	private BlockingQueue<byte[]> queue;
	private DateTime now;
	private StringBuilder sb;
	private long currentMidnight;
	private long testMidnight;
	private String queueName;
	private String backupDirectory;
	private File file;
	private String tableName;
	private HashMap<Boolean, String> mutableSuffix = new HashMap<Boolean, String>(
			5);
	private final DateTimeFormatter fmt = DateTimeFormat
			.forPattern("yyyy/MM/dd");

	public BackupWriter(String backupDirectory, String queueName,
			String tableName) throws IOException {
		this.backupDirectory = backupDirectory;
		this.queueName = queueName;
		this.tableName = tableName;
		now = new DateTime();
		currentMidnight = now.withTimeAtStartOfDay().getMillis();
		mutableSuffix.put(true, "M");
		mutableSuffix.put(false, "I");

		makeDB();
	}

	public void addObject(byte[] data) throws IOException,
	InterruptedException {
		openOrClose();
		queue = db.getQueue("gpudb");
		queue.put(data);
	}

	public void commit() {
		
		db.commit();
	}

	public void openOrClose() {
		now = DateTime.now();
		testMidnight = now.withTimeAtStartOfDay().getMillis();
		if (testMidnight != currentMidnight) {
			// Example: a writer opened late on one day gets its next message after midnight; the
			// start-of-day values differ, so the old file closes and makeDB, using the
			// just-updated now, opens the next date's file.
			currentMidnight = testMidnight;
			if (db != null)
				db.close();
			makeDB();
		}
	}

	public void makeDB() {
		sb = new StringBuilder();
		// The path is backupDirectory/queueName/yyyy/MM/dd/tableName_M.gpudb; only the true entry
		// of mutableSuffix is used, and mkdirs creates the date directories.
		fileName = sb.append(backupDirectory).append("/").append(queueName)
				.append("/").append(fmt.print(now)).append("/")
				.append(tableName).append("_").append(mutableSuffix.get(true))
				.append(".gpudb").toString();
		file = new File(fileName);
		file.getParentFile().mkdirs();
		db = DBMaker.newFileDB(file).compressionEnable().closeOnJvmShutdown()
				.cacheDisable().transactionDisable().make();
	}

	public void close() throws IOException{
		db.close();
	}

	public void print() {
		System.out.println(queue.peek());
	}

	public void compact() {
		db.compact();
	}

}
