/*
 * Connects to the server with the GPUdb client and logs its types and tables, for comparison with
 * the backup report. run calls getTypes, which only logs the showTypes result. It then calls
 * getTableInfo(null), which fills tableInfoMap from showTable and recurses into any table
 * described as a collection, and finally logs each collected entry. Each step logs and swallows
 * its own exceptions, so the report shows whatever was collected.
 */
package com.normerix.backuprestore;

import com.gpudb.GPUdb;
import com.gpudb.protocol.ShowTableResponse;
import com.gpudb.protocol.ShowTypesResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class QueryGpudb {
	private String gpudbUrl;
	private GPUdb gpudb;
	private Map<String, TableInfo> tableInfoMap = new HashMap<String, TableInfo>();
    public final static Log logger = LogFactory.getLog( QueryGpudb.class );
	public QueryGpudb(String gpudbUrl) {
		this.gpudbUrl = gpudbUrl;
	}

	private void getTypes(GPUdb gpudb) {
		try {
			// The result is only logged; getTableInfo asks for types again for each table.
			ShowTypesResponse typesResponse = gpudb.showTypes( "", "", new HashMap<String, String>() );
			if (typesResponse != null) {
				TypeInfo typeInfo;
				List<String> tids = typesResponse.getTypeIds();
				List<String> tss = typesResponse.getTypeSchemas();
				List<String> labels = typesResponse.getLabels();
				List<Map<String, List<String>>> properties = typesResponse.getProperties();
				if(!tids.isEmpty()) {
					logger.info( "----------------------------------------------" );
					logger.info( "Retrieved Types from GPUdb                    " );
					logger.info( "----------------------------------------------" );
					typeInfo = new TypeInfo( tids, tss, labels, properties );
                    logger.info( typeInfo.toString() );
				}
			}
		} catch ( Exception e ) {
			logger.error( "Caught Exception " + e.getMessage() );
		}
	}

	private void getTableInfo(String table) {
		try {
			HashMap< String, String> options = new HashMap< String, String>();
			options.put( "get_sizes", "true" );
			options.put( "show_children", "true" );
			ShowTableResponse tableResponse = gpudb.showTable( table, options );
			if (tableResponse != null) {
				List<String> tableNames = tableResponse.getTableNames();
				List<List<String>> tableDescriptions = tableResponse.getTableDescriptions();
				List<String> labels = tableResponse.getTypeLabels();
				List<Long> numberOfObjects = tableResponse.getSizes();
				Long totalObjectsSize = tableResponse.getTotalSize();
				// The response lists are read as parallel: index i of names, descriptions, labels
				// and sizes describes the same table.
				if( tableNames !=null ) {
					String tableName=null;
					TableInfo tableInfo = null;
					for (int i=0; i< tableNames.size(); i++) {
						tableName = tableNames.get( i ).toString();
						// totalObjectsSize is one value per response, so every table from the same
						// call gets the same total.
						tableInfo = new TableInfo( tableName, labels.get( i ).toString(), numberOfObjects.get( i ), totalObjectsSize );
						tableInfoMap.put( tableName, tableInfo );
						
						// showTypes is called once per table with the same arguments, so every
						// table receives the same full type list.
						ShowTypesResponse typeResponse = gpudb.showTypes( "", "", new HashMap<String, String>() );
						TypeInfo type = new TypeInfo( typeResponse.getTypeIds(), typeResponse.getTypeSchemas(),
								typeResponse.getLabels(), typeResponse.getProperties() );
						tableInfo.setType( type );

						// Collections contain child tables; descend into them
						if( tableDescriptions.get( i ).contains( "COLLECTION" ) ) {
							// A failure inside the recursive call is caught there, so this loop
							// carries on with its remaining tables; a child whose name is already
							// in the map replaces that entry.
							getTableInfo( tableNames.get( i ) );
						}
					}
				}
			}
		} catch ( Exception e ) {
			logger.error( "Caught Exception " + e.getMessage() );
		}
	}

	public void run() {
		try {
			gpudb = new GPUdb( gpudbUrl );
			if ( gpudb == null ) {
				logger.error( "Connect to GPUdb (" + gpudbUrl + ") failed." );
				return;
			}

			getTypes( gpudb );
			TableInfo tableInfo=null;
			String tableName=null;
			getTableInfo( null );

			if ( tableInfoMap.size() > 0 ) {
				logger.info( "----------------------------------------------" );
				logger.info( "Retrieved Table Status from GPUdb               " );
				logger.info( "----------------------------------------------" );
				// Entries are logged in HashMap order, not sorted.
				Iterator<String> itr = tableInfoMap.keySet().iterator();
				while ( itr.hasNext() )
				{
					tableName = itr.next();
					tableInfo = tableInfoMap.get( tableName );
					if ( tableInfo != null) {
						logger.info(tableInfo.toString());
					}
				}
			}else{
				logger.info( "------------------------------------------------" );
				logger.info( "No any Table found from GPUdb                     " );
				logger.info( "------------------------------------------------" );
			}
		} catch ( Exception e ) {
			logger.error( "Caught Exception: " + e.getMessage() );
		}
	}
}
