/*
 * Stand-in for the GPUdb client's show/types response: the lists that BackupValidator reads, one
 * element per type, filled from the store's JSON answer.
 */
package com.gpudb.protocol;

import java.util.List;
import java.util.Map;

/**
 * The client's response also carries an info map, which this class lacks.
 */
public class ShowTypesResponse {

    private List<String> typeIds;
    private List<String> typeSchemas;
    private List<String> labels;
    private List<Map<String, List<String>>> properties;

    public List<String> getTypeIds() {
        return typeIds;
    }

    public List<String> getTypeSchemas() {
        return typeSchemas;
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<Map<String, List<String>>> getProperties() {
        return properties;
    }
}
