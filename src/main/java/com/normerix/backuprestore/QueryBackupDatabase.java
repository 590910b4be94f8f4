/*
 * Reads backup files and summarizes what they hold per table. run collects every .gpudb file under
 * the backup directory, sorts the paths and passes each one to findTableOperations. That method
 * drains the file's gpudb queue, deserializes each entry to a QueueMessage, feeds create/type
 * requests into the shared typeInfo and tallies operations into tableInfoMap by table name. Its
 * finally block rolls back the drained entries, and run then logs one summary per table along with
 * its types.
 */
package com.normerix.backuprestore;

import com.normerix.haproc.utils.QueueMessage;
import com.normerix.haproc.utils.QueueMessageSerializer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOError;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mapdb.DB;
import org.mapdb.DBMaker;

class QueryBackupDatabase {
	private DB db;
	private File backupDir;
	private List<String> dbFiles = new ArrayList<String>();
	private Map<String, TableInfo> tableInfoMap = new HashMap<String, TableInfo>();
	private QueueMessage queue;
	private QueueMessageSerializer qms = QueueMessageSerializer.get();
	// Every table of the backup is given the full list of types created in the backup.
	private TypeInfo typeInfo = new TypeInfo( new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(),
			new ArrayList<Map<String, List<String>>>() );
    public final static Log logger = LogFactory.getLog( QueryBackupDatabase.class );

	public QueryBackupDatabase(File backupDir) {
		this.backupDir = backupDir;
	}

	private void searchForDataFiles( File dir ) throws Exception
	{
		// listFiles returns null when dir is not a directory or cannot be read, so such entries
		// add nothing instead of failing.
		File[] fileList = dir.listFiles();
		if ( fileList == null ) return;
		for( File f : fileList )
		{
			if ( f.isDirectory() ) searchForDataFiles( f );
			else if ( f.getAbsolutePath().endsWith( ".gpudb" ) ) dbFiles.add( f.getAbsolutePath() );
		}
	}
	
	/**
	 * Reads a create/type request's definition, label and properties into the backup's type list;
	 * a create request carries no type id, so that list stays empty.
	 */
	private void parseCreateOperations( QueueMessage qm ) {
		if ( !qm.getOperation().contains( "create/type" ) ) return;
		JsonObject request = JsonParser.parseString( new String( qm.getTxnData(), StandardCharsets.UTF_8 ) ).getAsJsonObject();
		typeInfo.typeSchemas.add( request.get( "type_definition" ).getAsString() );
		typeInfo.labels.add( request.get( "label" ).getAsString() );
		typeInfo.properties.add( new Gson().<Map<String, List<String>>>fromJson( request.get( "properties" ),
				new TypeToken<Map<String, List<String>>>() {}.getType() ) );
	}
	public void findTableOperations(File dataFile) throws Exception {
		try {
            // Opened with transactions enabled, unlike in BackupWriter, so the polls below can be
            // rolled back.
            db = DBMaker.newFileDB( dataFile ).compressionEnable().closeOnJvmShutdown().cacheDisable().make();
			if ( db == null ) throw new Exception( "Can't Open Data File:" + dataFile.getAbsoluteFile() );

			BlockingQueue<byte[]> queue = db.getQueue( "gpudb" );
			if ( queue.isEmpty() ) logger.error( "Queue gpudb is empty." );
			byte[] temp;
			String tableName;
			String operation;
			int count = 0;
			// poll removes each entry and returns null once the queue is empty, which ends the
			// loop.
			for ( temp = queue.poll(); temp != null; temp = queue.poll() ) {
				QueueMessage qm = qms.deserialize( temp );
				tableName = qm.getTableName().trim();
				operation = qm.getOperation().trim();
				// The payload's byte length, not a message count, is what addOperationCount
				// receives.
				count = qm.getTxnData().length;
				parseCreateOperations( qm );
				// Messages whose trimmed table name is empty still contribute types but no table
				// tally.
				if( !tableName.isEmpty() ) {
					TableInfo tableInfo = tableInfoMap.get( tableName );
					if( tableInfo == null ) {
						tableInfo = new TableInfo( tableName );
						tableInfo.setType( typeInfo );
						tableInfo.addOperationCount( operation, count );
						tableInfoMap.put( tableName, tableInfo );
					}else {
						tableInfo.addOperationCount( operation, count );
					}
				}
			}
		} catch ( Exception | IOError e ) {
			// MapDB reports a file it can't open with an IOError.
			logger.error( "Caught Exception " + e.getMessage() );
		} finally {
			if ( db != null ) {
				// Rolling back discards the removals made by poll, so the backup file keeps its
				// entries; clearing db stops the field from pointing at a closed store while the
				// next file is handled.
				db.rollback();
				db.close();
				db = null;
			}
		}
	}
	
	public void run() {
		try {
			searchForDataFiles( backupDir );
			if(!dbFiles.isEmpty()) {
				// With zero-padded year/month/day directories, sorting full paths handles each
				// queue's files in calendar order.
				Collections.sort( dbFiles );
				for ( String dbFile : dbFiles)
				{
					logger.info( "Found Backup File: " + dbFile );
					findTableOperations( new File( dbFile ) );
				}
				logger.info( "----------------------------------------------" );
				logger.info( "Retrieved Table Operations from Backup Database " );
				logger.info( "----------------------------------------------" );
				// tableInfoMap is a HashMap, so tables are logged in no particular order.
				Iterator<String> itr = tableInfoMap.keySet().iterator();
				while ( itr.hasNext() ) {
					String tableName = itr.next();
					TableInfo tableInfo = tableInfoMap.get( tableName );
					logger.info( tableInfo.toString() );
					logger.info( tableInfo.getType().toString() );
				}
			}
			// Also reached when files were found but none held a named table.
			if( tableInfoMap.isEmpty() ) {
				logger.info( "------------------------------------------------" );
				logger.info( "No Table Operations found from Backup files     " );
				logger.info( "------------------------------------------------" );
			}
		} catch ( Exception e ) {
			logger.error( "[QueryBackupDatabase::run] Caught Exception " + e.getMessage() );
		}
	}
}
