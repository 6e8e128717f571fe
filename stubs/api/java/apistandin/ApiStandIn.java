// A small working stand-in for the app's company REST server, which can't be had here.
// The tests start it, and it can be run by hand (main). State lives in memory, seeded from
// seed.json (classpath resource /apistandin/seed.json); reset() reloads it. Calls are answered
// one at a time under this object's lock, so a test that holds the lock holds back the answers.
package apistandin;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToIntFunction;

public final class ApiStandIn {

    public static final int DEFAULT_PORT = 8734;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter UTC_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm").withZone(ZoneId.systemDefault());
    private static final String OFFICE = "Office";

    /** A failed call: answered as HTTP 200 {"Error":{"Message":...}}. */
    @SuppressWarnings("serial")
    private static final class ApiError extends RuntimeException {
        ApiError(String message) { super(message, null, false, false); }
    }

    private static final class Customer {
        final int id;
        final String company, hoursKey;
        final double radiusMiles;
        final Map<Integer, Employee> employees = new LinkedHashMap<>();
        final Map<Integer, Client> clients = new LinkedHashMap<>();

        Customer(JsonObject j) {
            id = j.get("CustomerID").getAsInt();
            company = str(j, "CompanyName");
            hoursKey = str(j, "HoursKey");
            radiusMiles = j.get("ClientRadiusMiles").getAsDouble();
        }
    }

    private static final class Employee {
        final int id, messaging;
        final String first, last, email, pin;
        final boolean offlineMode, askQuestions;
        Integer availableStatus;   // null: no on-call feature
        Instant availableTo;
        String deviceId;

        Employee(JsonObject j, Instant now) {
            id = j.get("EmployeeID").getAsInt();
            first = str(j, "FirstName");
            last = str(j, "LastName");
            email = str(j, "Email");
            pin = str(j, "Pin");
            messaging = j.get("Messaging").getAsInt();
            offlineMode = j.get("OfflineMode").getAsBoolean();
            askQuestions = j.get("AskQuestions").getAsBoolean();
            availableStatus = str(j, "AvailableStatus") == null ? null : j.get("AvailableStatus").getAsInt();
            if (availableStatus != null && availableStatus == 1 && j.has("AvailableHours")) {
                availableTo = now.plus(hours(j.get("AvailableHours").getAsDouble()));
            }
        }

        String name() { return first + " " + last; }

        boolean onCallNow() {
            return availableStatus != null && availableStatus == 1
                    && availableTo != null && availableTo.isAfter(Instant.now());
        }
    }

    private static final class Client {
        final int id;
        final JsonObject data;   // the seed entry: names, address, position, options
        final Map<Integer, JsonArray> serviceTypeOptions = new HashMap<>();
        final List<Note> notes = new ArrayList<>();

        Client(JsonObject j) {
            id = j.get("ClientID").getAsInt();
            data = j;
            for (Map.Entry<String, JsonElement> s : j.getAsJsonObject("ServiceTypeOptions").entrySet()) {
                serviceTypeOptions.put(Integer.parseInt(s.getKey()), s.getValue().getAsJsonArray());
            }
            for (JsonElement n : j.getAsJsonArray("Notes")) notes.add(new Note(n.getAsJsonObject()));
        }
    }

    private static final class Note {
        final int id;
        final String fromUser, text;
        final Set<String> readBy = new HashSet<>();   // lower-cased caregiver names

        Note(JsonObject j) {
            id = j.get("MessageID").getAsInt();
            fromUser = str(j, "FromUser");
            text = str(j, "Text");
        }
    }

    private static final class Message {
        final int id, customerId, fromId, toId;
        final String fromName, toName, text;
        final Instant time;
        boolean unread;

        Message(int id, int customerId, int fromId, String fromName, int toId, String toName, String text,
                Instant time, boolean unread) {
            this.id = id; this.customerId = customerId; this.fromId = fromId; this.fromName = fromName;
            this.toId = toId; this.toName = toName; this.text = text; this.time = time; this.unread = unread;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<Integer, Customer> customers = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private int lastMessageId;

    private ApiStandIn(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    public static ApiStandIn start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService executor = Executors.newCachedThreadPool();
            ApiStandIn api = new ApiStandIn(http, executor);
            api.reset();
            http.createContext("/", api::handle);
            http.setExecutor(executor);
            http.start();
            return api;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("API stand-in on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    public synchronized List<JsonObject> received(String path) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : received.getOrDefault(trimSlashes(path), List.of())) out.add(o.deepCopy());
        return out;
    }

    public synchronized void reset() {
        customers.clear();
        messages.clear();
        received.clear();
        lastMessageId = 0;
        JsonObject seed;
        try (InputStream in = ApiStandIn.class.getResourceAsStream("/apistandin/seed.json")) {
            if (in == null) throw new IllegalStateException("resource /apistandin/seed.json not on the classpath");
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Instant now = Instant.now();
        for (JsonElement ce : seed.getAsJsonArray("Customers")) {
            JsonObject cj = ce.getAsJsonObject();
            Customer c = new Customer(cj);
            customers.put(c.id, c);
            for (JsonElement e : cj.getAsJsonArray("Employees")) {
                Employee emp = new Employee(e.getAsJsonObject(), now);
                c.employees.put(emp.id, emp);
            }
            for (JsonElement e : cj.getAsJsonArray("Clients")) {
                Client cl = new Client(e.getAsJsonObject());
                c.clients.put(cl.id, cl);
            }
            for (JsonElement e : cj.getAsJsonArray("Messages")) {
                JsonObject mj = e.getAsJsonObject();
                int from = mj.get("FromID").getAsInt(), to = mj.get("ToID").getAsInt();
                Message m = new Message(mj.get("MessageID").getAsInt(), c.id, from, partyName(c, from),
                        to, partyName(c, to), str(mj, "Notes"),
                        now.minus(Duration.ofMinutes(mj.get("MinutesAgo").getAsLong())), mj.get("Unread").getAsBoolean());
                messages.add(m);
                lastMessageId = Math.max(lastMessageId, m.id);
            }
        }
    }

    private static String partyName(Customer c, int id) {
        return id == 0 ? OFFICE : c.employees.get(id).name();
    }

    private static Duration hours(double h) {
        return Duration.ofMillis(Math.round(h * 3_600_000d));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = trimSlashes(ex.getRequestURI().getPath());
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            JsonElement answer;
            synchronized (this) {
                try {
                    JsonObject params = method.equals("POST") ? parseBody(raw, path) : query(ex.getRequestURI().getRawQuery());
                    answer = route(method + " " + path, params);
                    if (answer == null) {
                        status = 404;
                        answer = error("Not found: " + method + " /" + path);
                    }
                } catch (ApiError e) {
                    answer = error(e.getMessage());
                } catch (RuntimeException e) {
                    answer = error("Server error: " + e);
                }
            }
            byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    /** Parses a POST body and records it under its path, whatever the outcome of the call. */
    private JsonObject parseBody(String raw, String path) {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(raw);
        } catch (RuntimeException e) {
            throw new ApiError("Malformed JSON.");
        }
        if (!parsed.isJsonObject()) throw new ApiError("Malformed JSON.");
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(parsed.getAsJsonObject().deepCopy());
        return parsed.getAsJsonObject();
    }

    /** Query parameters as a JsonObject of strings, so body and query share the accessors below. */
    private static JsonObject query(String rawQuery) {
        JsonObject params = new JsonObject();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.addProperty(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String trimSlashes(String p) {
        String s = p == null ? "" : p;
        while (s.startsWith("/")) s = s.substring(1);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** A JsonObject from alternating keys and values (null becomes JSON null). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    private static JsonObject error(String message) {
        return obj("Error", obj("Message", message));
    }

    private static JsonObject success() {
        return obj("Success", true);
    }

    // ---------------------------------------------------------------- parameters and auth

    private static double num(JsonObject p, String key) {
        JsonElement e = p.get(key);
        if (e == null || e.isJsonNull()) throw new ApiError("Missing " + key + ".");
        try {
            return e.getAsDouble();   // also parses numeric strings, e.g. "101.0"
        } catch (RuntimeException x) {
            throw new ApiError("Invalid " + key + ".");
        }
    }

    private static int integer(JsonObject p, String key) {
        return (int) num(p, key);
    }

    /** The string value, or null when absent or null. */
    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String requiredStr(JsonObject p, String key) {
        String s = str(p, key);
        if (s == null || s.isEmpty()) throw new ApiError("Missing " + key + ".");
        return s;
    }

    private Customer customer(JsonObject p) {
        Customer c = customers.get(integer(p, "CustomerID"));
        if (c == null) throw new ApiError("Unknown customer.");
        return c;
    }

    private static Employee employee(Customer c, JsonObject p) {
        Employee e = c.employees.get(integer(p, "EmployeeID"));
        if (e == null) throw new ApiError("Unknown employee.");
        return e;
    }

    /** The calling employee, identified by CustomerID and Pin. */
    private Employee byPin(JsonObject p) {
        Customer c = customers.get(integer(p, "CustomerID"));
        String pin = str(p, "Pin");
        if (c != null && pin != null) {
            for (Employee e : c.employees.values()) if (e.pin.equals(pin)) return e;
        }
        throw new ApiError("Invalid credentials.");
    }

    private static Client client(Customer c, JsonObject p) {
        Client cl = c.clients.get(integer(p, "ClientID"));
        if (cl == null) throw new ApiError("Unknown client.");
        return cl;
    }

    // ---------------------------------------------------------------- endpoints

    private JsonElement route(String call, JsonObject p) {
        switch (call) {
            case "POST api/caregiver/login": return login(p);
            case "GET api/caregiver/clients": return clients(p);
            case "POST api/caregiver/arrival": return visit(p);
            case "POST api/caregiver/departure": return visit(p);
            case "GET api/caregiver/menu-options": return menuOptions(p);
            case "GET api/caregiver/service-type-options": return serviceTypeOptions(p);
            case "GET api/notes/clients": return notes(p);
            case "POST api/notes/client/read": return readNote(p);
            case "POST api/caregiver/arrival/questions": return questions(p);
            case "POST api/availability/available": return availability(p, true);
            case "POST api/availability/unavailable": return availability(p, false);
            case "GET api/caregiver/on-call": return onCall(p);
            case "POST api/caregiver/messages/caregiver/send": return sendFromCaregiver(p);
            case "POST api/caregiver/messages/supervisor/send": return sendFromSupervisor(p);
            case "GET api/caregiver/messages/caregiver": return caregiverThread(p);
            case "GET api/caregiver/messages/supervisor": return supervisorThread(p);
            case "GET api/caregiver/messages/caregiver/count": return counts(p, false);
            case "GET api/caregiver/messages/supervisor/count": return counts(p, true);
            case "POST api/caregiver/messages/read": return readMessage(p);
            default: return null;
        }
    }

    private JsonElement login(JsonObject p) {
        String email = requiredStr(p, "Email");
        String pin = requiredStr(p, "Pin");
        for (Customer c : customers.values()) {
            for (Employee e : c.employees.values()) {
                if (!e.email.equalsIgnoreCase(email) || !e.pin.equals(pin)) continue;
                e.deviceId = str(p, "DeviceID");
                boolean onCall = e.onCallNow();   // an on-call period that has ended reads as status 0
                return obj("CustomerID", c.id, "EmployeeID", e.id, "Messaging", e.messaging,
                        "Login", e.email, "Password", e.pin, "MyName", e.name(), "CompanyName", c.company,
                        "AvailableStatus", e.availableStatus == null ? null : onCall ? 1 : 0,
                        "AvailableToDateTime", onCall ? UTC_TIME.format(e.availableTo) : null,
                        "OfflineMode", e.offlineMode, "AskQuestions", e.askQuestions);
            }
        }
        throw new ApiError("Invalid email or PIN.");
    }

    private JsonElement clients(JsonObject p) {
        Customer c = customer(p);
        employee(c, p);
        double lat = num(p, "Latitude"), lon = num(p, "Longitude");
        List<JsonObject> near = new ArrayList<>();
        for (Client cl : c.clients.values()) {
            JsonObject d = cl.data;
            double miles = miles(lat, lon, d.get("Latitude").getAsDouble(), d.get("Longitude").getAsDouble());
            if (miles > c.radiusMiles) continue;
            near.add(obj("ClientID", cl.id, "FirstName", d.get("FirstName"), "MiddleName", d.get("MiddleName"),
                    "LastName", d.get("LastName"), "Latitude", d.get("Latitude"), "Longitude", d.get("Longitude"),
                    "Distance", miles));
        }
        near.sort(Comparator.comparingDouble(o -> o.get("Distance").getAsDouble()));
        return obj("Clients", near);
    }

    /** Great-circle (haversine) distance in miles. */
    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Arrival or departure, with or without an explicit time (recorded as received): the client's address. */
    private JsonElement visit(JsonObject p) {
        byPin(p);
        JsonObject d = client(customer(p), p).data;
        return obj("FirstName", d.get("FirstName"), "LastName", d.get("LastName"), "Street", d.get("Street"),
                "City", d.get("City"), "State", d.get("State"), "Zip", d.get("Zip"));
    }

    private JsonElement menuOptions(JsonObject p) {
        Customer c = customer(p);
        employee(c, p);
        return obj("Options", client(c, p).data.getAsJsonArray("MenuOptions").deepCopy());
    }

    private JsonElement serviceTypeOptions(JsonObject p) {
        Client cl = client(customer(p), p);
        JsonArray options = cl.serviceTypeOptions.get(integer(p, "ServiceID"));
        return obj("Options", options == null ? new JsonArray() : options.deepCopy());
    }

    private JsonElement notes(JsonObject p) {
        Customer c = customer(p);
        Employee e = employee(c, p);
        JsonArray arr = new JsonArray();
        for (Note n : client(c, p).notes) {
            if (!n.readBy.contains(e.name().toLowerCase(Locale.ROOT))) {
                arr.add(obj("MessageID", n.id, "FromUser", n.fromUser, "Text", n.text));
            }
        }
        return arr;
    }

    private JsonElement readNote(JsonObject p) {
        Customer c = customer(p);
        String name = requiredStr(p, "CGName").trim().toLowerCase(Locale.ROOT);
        int id = integer(p, "MessageID");
        for (Client cl : c.clients.values()) {
            for (Note n : cl.notes) {
                if (n.id == id) {
                    n.readBy.add(name);
                    return success();
                }
            }
        }
        throw new ApiError("Unknown note.");
    }

    /** The answers are kept as received. */
    private JsonElement questions(JsonObject p) {
        byPin(p);
        JsonElement answers = p.get("Answers");
        if (answers != null && !answers.isJsonNull() && !answers.isJsonArray()) throw new ApiError("Invalid Answers.");
        return success();
    }

    private JsonElement availability(JsonObject p, boolean available) {
        Customer c = customer(p);
        Employee e = employee(c, p);
        if (!c.hoursKey.equals(str(p, "Key"))) throw new ApiError("Invalid key.");
        if (e.availableStatus == null) throw new ApiError("On-call is not enabled for this employee.");
        if (!available) {
            e.availableStatus = 0;
            e.availableTo = null;
            return obj("AvailableStatus", 0);
        }
        double h = num(p, "Hours");
        if (!(h > 0)) throw new ApiError("Hours must be greater than 0.");
        e.availableStatus = 1;
        e.availableTo = Instant.now().plus(hours(h));
        return obj("AvailableStatus", 1, "AvailableToDateTime", UTC_TIME.format(e.availableTo));
    }

    private JsonElement onCall(JsonObject p) {
        byPin(p);
        JsonArray arr = new JsonArray();
        for (Employee e : customer(p).employees.values()) {
            if (e.onCallNow()) arr.add(obj("EmployeeID", e.id, "FirstName", e.first, "LastName", e.last));
        }
        return obj("Caregivers", arr);
    }

    // ---------------------------------------------------------------- messaging

    private JsonElement store(int customerId, int fromId, String fromName, int toId, String toName, String text) {
        Message m = new Message(++lastMessageId, customerId, fromId, fromName, toId, toName, text, Instant.now(), true);
        messages.add(m);
        return obj("MessageID", m.id, "Devices", new JsonArray());
    }

    /** From the calling caregiver: a reply goes to the sender of the message replied to, anything else to the Office. */
    private JsonElement sendFromCaregiver(JsonObject p) {
        Employee sender = byPin(p);
        int customerId = integer(p, "CustomerID");
        String text = requiredStr(p, "Message");
        int replyTo = str(p, "ReplyToMessageID") == null ? 0 : integer(p, "ReplyToMessageID");
        for (Message m : messages) {
            if (replyTo != 0 && m.id == replyTo && m.customerId == customerId && m.toId == sender.id) {
                return store(customerId, sender.id, sender.name(), m.fromId, m.fromName, text);
            }
        }
        return store(customerId, sender.id, sender.name(), 0, OFFICE, text);
    }

    /** From the calling supervisor (or office user) to the caregiver EmployeeID. */
    private JsonElement sendFromSupervisor(JsonObject p) {
        Employee sender = byPin(p);
        Customer c = customer(p);
        Employee to = employee(c, p);
        String text = requiredStr(p, "Message");
        String userName = str(p, "UserName");
        String fromName = userName == null || userName.isBlank() ? sender.name() : userName;
        return store(c.id, sender.id, fromName, to.id, to.name(), text);
    }

    /** The thread between caregiver EmployeeID and the party named TextUserName. */
    private JsonElement caregiverThread(JsonObject p) {
        byPin(p);
        Customer c = customer(p);
        Employee me = employee(c, p);
        String other = requiredStr(p, "TextUserName").trim();
        List<Message> thread = new ArrayList<>();
        for (Message m : messages) {
            if (m.customerId == c.id && ((m.fromId == me.id && m.toName.equalsIgnoreCase(other))
                    || (m.toId == me.id && m.fromName.equalsIgnoreCase(other)))) thread.add(m);
        }
        return threadAnswer(thread, integer(p, "MessageCount"), me.name(), m -> m.fromId == me.id ? m.toId : m.fromId);
    }

    /** The thread between caregiver EmployeeID and the office side: the Office or the calling supervisor. */
    private JsonElement supervisorThread(JsonObject p) {
        Employee sup = byPin(p);
        Customer c = customer(p);
        Employee cg = employee(c, p);
        List<Message> thread = new ArrayList<>();
        for (Message m : messages) {
            if (m.customerId == c.id && ((m.fromId == cg.id && (m.toId == 0 || m.toId == sup.id))
                    || (m.toId == cg.id && (m.fromId == 0 || m.fromId == sup.id)))) thread.add(m);
        }
        return threadAnswer(thread, integer(p, "MessageCount"), sup.name(), m -> cg.id);
    }

    /** Newest first, at most count items. */
    private static JsonElement threadAnswer(List<Message> thread, int count, String userName, ToIntFunction<Message> employeeId) {
        thread.sort(Comparator.comparing((Message m) -> m.time).thenComparingInt(m -> m.id).reversed());
        JsonArray arr = new JsonArray();
        for (Message m : thread.subList(0, Math.max(0, Math.min(count, thread.size())))) {
            arr.add(obj("MessageID", m.id, "EmployeeID", employeeId.applyAsInt(m), "DateTimeStamp", STAMP.format(m.time),
                    "MsgSendMethod", 0, "UserName", userName, "Notes", m.text, "TextMsgRcvdNew", m.unread,
                    "MessageFrom", m.fromName, "MessageTo", m.toName));
        }
        return obj("Messages", arr);
    }

    /** Per-sender totals over recent messages to the caller (caregiver), or to the Office or the caller (supervisor). */
    private JsonElement counts(JsonObject p, boolean supervisor) {
        Employee me = byPin(p);
        int customerId = integer(p, "CustomerID");
        Instant since = Instant.now().minus(Duration.ofMillis(Math.round(num(p, "NumberOfDays") * 86_400_000d)));
        List<Message> recent = new ArrayList<>();
        for (Message m : messages) {
            boolean toMe = m.toId == me.id || (supervisor && m.toId == 0);
            if (m.customerId == customerId && toMe && !m.time.isBefore(since)) recent.add(m);
        }
        recent.sort(Comparator.comparing((Message m) -> m.time).reversed());   // most recent sender first
        Map<String, JsonObject> bySender = new LinkedHashMap<>();
        for (Message m : recent) {
            JsonObject e = bySender.computeIfAbsent(m.fromId + "|" + m.fromName,
                    k -> obj("MessageFrom", m.fromName, "EmployeeID", m.fromId, "MessagesCount", 0, "NewCount", 0));
            e.addProperty("MessagesCount", e.get("MessagesCount").getAsInt() + 1);
            if (m.unread) e.addProperty("NewCount", e.get("NewCount").getAsInt() + 1);
        }
        return obj("MessageCounts", bySender.values());
    }

    private JsonElement readMessage(JsonObject p) {
        byPin(p);
        int customerId = integer(p, "CustomerID");
        int id = integer(p, "MessageID");
        for (Message m : messages) {
            if (m.id == id && m.customerId == customerId) {
                m.unread = false;
                return success();
            }
        }
        throw new ApiError("Unknown message.");
    }
}
