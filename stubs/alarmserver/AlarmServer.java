// Stand-in for the alarm server (a server that commands alarm panels, so it is not rebuilt): it
// answers the app's API from a state that it loads at its start from a JSON file, and changes that
// state as zone bypasses and pgm switches ask. Run: AlarmServer <port> <state.json>.
package alarmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmServer implements HttpHandler {
    private final JsonObject state;
    private final HttpServer server;

    public AlarmServer(int port, String stateFile) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(stateFile), StandardCharsets.UTF_8)) {
            state = new JsonParser().parse(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AlarmServer server = new AlarmServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Alarm server stand-in at http://127.0.0.1:" + server.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        JsonObject reply = answer(exchange.getRequestURI().getPath(), params);
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The reply to one request, or null for an HTTP 404: an unknown address or system.
     */
    private JsonObject answer(String path, Map<String, List<String>> params) {
        if (!state.get("logged_in").getAsBoolean()) {
            JsonObject reply = failure("Not logged in");
            reply.addProperty("logged_in", false);
            return reply;
        }
        JsonArray systems = state.getAsJsonArray("systems");
        switch (path) {
            case "/api/areas": {
                JsonArray areas = new JsonArray();
                for (JsonElement system : systems) {
                    for (JsonElement area : system.getAsJsonObject().getAsJsonArray("areas")) {
                        JsonObject item = new JsonObject();
                        item.add("id", area.getAsJsonObject().get("id"));
                        item.add("name", area.getAsJsonObject().get("name"));
                        areas.add(item);
                    }
                }
                JsonObject reply = success();
                reply.add("areas", areas);
                return reply;
            }
            case "/api/area": {
                JsonObject[] found = find(systems, "areas", first(params, "area_id"));
                if (found == null) {
                    return failure("Unknown area");
                }
                JsonObject reply = success();
                for (Map.Entry<String, JsonElement> field : found[1].entrySet()) {
                    if (!field.getKey().equals("pin") && !field.getKey().equals("zones")) {
                        reply.add(field.getKey(), field.getValue());
                    }
                }
                reply.add("system_id", found[0].get("id"));
                reply.add("area_id", found[1].get("id"));
                return reply;
            }
            case "/api/pgm": {
                JsonObject[] found = find(systems, "pgms", first(params, "pgm_id"));
                return found == null ? failure("Unknown pgm") : pgmReply(found);
            }
            case "/api/pgm/set": {
                JsonArray system = system(systems, params);
                if (system == null) {
                    return null;
                }
                JsonObject[] found = find(system, "pgms", first(params, "pgm_id"));
                if (found == null) {
                    return failure("Unknown pgm");
                }
                if (!found[1].get("enabled").getAsBoolean()) {
                    return failure("The pgm is disabled");
                }
                found[1].addProperty("on", !found[1].get("on").getAsBoolean());
                return pgmReply(found);
            }
            case "/api/bypass": {
                JsonArray system = system(systems, params);
                if (system == null) {
                    return null;
                }
                JsonObject[] found = find(system, "areas", first(params, "area_id"));
                if (found == null) {
                    return failure("Unknown area");
                }
                if (!found[1].get("pin").getAsString().equals(first(params, "pin"))) {
                    return failure("Wrong PIN");
                }
                List<JsonObject> zones = new ArrayList<>();
                for (String zoneId : params.getOrDefault("zones", new ArrayList<>())) {
                    JsonObject zone = byId(found[1].getAsJsonArray("zones"), zoneId);
                    if (zone == null) {
                        return failure("Unknown zone " + zoneId);
                    }
                    zones.add(zone);
                }
                for (JsonObject zone : zones) {
                    zone.addProperty("bypassed", true);
                }
                return success();
            }
            default:
                return null;
        }
    }

    private static JsonObject pgmReply(JsonObject[] found) {
        JsonObject reply = success();
        for (String field : new String[]{"on", "enabled", "name", "icon"}) {
            reply.add(field, found[1].get(field));
        }
        reply.add("system_id", found[0].get("id"));
        return reply;
    }

    /**
     * The request's system alone, in a list for find(), or null when the server has none of that id.
     */
    private static JsonArray system(JsonArray systems, Map<String, List<String>> params) {
        JsonObject system = byId(systems, first(params, "system_id"));
        if (system == null) {
            return null;
        }
        JsonArray only = new JsonArray();
        only.add(system);
        return only;
    }

    /**
     * The system and the item of that id in its list ("areas" or "pgms"), or null.
     */
    private static JsonObject[] find(JsonArray systems, String list, String id) {
        for (JsonElement system : systems) {
            JsonObject item = byId(system.getAsJsonObject().getAsJsonArray(list), id);
            if (item != null) {
                return new JsonObject[]{system.getAsJsonObject(), item};
            }
        }
        return null;
    }

    private static JsonObject byId(JsonArray items, String id) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("logged_in", true);
        return reply;
    }

    private static JsonObject failure(String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("error", error);
        reply.addProperty("logged_in", true);
        return reply;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private static void parse(String form, Map<String, List<String>> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
            params.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), k -> new ArrayList<>()).add(value);
        }
    }
}
