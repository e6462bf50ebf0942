// Stand-in for the irrigation web service the app talks to (ToroAPI, under .../app/api/): the real
// one commands irrigation controllers and can't be had here. A plain HTTP server on 127.0.0.1 that
// serves the sample data of toro-data.json: it checks credentials and tokens, answers each list
// path with the rows whose parent id is the one in the path, and answers commands with 1, or 0 when
// their ids name no course or station of the data. The commands it got are kept for a run or test
// to read.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ToroService {
    public static final Path DATA = Paths.get("stubs/server/toro-data.json");

    /** List paths: the table each serves and the key of the parent id its path names. */
    private static final Map<String, String[]> LISTS = new LinkedHashMap<>();

    static {
        LISTS.put("/Holes/", new String[] {"Holes", "courseID"});
        LISTS.put("/Areas/", new String[] {"Areas", "holeID"});
        LISTS.put("/Groups/", new String[] {"Groups", "courseID"});
        LISTS.put("/Satellites/", new String[] {"Satellites", "GroupID"});
        LISTS.put("/Stations/holearea/", new String[] {"Stations", "HoleAreaID"});
        LISTS.put("/Stations/groupsat/", new String[] {"Stations", "SatelliteID"});
        LISTS.put("/Stations/", new String[] {"Stations", "CourseID"});
        LISTS.put("/StationLocations/", new String[] {"StationLocations", "CourseID"});
    }

    private final JsonObject data;
    private final HttpServer server;
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private final List<String[]> commands = Collections.synchronizedList(new ArrayList<String[]>());

    public ToroService(Path dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/api/", this::handle);
        server.start();
    }

    /** The base URL for the app's torolynxmap.baseUrl setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
    }

    /** Bodies of the commands received on a path such as "/ManualCmd", oldest first. */
    public List<JsonObject> getCommands(String path) {
        List<JsonObject> result = new ArrayList<>();
        synchronized (commands) {
            for (String[] command : commands) {
                if (command[0].equals(path)) {
                    result.add(JsonParser.parseString(command[1]).getAsJsonObject());
                }
            }
        }
        return result;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/app/api".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/token") && exchange.getRequestMethod().equals("POST")) {
            JsonObject user = checkCredentials(body);
            if (user == null) {
                send(exchange, 401, null);
            } else {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                send(exchange, 200, new Gson().toJson(token));
            }
            return;
        }

        String token = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject user = token == null ? null : tokens.get(token);
        if (user == null) {
            send(exchange, 401, null);
        } else if (path.equals("/Ping")) {
            send(exchange, 200, null);
        } else if (path.equals("/HasMap")) {
            send(exchange, 200, String.valueOf(user.get("hasMap").getAsBoolean()));
        } else if (path.equals("/Courses")) {
            send(exchange, 200, data.get("Courses").toString());
        } else if (path.equals("/GlobalCmd") || path.equals("/ManualCmd") || path.equals("/HhriCmd")) {
            commands.add(new String[] {path, body});
            String ids = JsonParser.parseString(body).getAsJsonObject().get("Ids").getAsString();
            boolean known = path.equals("/GlobalCmd") ? courseKnown(ids) : path.equals("/ManualCmd") ? stationsKnown(ids) : dialStringKnown(ids);
            send(exchange, 200, known ? "1" : "0");
        } else {
            for (Map.Entry<String, String[]> list : LISTS.entrySet()) {
                if (path.startsWith(list.getKey()) && path.indexOf('/', list.getKey().length()) < 0) {
                    send(exchange, 200, new Gson().toJson(find(list.getValue()[0], list.getValue()[1], path.substring(list.getKey().length()))));
                    return;
                }
            }
            send(exchange, 404, null);
        }
    }

    /** The user whose name and password the base64 "user:pass" Credentials field holds. */
    private JsonObject checkCredentials(String form) {
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2 && URLDecoder.decode(pair[0], StandardCharsets.UTF_8).equals("Credentials")) {
                String decoded = new String(Base64.getMimeDecoder().decode(URLDecoder.decode(pair[1], StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                String[] credentials = decoded.split(":", 2);
                for (JsonElement user : data.getAsJsonArray("users")) {
                    JsonObject candidate = user.getAsJsonObject();
                    if (credentials.length == 2 && candidate.get("username").getAsString().equalsIgnoreCase(credentials[0])
                            && candidate.get("password").getAsString().equals(credentials[1])) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private boolean courseKnown(String systemUniqueId) {
        return !find("Courses", "SystemUniqueID", systemUniqueId).isEmpty();
    }

    private boolean stationsKnown(String systemUniqueIds) {
        for (String id : systemUniqueIds.split(",")) {
            if (find("Stations", "SystemUniqueID", id.trim()).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** "*867" + course id + area (3) + hole (2) + station (2) + value (3) + "#". */
    private boolean dialStringKnown(String dial) {
        if (!dial.matches("\\*867\\d{3,}#")) {
            return false;
        }
        for (JsonElement course : data.getAsJsonArray("Courses")) {
            JsonObject c = course.getAsJsonObject();
            for (JsonObject station : find("Stations", "CourseID", c.get("CourseID").getAsString())) {
                String prefix = "*867" + c.get("SystemUniqueID").getAsString()
                        + String.format("%03d%02d%02d", station.get("HoleAreaID").getAsLong(), station.get("holeNum").getAsInt(), station.get("StationNum").getAsInt());
                if (dial.startsWith(prefix) && dial.length() == prefix.length() + 4) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<JsonObject> find(String table, String key, String value) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement row : data.getAsJsonArray(table)) {
            if (row.getAsJsonObject().get(key).getAsString().equals(value)) {
                result.add(row.getAsJsonObject());
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null || exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
