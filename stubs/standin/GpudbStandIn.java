/*
 * Stand-in for the GPUdb store server, which can't be had here: a small HTTP server that keeps
 * types, tables and records in memory and answers JSON with JSON, for the endpoints that the
 * suite forwards to and reads from. GET /wms answers a blank PNG in place of the renderer.
 * Usage: GpudbStandIn <port>
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class GpudbStandIn {

    private final HttpServer server;
    private final Map<String, JsonObject> types = new LinkedHashMap<String, JsonObject>();
    private final Map<String, String> tableTypes = new LinkedHashMap<String, String>();
    private final Map<String, List<String>> tableRecords = new LinkedHashMap<String, List<String>>();

    public GpudbStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new GpudbStandIn(Integer.parseInt(args[0]));
        System.out.println("GPUdb stand-in listening on port " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if (method.equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else if (method.equals("GET") && path.equals("/wms")) {
                sendImage(exchange);
            } else if (method.equals("POST")) {
                JsonElement body = JsonParser.parseReader(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                // The bare response object is returned with HTTP 200, whereas the store wraps
                // every answer in an envelope with status, message, data_type and data fields.
                send(exchange, 200, answer(path, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject()));
            } else {
                send(exchange, 404, error("No endpoint " + method + " " + path));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private synchronized JsonObject answer(String path, JsonObject request) {
        JsonObject response = new JsonObject();
        String tableName = string(request, "table_name");
        switch (path) {
        case "/create/type": {
            JsonObject type = new JsonObject();
            type.addProperty("type_definition", string(request, "type_definition"));
            type.addProperty("label", string(request, "label"));
            type.add("properties", request.has("properties") ? request.get("properties") : new JsonObject());
            // The id follows from the definition, so every store gives one type the same id.
            String typeId = Integer.toUnsignedString((type.get("type_definition") + "|" + type.get("properties")).hashCode());
            types.put(typeId, type);
            response.addProperty("type_id", typeId);
            break;
        }
        case "/create/table": {
            String typeId = string(request, "type_id");
            if (!types.containsKey(typeId)) {
                throw new IllegalArgumentException("Unknown type id " + typeId);
            }
            tableTypes.put(tableName, typeId);
            tableRecords.putIfAbsent(tableName, new ArrayList<String>());
            response.addProperty("table_name", tableName);
            break;
        }
        case "/insert/records": {
            List<String> records = records(tableName);
            JsonArray list = request.has("list") ? request.getAsJsonArray("list") : new JsonArray();
            for (JsonElement record : list) {
                records.add(record.isJsonPrimitive() ? record.getAsString() : record.toString());
            }
            response.addProperty("count_inserted", list.size());
            break;
        }
        case "/get/records": {
            List<String> records = records(tableName);
            int offset = Math.min(records.size(), request.has("offset") ? request.get("offset").getAsInt() : 0);
            int limit = request.has("limit") ? request.get("limit").getAsInt() : records.size();
            response.addProperty("table_name", tableName);
            response.add("records_json", new Gson().toJsonTree(
                    records.subList(offset, Math.min(records.size(), offset + Math.max(0, limit)))));
            response.addProperty("total_number_of_records", records.size());
            break;
        }
        case "/clear/table":
            records(tableName);
            tableTypes.remove(tableName);
            tableRecords.remove(tableName);
            response.addProperty("table_name", tableName);
            break;
        case "/show/types": {
            String typeId = string(request, "type_id");
            String label = string(request, "label");
            JsonArray ids = new JsonArray(), schemas = new JsonArray(), labels = new JsonArray(), properties = new JsonArray();
            for (Map.Entry<String, JsonObject> type : types.entrySet()) {
                JsonObject t = type.getValue();
                if ((typeId.isEmpty() || typeId.equals(type.getKey())) && (label.isEmpty() || label.equals(t.get("label").getAsString()))) {
                    ids.add(type.getKey());
                    schemas.add(t.get("type_definition"));
                    labels.add(t.get("label"));
                    properties.add(t.get("properties"));
                }
            }
            response.add("type_ids", ids);
            response.add("type_schemas", schemas);
            response.add("labels", labels);
            response.add("properties", properties);
            break;
        }
        case "/show/table": {
            List<String> names = new ArrayList<String>(tableName.isEmpty() ? tableRecords.keySet() : Collections.singletonList(tableName));
            JsonArray tableNames = new JsonArray(), descriptions = new JsonArray(), labels = new JsonArray(), sizes = new JsonArray();
            long total = 0;
            for (String name : names) {
                int size = records(name).size();
                tableNames.add(name);
                descriptions.add(new JsonArray());
                labels.add(types.get(tableTypes.get(name)).get("label"));
                sizes.add(size);
                total += size;
            }
            response.add("table_names", tableNames);
            response.add("table_descriptions", descriptions);
            response.add("type_labels", labels);
            response.add("sizes", sizes);
            response.addProperty("total_size", total);
            break;
        }
        default:
            throw new IllegalArgumentException("Unknown endpoint " + path);
        }
        return response;
    }

    private List<String> records(String tableName) {
        List<String> records = tableRecords.get(tableName);
        if (records == null) {
            throw new IllegalArgumentException("Table " + tableName + " does not exist");
        }
        return records;
    }

    private static String string(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", "ERROR");
        error.addProperty("message", message);
        return error;
    }

    private static void sendImage(HttpExchange exchange) throws IOException {
        int width = 1, height = 1;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue[0].equalsIgnoreCase("WIDTH")) width = Integer.parseInt(keyValue[1]);
            if (keyValue[0].equalsIgnoreCase("HEIGHT")) height = Integer.parseInt(keyValue[1]);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
