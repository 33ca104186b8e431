// Stand-in for the MDM server (a server that commands other machines, not rebuilt here): a small HTTP server on
// 127.0.0.1 that answers the paths the app calls with replies of the plain form the app reads, built from what it
// was sent. It keeps every request it gets, the devices that enrolled, the results of commands under their message
// ids, and the commands queued for the devices, which reach the app as push messages and through the
// waiting-commands path. It also answers SNTP time requests on a UDP port of its own (ntpAddress()), the time server
// that the app's "ntp.server" setting points at here.
package mdmserver;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MdmServer {

    /** One request as the server got it. */
    public static class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String authorization;
        public final String body;

        Received(String method, String path, String query, String authorization, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    private static final Pattern DEVICE_PATH = Pattern.compile("/devices/([^/]+)/([^/]+)(?:/(.+))?");

    private HttpServer http;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> results = new ConcurrentHashMap<>();
    private final List<JsonObject> messages = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private final List<JsonObject> waitingCommands = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final JsonArray customers = new JsonArray();
    private final Map<String, JsonObject> policies = new ConcurrentHashMap<>();
    private JsonObject settings = new JsonObject();
    private final DatagramSocket ntp;

    /** Port 0 takes a free one; the setting {@code mdm.server.port} names a fixed one. */
    public MdmServer() throws IOException {
        this(Integer.getInteger("mdm.server.port", 0));
    }

    public MdmServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        ntp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread time = new Thread(this::answerTime, "sntp");
        time.setDaemon(true);
        time.start();
    }

    /** Where it answers SNTP, as "host:port", for the app's "ntp.server" setting. */
    public String ntpAddress() {
        return "127.0.0.1:" + ntp.getLocalPort();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Stops answering HTTP; its time server, a machine of its own elsewhere, goes on answering. */
    public void stop() {
        http.stop(0);
    }

    /** Answers each SNTP request (RFC 4330) with this machine's clock, as a stratum 1 server. */
    private void answerTime() {
        byte[] request = new byte[48];
        while (!ntp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                ntp.receive(packet);
                byte[] reply = new byte[48];
                reply[0] = (4 << 3) | 4;
                reply[1] = 1;
                // Originate time: the client's transmit time, as it sent it.
                System.arraycopy(request, 40, reply, 24, 8);
                long now = System.currentTimeMillis();
                putTime(reply, 32, now);
                putTime(reply, 40, now);
                ntp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void putTime(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + 2208988800L;
        long fraction = ((millis % 1000) << 32) / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    /** Answers again on the same port after stop(), with all it holds: a server back after an outage. */
    public void restart() throws IOException {
        int port = http.getAddress().getPort();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void addUser(String name, String password) {
        users.put(name, password);
    }

    /** Every token it issued expires, as the server's JWTs do at the end of their lifetime. */
    public void expireTokens() {
        tokens.clear();
    }

    /** A sign-in token for a user, as the server puts it into a provisioning QR code. */
    public String issueToken(String user) {
        return signedIn(user).get("token").getAsString();
    }

    /** The settings every enrolled device gets (the "data" of the enrollment reply and of defaultsettings). */
    public void setSettings(JsonObject settings) {
        this.settings = settings;
    }

    public void addCustomer(JsonObject customer) {
        synchronized (customers) {
            customers.add(customer);
        }
    }

    /** A policy the server keeps, under its "_id", as the devices fetch it. */
    public void addPolicy(JsonObject policy) {
        policies.put(policy.get("_id").getAsString(), policy);
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The last request to a path that starts with the given text, or null. */
    public Received last(String method, String pathPrefix) {
        List<Received> all = received();
        for (int i = all.size() - 1; i >= 0; i--) {
            Received r = all.get(i);
            if (r.method.equals(method) && r.path.startsWith(pathPrefix)) {
                return r;
            }
        }
        return null;
    }

    public JsonObject device(String udid) {
        return devices.get(udid);
    }

    public Map<String, JsonObject> devices() {
        return devices;
    }

    /** The result the device posted for a command, under the command's message id, or null. */
    public JsonObject result(String messageId) {
        return results.get(messageId);
    }

    /**
     * Queues a command for the devices: it waits on the waiting-commands path until a result comes for it.
     * Returns the command as the device gets it ("_id", "commandType", "commandData" as JSON text, "userName").
     */
    public JsonObject queueCommand(String type, JsonObject data, String userName) {
        JsonObject command = new JsonObject();
        command.addProperty("_id", UUID.randomUUID().toString().replace("-", ""));
        command.addProperty("commandType", type);
        if (data != null) {
            command.addProperty("commandData", data.toString());
        }
        if (userName != null) {
            command.addProperty("userName", userName);
        }
        waitingCommands.add(command);
        return command;
    }

    /** The push message of a queued command, as the push service hands it to the app's receiver. */
    public static Intent pushIntent(Context context, String type, JsonObject command) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra("message_type", "gcm");
        intent.putExtra("type", type);
        intent.putExtra("deviceCommand", command.toString());
        return intent;
    }

    /** Queues a command and sends it to the app as a push message. */
    public JsonObject push(Context context, String type, JsonObject data, String userName) {
        JsonObject command = queueCommand(type, data, userName);
        context.sendOrderedBroadcast(pushIntent(context, type, command), null);
        return command;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Received request = new Received(method, path, exchange.getRequestURI().getQuery(), auth, body);
        received.add(request);
        try {
            answer(exchange, request);
        } catch (RuntimeException e) {
            reply(exchange, 400, envelope("error", e.toString(), JsonNull.INSTANCE));
        }
    }

    private void answer(HttpExchange exchange, Received r) throws IOException {
        String path = r.path;
        if (path.equals("/") && r.method.equals("GET")) {
            // The connection check of the dashboard asks the server's address itself, without signing in.
            reply(exchange, 200, envelope("success", null, JsonNull.INSTANCE));
        } else if (path.equals("/mdmVersion")) {
            JsonObject version = new JsonObject();
            version.addProperty("version", "1");
            reply(exchange, 200, version);
        } else if (path.equals("/") && r.method.equals("GET")) {
            // The server's address itself, which the app's connection check opens.
            reply(exchange, 200, envelope("success", null, JsonNull.INSTANCE));
        } else if (path.equals("/auth/signin")) {
            JsonObject body = r.json();
            String user = body.get("username").getAsString();
            String password = body.has("password") && !body.get("password").isJsonNull() ? body.get("password").getAsString() : null;
            if (password == null || !password.equals(users.get(user))) {
                reply(exchange, 401, envelope("fail", users.containsKey(user) ? "Invalid Credentials" : "User is not found", JsonNull.INSTANCE));
                return;
            }
            reply(exchange, 200, signedIn(user));
        } else if (path.equals("/qrcode/signin")) {
            String user = userOf(r);
            if (user == null) {
                reply(exchange, 401, envelope("fail", "jwt expired", JsonNull.INSTANCE));
                return;
            }
            reply(exchange, 200, signedIn(user));
        } else if (userOf(r) == null && !path.equals("/devices/logout")) {
            reply(exchange, 401, envelope("fail", "jwt expired", JsonNull.INSTANCE));
        } else if (path.equals("/devices") && r.method.equals("POST")) {
            JsonObject body = r.json();
            body.addProperty("userName", userOf(r));
            devices.put(body.get("udid").getAsString(), body);
            reply(exchange, 200, envelope("success", null, settings));
        } else if (path.equals("/devices/logout")) {
            if (r.authorization != null) {
                tokens.remove(r.authorization.replace("Bearer ", ""));
            }
            reply(exchange, 200, envelope("success", null, JsonNull.INSTANCE));
        } else if (DEVICE_PATH.matcher(path).matches()) {
            Matcher m = DEVICE_PATH.matcher(path);
            m.matches();
            JsonObject device = devices.get(m.group(1));
            if (device == null) {
                reply(exchange, 400, envelope("error", "Device Could Not Be Found", JsonNull.INSTANCE));
            } else if (m.group(2).equals("defaultsettings")) {
                reply(exchange, 200, envelope("success", null, settings));
            } else {
                // androidPushId, enterpriseDeviceId, appInstalled/{package}: kept on the device.
                device.add(m.group(3) == null ? m.group(2) : m.group(2) + "/" + m.group(3),
                        r.body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(r.body));
                reply(exchange, 200, envelope("success", null, JsonNull.INSTANCE));
            }
        } else if (path.equals("/locations") && r.method.equals("GET")) {
            synchronized (customers) {
                reply(exchange, 200, customers.deepCopy());
            }
        } else if (path.equals("/locations")) {
            JsonObject customer = r.json();
            if (!customer.has("_id")) {
                customer.addProperty("_id", UUID.randomUUID().toString().replace("-", ""));
            }
            addCustomer(customer);
            reply(exchange, 200, customer);
        } else if (path.equals("/textmessages") && r.method.equals("GET")) {
            JsonArray inbox = new JsonArray();
            synchronized (messages) {
                for (JsonObject message : messages) {
                    if (message.has("toUserName") && message.get("toUserName").getAsString().equals(userOf(r))) {
                        inbox.add(message.deepCopy());
                    }
                }
            }
            reply(exchange, 200, inbox);
        } else if (path.startsWith("/policies/") && r.method.equals("GET")) {
            JsonObject policy = policies.get(path.substring("/policies/".length()));
            if (policy == null) {
                reply(exchange, 404, envelope("fail", "Policy not found", JsonNull.INSTANCE));
            } else {
                reply(exchange, 200, policy);
            }
        } else if (path.startsWith("/textmessages/") && path.contains("/files/") && r.method.equals("GET")) {
            String file = files.get(path.substring(path.indexOf("/files/") + "/files/".length()));
            if (file == null) {
                reply(exchange, 404, envelope("fail", "File not found", JsonNull.INSTANCE));
            } else {
                byte[] bytes = file.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } else if (path.startsWith("/textmessages") && r.method.equals("POST")) {
            // A sent message (with or without attachment) is kept under a new id, which the reply names, with the
            // time the server got it; an attachment is kept under an id of its own.
            JsonObject message = path.equals("/textmessages") ? r.json()
                    : multipart(r.body, exchange.getRequestHeaders().getFirst("Content-Type"));
            String id = UUID.randomUUID().toString().replace("-", "");
            message.addProperty("_id", id);
            // The time with a numeric offset: the test JVM's date parser, unlike the device's, reads no "+00:00",
            // which the app makes of a trailing "Z".
            message.addProperty("sentAt", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                    .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now()));
            if (message.has("file")) {
                String fileId = UUID.randomUUID().toString().replace("-", "");
                files.put(fileId, message.remove("file").getAsString());
                message.addProperty("fileId", fileId);
            }
            messages.add(message);
            JsonObject data = new JsonObject();
            JsonArray ids = new JsonArray();
            ids.add(id);
            data.add("messageIdsFromServer", ids);
            reply(exchange, 200, envelope("success", null, data));
        } else if (path.equals("/contacts")) {
            reply(exchange, 200, contacts());
        } else if (path.startsWith("/commands/") && r.method.equals("GET")) {
            String id = path.substring("/commands/".length());
            JsonObject command = null;
            synchronized (waitingCommands) {
                for (JsonObject c : waitingCommands) {
                    if (c.get("_id").getAsString().equals(id)) {
                        command = c;
                    }
                }
            }
            if (command == null) {
                reply(exchange, 400, envelope("fail", "Command not found", JsonNull.INSTANCE));
            } else {
                reply(exchange, 200, command);
            }
        } else if (path.startsWith("/commands/") && path.endsWith("/result")) {
            String id = path.substring("/commands/".length(), path.length() - "/result".length());
            results.put(id, r.json());
            synchronized (waitingCommands) {
                waitingCommands.removeIf(c -> c.get("_id").getAsString().equals(id));
            }
            reply(exchange, 200, envelope("success", null, JsonNull.INSTANCE));
        } else {
            // Uploads, manual commands, messages, violations, policy updates: kept, and acknowledged.
            reply(exchange, 200, envelope("success", null, JsonNull.INSTANCE));
        }
    }

    private JsonObject signedIn(String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        result.addProperty("noUserToken", token);
        return result;
    }

    /** By the bearer token, or by the "authToken" query parameter that the app's downloads carry. */
    private String userOf(Received r) {
        if (r.authorization == null && r.query != null) {
            for (String parameter : r.query.split("&")) {
                if (parameter.startsWith("authToken=")) {
                    return tokens.get(parameter.substring("authToken=".length()));
                }
            }
        }
        return r.authorization == null ? null : tokens.get(r.authorization.replace("Bearer ", ""));
    }

    /** Every user with the devices it enrolled and their public keys. */
    private JsonArray contacts() {
        Map<String, JsonObject> byUser = new java.util.TreeMap<>();
        for (JsonObject device : devices.values()) {
            String user = device.has("userName") ? device.get("userName").getAsString() : "";
            JsonObject contact = byUser.get(user);
            if (contact == null) {
                contact = new JsonObject();
                contact.addProperty("userName", user);
                contact.add("devices", new JsonArray());
                byUser.put(user, contact);
            }
            JsonObject entry = new JsonObject();
            entry.add("udid", device.get("udid"));
            entry.add("publicKey", device.get("deviceKey"));
            contact.getAsJsonArray("devices").add(entry);
        }
        JsonArray all = new JsonArray();
        for (JsonObject contact : byUser.values()) {
            all.add(contact);
        }
        return all;
    }

    /** The parts of a multipart form as fields (JSON parts as JSON); a file part gives "file" (its content) and "fileName". */
    private static JsonObject multipart(String body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        JsonObject fields = new JsonObject();
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find()) {
                continue;
            }
            String value = part.substring(split + 4);
            value = value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
            if (part.substring(0, split).contains("application/json")) {
                fields.add(name.group(1), JsonParser.parseString(value));
            } else {
                fields.addProperty(name.group(1), value);
            }
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, split));
            if (fileName.find()) {
                fields.addProperty("fileName", fileName.group(1));
            }
        }
        return fields;
    }

    private static JsonObject envelope(String status, String message, JsonElement data) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        if (message != null) {
            result.addProperty("message", message);
        }
        result.add("data", data);
        return result;
    }

    private static void reply(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
