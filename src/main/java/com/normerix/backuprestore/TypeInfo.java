/*
 * Holds the type ids, schemas, labels and property maps given to it and renders each as a
 * bracketed, comma-separated line.
 */
package com.normerix.backuprestore;

import java.util.List;
import java.util.Map;

class TypeInfo {

    List<String> typeIds;
    List<String> typeSchemas;
    List<String> labels;
    List<Map<String, List<String>>> properties;

    /**
     * Keeps the caller's lists as given, so later changes to them show in toString.
     */
    public TypeInfo(List<String> typeIds, List<String> typeSchemas, List<String> labels,
            List<Map<String, List<String>>> properties) {
        this.typeIds = typeIds;
        this.typeSchemas = typeSchemas;
        this.labels = labels;
        this.properties = properties;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("typeId=[");
        // The closing bracket and newline come from the last element, e.g. ["a","b"] gives
        // "typeId=[a, b]" and a newline; a null or empty list leaves just "typeId=[", run straight
        // into the next label.
        for (int i = 0; typeIds != null && i < typeIds.size(); i++) {
            if (i < typeIds.size() - 1) {
                sb.append(typeIds.get(i).toString()).append(", ");
            } else {
                sb.append(typeIds.get(i).toString()).append("]\n");
            }
        }
        sb.append("schemas=[");
        for (int i = 0; typeSchemas != null && i < typeSchemas.size(); i++) {
            if (i < typeSchemas.size() - 1) {
                sb.append(typeSchemas.get(i).toString()).append(", ");
            } else {
                sb.append(typeSchemas.get(i).toString()).append("]\n");
            }
        }
        sb.append("labels=[");
        for (int i = 0; labels != null && i < labels.size(); i++) {
            if (i < labels.size() - 1) {
                sb.append(labels.get(i).toString()).append(", ");
            } else {
                sb.append(labels.get(i).toString()).append("]\n");
            }
        }
        sb.append("properties=[");
        for (int i = 0; properties != null && i < properties.size(); i++) {
            if (i < properties.size() - 1) {
                sb.append(properties.get(i).toString()).append(", ");
            } else {
                sb.append(properties.get(i).toString()).append("]\n");
            }
        }
        return sb.toString();
    }
}
