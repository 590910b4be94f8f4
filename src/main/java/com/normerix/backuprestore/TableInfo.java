/*
 * Holds one table's name, optional label, object count and size, a TypeInfo, and running
 * per-operation counts, and prints them as text. Equality, ordering and hashing all use only the
 * table name, so two instances with the same name are equal whatever their counts.
 */
package com.normerix.backuprestore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

class TableInfo implements Comparable<TableInfo> {
    String tableName;
    Map<String, AtomicLong> operations = new HashMap<String, AtomicLong>();
    String label;
    Long numberOfObjects;
    Long size;
    TypeInfo tableInfo;

    public TableInfo(String tableName) {
        this.tableName = tableName;
    }

    public TableInfo(String tableName, String label, Long numberOfObjects, Long size) {
        super();
        this.tableName = tableName;
        this.label = label;
        this.numberOfObjects = numberOfObjects;
        this.size = size;
    }
     

    /**
     * Adds count to the running total for operation, creating the entry on first use; e.g.
     * ("insert",3) then ("insert",2) leaves 5.
     */
    public void addOperationCount(String operation, long count){
        AtomicLong optCount =  operations.get(operation);
        if(optCount != null){
            optCount.getAndAdd(count);
        }else{
            operations.put(operation, new AtomicLong(count)); 
        }
    }

    public TypeInfo getType() {
        return tableInfo;
    }

    public void setType(TypeInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public int compareTo(TableInfo tableInfo) {
        return tableName.compareTo(tableInfo.tableName);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof TableInfo)) {
            return false;
        }
        TableInfo that = (TableInfo) obj;

        // Check if the same object was passed
        if (this == that) {
            return true;
        }
        return this.tableName.equals(that.tableName);
    }

    @Override
    public int hashCode() {
        int result = 7;

        // Gives 31 * 7 plus the name's hash, so equal names give equal hashes as equals requires.
        result = 31 * result + this.tableName.hashCode();

        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // With no operation counts it prints label, object count and size; otherwise only the name
        // and one line per operation, in HashMap order.
        if(operations == null || operations.size() == 0){
            sb.append("Table: ").append(tableName).append("\n");
            sb.append("Label: ").append(label).append("\n");
            sb.append("Number of Objects: ").append(numberOfObjects).append("\n");
            sb.append("Size: ").append(size).append("\n");
        }else{
            sb.append("Table: ").append(tableName).append("\n");
            Iterator<String> itr = operations.keySet().iterator();
            while(itr.hasNext()){
                String operation = itr.next();
                sb.append("Operation: ").append(operation).append("; Count: ").append(operations.get(operation).longValue()).append("\n");
            }
        }
        return sb.toString();
    }
}
