// Stand-in for the outside chat server, used by tests and the start command; answers from what it is sent and from its data file.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static final Pattern CONVERSATION = Pattern.compile("/visitor/v2/[^/]+/conversations/([^/]+)(/[a-z]+)?");
    private static final Pattern ACTIONS = Pattern.compile("/visitor/v2/[^/]+/visitors/([^/]+)/actions");

    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject data;
    private final JsonObject state = new JsonObject();
    private final Map<String, byte[]> files = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    private StandInServer(int port, File dataFile) throws IOException {
        data = dataFile != null ? JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject() : new JsonObject();
        for (String key : new String[]{"messages", "uploads"}) {
            state.add(key, new JsonObject());
        }
        for (String key : new String[]{"logs", "actions", "joins"}) {
            state.add(key, new JsonArray());
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start(int port, File dataFileOrNull) {
        try {
            return new StandInServer(port, dataFileOrNull);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized JsonObject state() {
        return state.deepCopy();
    }

    /** Arguments: port (default 8089) and data file (optional). Runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? new File(args[1]) : null);
        System.out.println("Stand-in server at " + server.url());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean post = "POST".equals(exchange.getRequestMethod());
            Matcher conversation = CONVERSATION.matcher(path);
            Matcher actions = ACTIONS.matcher(path);
            synchronized (this) {
                if (path.equals("/_stub/state")) {
                    send(exchange, 200, state);
                } else if (path.endsWith("/fetchvisitorconfigurations.ls")) {
                    send(exchange, data.has("forms") ? 200 : 404, data.get("forms"));
                } else if (path.matches("/visitor/v2/[^/]+/apps/[^/]+/presence")) {
                    send(exchange, data.has("presence") ? 200 : 404, data.get("presence"));
                } else if (path.matches("/visitor/v2/[^/]+/logs") && post) {
                    state.getAsJsonArray("logs").add(json(body).get("logs"));
                    send(exchange, 200, new JsonObject());
                } else if (actions.matches() && post) {
                    JsonObject action = json(body);
                    action.addProperty("visitor_id", actions.group(1));
                    state.getAsJsonArray("actions").add(action);
                    send(exchange, 200, new JsonObject());
                } else if (conversation.matches()) {
                    conversation(exchange, conversation.group(1), conversation.group(2), post, query, body);
                } else {
                    send(exchange, 404, null);
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 400, null);
        }
    }

    private void conversation(HttpExchange exchange, String id, String action, boolean post, Map<String, String> query, byte[] body) throws IOException {
        JsonObject messages = state.getAsJsonObject("messages");
        if (action == null) {
            boolean known = messages.has(id) || data.has("conversations") && data.getAsJsonObject("conversations").has(id);
            JsonObject answer = new JsonObject();
            answer.addProperty("id", id);
            answer.addProperty("status", "open");
            send(exchange, known ? 200 : 404, known ? answer : null);
        } else if (action.equals("/attachments") && post) {
            String fileId = String.valueOf(ids.incrementAndGet());
            JsonObject upload = new JsonObject();
            upload.addProperty("name", query.get("file_name"));
            upload.addProperty("size", body.length);
            state.getAsJsonObject("uploads").add(fileId, upload);
            files.put(fileId, body);
            JsonObject answer = upload.deepCopy();
            answer.addProperty("file_id", fileId);
            send(exchange, 200, answer);
        } else if (action.equals("/download")) {
            byte[] file = files.get(query.getOrDefault("file_id", query.get("url")));
            exchange.sendResponseHeaders(file != null ? 200 : 404, file != null ? file.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file != null ? file : new byte[0]);
            }
        } else if (action.equals("/join") && post) {
            state.getAsJsonArray("joins").add(id);
            send(exchange, 200, new JsonObject());
        } else if (action.equals("/messages") && post) {
            JsonObject message = json(body);
            message.addProperty("message_id", String.valueOf(ids.incrementAndGet()));
            message.addProperty("time", System.currentTimeMillis());
            message.addProperty("sender", "visitor");
            if (!messages.has(id)) {
                messages.add(id, new JsonArray());
            }
            messages.getAsJsonArray(id).add(message);
            JsonObject answer = new JsonObject();
            answer.add("message_id", message.get("message_id"));
            answer.add("time", message.get("time"));
            send(exchange, 200, answer);
        } else if (action.equals("/messages")) {
            long from = Long.parseLong(query.getOrDefault("from", "0"));
            long to = Long.parseLong(query.getOrDefault("to", String.valueOf(Long.MAX_VALUE)));
            JsonArray all = new JsonArray();
            if (data.has("conversations") && data.getAsJsonObject("conversations").has(id)) {
                all.addAll(data.getAsJsonObject("conversations").getAsJsonArray(id));
            }
            if (messages.has(id)) {
                all.addAll(messages.getAsJsonArray(id));
            }
            JsonArray found = new JsonArray();
            for (JsonElement message : all) {
                long time = message.getAsJsonObject().get("time").getAsLong();
                if (time >= from && time <= to) {
                    found.add(message);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("messages", found);
            send(exchange, 200, answer);
        } else {
            send(exchange, 404, null);
        }
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, JsonElement answer) throws IOException {
        byte[] bytes = (answer != null ? answer.toString() : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
