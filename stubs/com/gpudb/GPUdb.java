/*
 * Stand-in for the GPUdb Java client, which comes from the store's own maker and is not used here.
 * It holds only the calls that BackupValidator makes, posted as JSON to the store's /show/types
 * and /show/table endpoints (served here by standin.GpudbStandIn).
 */
package com.gpudb;

import com.gpudb.protocol.ShowTableResponse;
import com.gpudb.protocol.ShowTypesResponse;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GPUdb {

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private final String url;

    public GPUdb(String url) {
        this.url = url;
    }

    public ShowTypesResponse showTypes(String typeId, String label, Map<String, String> options) throws IOException {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("type_id", typeId);
        request.put("label", label);
        request.put("options", options);
        return post("/show/types", request, ShowTypesResponse.class);
    }

    public ShowTableResponse showTable(String tableName, Map<String, String> options) throws IOException {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("table_name", tableName);
        request.put("options", options);
        return post("/show/table", request, ShowTableResponse.class);
    }

    private <T> T post(String endpoint, Map<String, Object> request, Class<T> responseClass) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(GSON.toJson(request).getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 becomes an IOException naming just the URL and status, and the
        // store's error message in the body is never read, whereas the GPUdb client raises a
        // GPUdbException carrying that message.
        if (connection.getResponseCode() != 200) {
            throw new IOException(url + endpoint + " answered " + connection.getResponseCode());
        }
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(in, responseClass);
        }
    }
}
