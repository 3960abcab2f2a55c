// Stand-in for the Helios analytics gateway, the server behind HeliosClient: an API gateway in
// front of a record stream. It runs on loopback for the example and the tests.
package com.privera.helios.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves PUT /prod/streams/{app-id}/events: with the accepted x-api-key, each record of the
 * Ledger body is appended to the app's stream with the next sequence number, and the reply
 * tells each record's sequence number and shard, in the order sent.
 */
public class HeliosGateway {
    private static final String SHARD_ID = "shardId-000000000000";

    private final HttpServer server;
    private final String acceptedApiKey;
    private final Map<String, List<JsonObject>> streams = new HashMap<>();

    /** Starts listening on loopback; port 0 takes any free one. */
    public HeliosGateway(int port, String acceptedApiKey) throws IOException {
        this.acceptedApiKey = acceptedApiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/prod";
    }

    /** The records that the app's stream holds, oldest first: each sent record and its "SequenceNumber". */
    public synchronized List<JsonObject> stream(String appId) {
        return new ArrayList<>(streams.getOrDefault(appId, List.of()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 5 || !path[1].equals("prod") || !path[2].equals("streams") || !path[4].equals("events")) {
            reply(exchange, 404, message("Not found"));
        } else if (!"PUT".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, message("Method not allowed"));
        } else if (!acceptedApiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            reply(exchange, 403, message("Forbidden"));
        } else {
            JsonArray events = events(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (events == null) {
                reply(exchange, 400, message("The body is not a ledger of events"));
            } else {
                reply(exchange, 200, append(path[3], events));
            }
        }
    }

    /** The body's "Events", or null when it isn't a ledger whose every item holds an "Event" object. */
    private static JsonArray events(String body) {
        try {
            JsonElement ledger = JsonParser.parseString(body);
            JsonElement events = ledger.isJsonObject() ? ledger.getAsJsonObject().get("Events") : null;
            if (events == null || !events.isJsonArray()) {
                return null;
            }
            for (JsonElement item : events.getAsJsonArray()) {
                if (!item.isJsonObject() || !(item.getAsJsonObject().get("Event") instanceof JsonObject)) {
                    return null;
                }
            }
            return events.getAsJsonArray();
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    private synchronized JsonObject append(String appId, JsonArray events) {
        List<JsonObject> stream = streams.computeIfAbsent(appId, id -> new ArrayList<>());
        JsonArray records = new JsonArray();
        for (JsonElement item : events) {
            int sequenceNumber = stream.size() + 1;
            JsonObject stored = item.getAsJsonObject().deepCopy();
            stored.addProperty("SequenceNumber", sequenceNumber);
            stream.add(stored);
            JsonObject record = new JsonObject();
            record.addProperty("SequenceNumber", sequenceNumber);
            record.addProperty("ShardId", SHARD_ID);
            records.add(record);
        }
        JsonObject response = new JsonObject();
        response.addProperty("FailedRecordCount", 0);
        response.add("Records", records);
        return response;
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
