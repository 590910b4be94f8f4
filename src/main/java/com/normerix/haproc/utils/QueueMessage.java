/*
 * Holds one queued operation: its name, raw transaction bytes, headers, table name and a
 * millisecond timestamp, all fixed at construction. serialize hands the whole object to the shared
 * QueueMessageSerializer.
 */
package com.normerix.haproc.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class QueueMessage implements Serializable {

	private static final long serialVersionUID = 6698734242530037697L;
	private final String operation;
	private final byte[] txnData;
	private final Map<String,String> headers = new HashMap<>();
	private final String tableName;
	private final long timeInMillis;
	
	public QueueMessage(String operation, byte[] data, Map<String,String> headers, String tableName, long timestamp) {
		this.operation = operation;
		this.txnData = data;
		// Headers are copied into the message's own map, so later changes to the caller's map do
		// not show here; putAll throws on a null map.
		this.headers.putAll(headers);
		this.tableName = tableName;
		this.timeInMillis = timestamp;
	}
		
	public String getOperation() {
		return operation;
	}
	public byte[] getTxnData() {
		return txnData;
	}
	/**
	 * Returns the internal map itself, so a caller that changes it changes the message.
	 */
	public Map<String,String> getHeaders() {
		return headers;
	}
	
	public String getTableName() {
		return tableName;
	}
	public long getTimeInMillis() {
		return timeInMillis;
	}

	
	public byte[] serialize() {
		
		return QueueMessageSerializer.get().serialize(this);

	}
	
	@Override
	public String toString() {
		return "tableName=" + tableName + ", operation=" + operation + ", dataSize=" + txnData.length + ", headerSize=" + headers.size();
	}

}
