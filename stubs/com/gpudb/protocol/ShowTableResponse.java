/*
 * Stand-in for the GPUdb client's show/table response: the lists that BackupValidator reads, one
 * element per table, and the total record count, filled from the store's JSON answer.
 */
package com.gpudb.protocol;

import java.util.List;

/**
 * This class has only five fields; the client's response also gives type ids and schemas.
 */
public class ShowTableResponse {

    private List<String> tableNames;
    private List<List<String>> tableDescriptions;
    private List<String> typeLabels;
    private List<Long> sizes;
    private Long totalSize;

    public List<String> getTableNames() {
        return tableNames;
    }

    public List<List<String>> getTableDescriptions() {
        return tableDescriptions;
    }

    public List<String> getTypeLabels() {
        return typeLabels;
    }

    public List<Long> getSizes() {
        return sizes;
    }

    public Long getTotalSize() {
        return totalSize;
    }
}
