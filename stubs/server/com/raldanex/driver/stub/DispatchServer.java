/*
 * Stand-in for the dispatch server (a server that commands other machines is not rebuilt): a
 * MockWebServer on 127.0.0.1 at a free port that answers the app's HTTP paths (the host is ignored,
 * the last path segment decides) and speaks the app's protocol on the WebSocket at /ws. Its state
 * is in memory, seeded from seed.json beside this file; its public calls play the clients and the
 * dispatcher for tests and the start.
 */
package com.raldanex.driver.stub;

import com.raldanex.driver.Constants;
import com.talnotix.conceptlib.net.OKHttpClientSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchServer {
    private static final double RADAR_METRES = 10000;
    private static final String[] PROFILE_TEXT = {"name", "surname", "email", "phone", "photo", "driver_id_photo",
            "driver_license_photo", "authority_license_photo", "taxi_driver_certificate_photo",
            "taxi_license_number_photo", "registration_number", "permis_otopeni_photo", "permis_otopeni_auto_photo",
            "company", "city", "car_model", "indicative"};
    private static final String[] OFFER = {"id_order", "id_client", "name", "lat", "lng", "address", "nr", "building",
            "payment_method_id", "observations", "tips", "order_type", "units", "opt", "dest", "os", "payInitialDistance"};
    private static final String[] RECOVER = {"id", "id_client", "name", "lat", "lng", "address", "nr", "building",
            "payment_method_id", "observations", "tips", "order_type", "units", "date", "eta", "status", "dest", "opt",
            "os"};

    private static final Set<String> WITH_TOKEN = Set.of("profile-driver-get.php", "driver-orders-get.php",
            "driver-log-upload.php", "selected-client-get.php", "balance-get.php", "driver-reviews-get.php",
            "fastlists-get.php", "client-radar.php", "driver-indicative-orders.php", "driver-indicative-reports-get.php",
            "driver-indicative-reports-add.php", "driver-indicative-reports-delete.php");

    private final MockWebServer web = new MockWebServer();
    private final JSONObject seed;
    private final List<JSONObject> drivers = new ArrayList<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<Integer, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<Integer, List<String>> fastListQueues = new HashMap<>();
    private final List<Conn> conns = new ArrayList<>();
    private final List<JSONObject> received = new ArrayList<>();
    private final JSONArray observations;
    private final Map<String, Integer> hits = new HashMap<>();
    private int nextId = 1000;

    private DispatchServer() throws IOException, JSONException {
        seed = readSeed();
        JSONArray seeded = seed.getJSONArray("drivers");
        for (int i = 0; i < seeded.length(); i++) {
            drivers.add(seeded.getJSONObject(i));
            setProfile(seeded.getJSONObject(i).getJSONObject("profile"), new HashMap<>());
        }
        observations = seed.getJSONArray("observations");
        JSONObject seededFiles = seed.getJSONObject("files");
        for (Iterator<String> names = seededFiles.keys(); names.hasNext(); ) {
            String name = names.next();
            files.put(name, Base64.getDecoder().decode(seededFiles.getString(name)));
        }
    }

    public static DispatchServer start() throws IOException, JSONException {
        DispatchServer server = new DispatchServer();
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return server.http(request);
            }
        });
        server.web.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /** The seed data beside this file, read afresh. */
    static JSONObject readSeed() throws IOException, JSONException {
        try (InputStream in = DispatchServer.class.getResourceAsStream("seed.json")) {
            return new JSONObject(Okio.buffer(Okio.source(in)).readUtf8());
        }
    }

    public void shutdown() throws IOException {
        web.shutdown();
    }

    public int port() {
        return web.getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + port() + "/ws";
    }

    /** Sends every request of the app's OkHttp 2 client, and its WebSocket, to this stand-in. */
    public static void pointAppAt(DispatchServer server) {
        List<com.squareup.okhttp.Interceptor> interceptors = OKHttpClientSingleton.getInstance().getClient().interceptors();
        interceptors.removeIf(i -> i instanceof ToStandIn);
        interceptors.add(new ToStandIn(server.port()));
        Constants.URL_WS = server.wsUrl();
    }

    private static class ToStandIn implements com.squareup.okhttp.Interceptor {
        private final int port;

        ToStandIn(int port) {
            this.port = port;
        }

        @Override
        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
            com.squareup.okhttp.Request request = chain.request();
            return chain.proceed(request.newBuilder()
                    .url(request.httpUrl().newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build());
        }
    }

    // ---- HTTP ----

    private synchronized MockResponse http(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (url.encodedPath().equals("/ws"))
            return new MockResponse().withWebSocketUpgrade(new Conn());
        String name = "";
        for (String segment : url.pathSegments())
            if (!segment.isEmpty()) name = segment;
        hits.merge(name, 1, Integer::sum);
        try {
            if (files.containsKey(name))
                return new MockResponse().setBody(new Buffer().write(files.get(name)));
            if (seed.getJSONObject("pages").has(name))
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                        .setBody(seed.getJSONObject("pages").getString(name));
            Map<String, byte[]> uploads = new HashMap<>();
            Map<String, String> p = params(request, uploads);
            Object answer = answer(name, p, uploads);
            return answer == null ? new MockResponse().setResponseCode(404)
                    : new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
        } catch (JSONException | IOException e) {
            return new MockResponse().setResponseCode(500).setBody(e.toString());
        }
    }

    private Object answer(String name, Map<String, String> p, Map<String, byte[]> uploads) throws JSONException {
        switch (name) {
            case "driver-login.php": {
                JSONObject d = byEmail(p.get("email"));
                if (d == null || !d.getString("password").equals(p.get("password")))
                    return error("L01", "Wrong e-mail or password");
                return ok(newToken(d));
            }
            case "driver-register.php":
                return register(p);
            case "driver-locations-get.php":
                return ok(seed.getJSONArray("countries"));
            case "city-details-get.php":
                if (Double.isNaN(num(p.get("lat"))) || Double.isNaN(num(p.get("lng"))))
                    return error("L02", "Empty field: lat, lng");
                return ok(new JSONArray().put(nearestCity(num(p.get("lat")), num(p.get("lng")))));
            case "driver-upload.php":
                return store("upload-", "image", p, uploads);
            case "driver-app-update-get.php": {
                JSONObject apk = seed.getJSONObject("apk");
                if (num(p.get("versionCode")) >= apk.getInt("versionCode"))
                    return error("U01", "No newer version");
                return ok(new JSONObject().put("driver_apk", seed.getString("files_url") + apk.getString("file"))
                        .put("versionCode", apk.getInt("versionCode")));
            }
            case "suggestions": {
                JSONArray streets = seed.getJSONArray("streets"), found = new JSONArray();
                String q = p.getOrDefault("q", "all").toLowerCase(Locale.ROOT);
                for (int i = 0; i < streets.length(); i++) {
                    String street = streets.getJSONObject(i).getString("name");
                    if (q.equals("all") || street.toLowerCase(Locale.ROOT).contains(q))
                        found.put(street);
                }
                return found;
            }
        }
        if (!WITH_TOKEN.contains(name))
            return null;
        JSONObject d = tokens.get(p.get("token"));
        if (d == null)
            return error("S02", "Invalid token");
        int id = d.getJSONObject("profile").getInt("id");
        switch (name) {
            case "profile-driver-get.php":
                return ok(d.getJSONObject("profile"));
            case "driver-orders-get.php":
                return ok(d.getJSONArray("history"));
            case "driver-log-upload.php":
                return store("log-", "file", p, uploads);
            case "selected-client-get.php": {
                JSONObject client = client((int) num(p.get("clientId")));
                return client == null ? error("C01", "Unknown client") : ok(client);
            }
            case "balance-get.php": {
                JSONArray transactions = d.getJSONArray("transactions");
                double total = 0;
                for (int i = 0; i < transactions.length(); i++)
                    total += transactions.getJSONObject(i).getDouble("transaction_value");
                return ok(new JSONObject().put("total_amount", String.format(Locale.US, "%.2f", total))
                        .put("transactions", transactions));
            }
            case "driver-reviews-get.php": {
                JSONArray reviews = d.getJSONArray("reviews"), stars = new JSONArray();
                int[] count = new int[6];
                double sum = 0;
                for (int i = 0; i < reviews.length(); i++) {
                    count[reviews.getJSONObject(i).getInt("rating")]++;
                    sum += reviews.getJSONObject(i).getInt("rating");
                }
                for (int star = 1; star <= 5; star++)
                    stars.put(new JSONObject().put("rating", star).put("nr", count[star]));
                return ok(new JSONObject().put("rating", reviews.length() == 0 ? JSONObject.NULL : sum / reviews.length())
                        .put("nr", reviews.length()).put("reviews", reviews).put("array", stars));
            }
            case "fastlists-get.php":
                return ok(seed.getJSONArray("fastlists"));
            case "client-radar.php": {
                JSONArray taxi = new JSONArray();
                for (JSONObject o : drivers) {
                    JSONObject op = o.getJSONObject("profile");
                    if (o != d && o.optBoolean("active") && o.has("lat")
                            && metres(num(p.get("lat")), num(p.get("lng")), o.getDouble("lat"), o.getDouble("lng")) <= RADAR_METRES)
                        taxi.put(new JSONObject().put("driverID", op.getInt("id"))
                                .put("name", op.getString("name") + " " + op.getString("surname"))
                                .put("indicative", op.getString("indicative"))
                                .put("lat", o.getDouble("lat")).put("lng", o.getDouble("lng")));
                }
                return ok(new JSONObject().put("taxi", taxi));
            }
            case "driver-indicative-orders.php": {
                JSONObject other = byId((int) num(p.get("driverID")));
                return other == null ? error("D01", "Unknown driver") : ok(other.getJSONArray("history"));
            }
            case "driver-indicative-reports-get.php": {
                JSONArray mine = new JSONArray();
                for (int i = 0; i < observations.length(); i++)
                    if (observations.getJSONObject(i).getInt("fk_driver_id") == id)
                        mine.put(observations.getJSONObject(i));
                return ok(mine);
            }
            case "driver-indicative-reports-add.php": {
                JSONObject reported = byId((int) num(p.get("driverID")));
                if (reported == null || isEmpty(p.get("observations")) || isEmpty(p.get("date_alarm")))
                    return error("L02", "Empty field");
                JSONObject observation = new JSONObject().put("id", nextId++).put("fk_driver_id", id)
                        .put("reported_fk_driver_id", reported.getJSONObject("profile").getInt("id"))
                        .put("observations", p.get("observations")).put("date_alarm", p.get("date_alarm"))
                        .put("indicative", reported.getJSONObject("profile").getString("indicative"));
                observations.put(observation);
                return ok(observation).put("id", observation.getInt("id"));
            }
            case "driver-indicative-reports-delete.php": {
                for (int i = 0; i < observations.length(); i++) {
                    JSONObject o = observations.getJSONObject(i);
                    if (o.getInt("id") == (int) num(p.get("id")) && o.getInt("fk_driver_id") == id) {
                        observations.remove(i);
                        return ok(o.getInt("id"));
                    }
                }
                return error("O01", "Unknown observation");
            }
        }
        return null;
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        JSONObject d = tokens.get(p.get("token"));
        if (p.containsKey("token") && d == null)
            return error("S02", "Invalid token");
        for (String key : new String[]{"name", "surname", "email", "password", "phone"})
            if (isEmpty(p.get(key)) && !(d != null && key.equals("password")))
                return error("L02", "Empty field: " + key);
        if (!p.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return error("L04", "E-mail not valid");
        for (JSONObject o : drivers) {
            if (o == d) continue;
            if (o.getJSONObject("profile").getString("email").equalsIgnoreCase(p.get("email")))
                return error("L03", "E-mail already used");
            if (o.getJSONObject("profile").getString("phone").equals(p.get("phone")))
                return error("L05", "Phone number already used");
        }
        if (d == null) {
            d = new JSONObject().put("active", false).put("profile", new JSONObject().put("id", nextId++))
                    .put("history", new JSONArray()).put("reviews", new JSONArray()).put("transactions", new JSONArray());
            drivers.add(d);
        }
        setProfile(d.getJSONObject("profile"), p);
        if (!isEmpty(p.get("password"))) d.put("password", p.get("password"));
        if (p.containsKey("active")) d.put("active", "1".equals(p.get("active")));
        if (p.containsKey("lat")) d.put("lat", num(p.get("lat"))).put("lng", num(p.get("lng")));
        return ok(p.containsKey("token") ? p.get("token") : newToken(d));
    }

    /** Takes the non-empty profile fields of the request; fields never set become "" (or 0). */
    private static void setProfile(JSONObject profile, Map<String, String> p) throws JSONException {
        for (String key : PROFILE_TEXT)
            if (!isEmpty(p.get(key))) profile.put(key, p.get(key));
            else if (!profile.has(key)) profile.put(key, "");
        if (!Double.isNaN(num(p.get("rate")))) profile.put("rate", num(p.get("rate")));
        for (String key : new String[]{"permisOtopeni", "controlor", "rate"})
            if (!profile.has(key)) profile.put(key, 0);
    }

    private JSONObject store(String prefix, String part, Map<String, String> p, Map<String, byte[]> uploads)
            throws JSONException {
        if (!uploads.containsKey(part))
            return error("F01", "No file");
        String name = prefix + nextId++ + "-" + p.get(part).replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, uploads.get(part));
        return ok(new JSONObject().put("file", name));
    }

    private JSONObject nearestCity(double lat, double lng) throws JSONException {
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        JSONArray countries = seed.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            JSONArray cities = countries.getJSONObject(i).getJSONArray("cities");
            for (int j = 0; j < cities.length(); j++) {
                JSONObject city = cities.getJSONObject(j);
                double distance = metres(lat, lng, city.getDouble("lat"), city.getDouble("lng"));
                if (distance < best) {
                    best = distance;
                    nearest = city;
                }
            }
        }
        return nearest;
    }

    /** Query, url-encoded form and multipart fields; a file part gives its file name, its bytes go to uploads. */
    private static Map<String, String> params(RecordedRequest request, Map<String, byte[]> uploads) throws IOException {
        Map<String, String> p = new HashMap<>();
        HttpUrl url = request.getRequestUrl();
        for (String name : url.queryParameterNames()) p.put(name, url.queryParameter(name));
        String type = request.getHeader("Content-Type");
        byte[] body = request.getBody().readByteArray();
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } else if (type != null && type.startsWith("multipart/")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
                if (head < 0 || !m.find() || m.start() > head) continue;
                byte[] content = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                p.put(m.group(1), m.group(3) != null ? m.group(3) : new String(content, StandardCharsets.UTF_8));
                if (m.group(3) != null) uploads.put(m.group(1), content);
            }
        }
        return p;
    }

    // ---- WebSocket ----

    private class Conn extends WebSocketListener {
        WebSocket ws;
        JSONObject driver;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (DispatchServer.this) {
                ws = webSocket;
                conns.add(this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (DispatchServer.this) {
                try {
                    JSONObject message = new JSONObject(text);
                    received.add(message);
                    handle(this, message.getInt("type"), message.optJSONObject("data") == null
                            ? new JSONObject() : message.getJSONObject("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DispatchServer.this.notifyAll();
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            synchronized (DispatchServer.this) {
                conns.remove(this);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            synchronized (DispatchServer.this) {
                conns.remove(this);
            }
        }
    }

    private void handle(Conn c, int type, JSONObject data) throws JSONException {
        if (type == 0) {
            JSONObject d = tokens.get(data.optString("token"));
            c.driver = null;
            if (d == null)
                send(c, error("S02", "Invalid token").put("type", 0));
            else if (bannedUntil(d) > 0)
                send(c, error("S03", "User banned").put("type", 0).put("data", "" + bannedUntil(d)));
            else if (!d.optBoolean("active"))
                send(c, error("S05", "User not activated!").put("type", 0));
            else {
                for (Conn other : conns)
                    if (other.driver == d) other.driver = null;
                c.driver = d;
                send(c, ok(openOrders(email(d)).toString()).put("type", 0));
            }
            return;
        }
        JSONObject d = c.driver;
        if (d == null) {
            if (type == 1) send(c, error("S01", "Not initialised").put("type", 1));
            return;
        }
        String email = email(d);
        JSONObject order = orders.get(data.optInt("id_order", -1));
        boolean mine = order != null && email.equals(order.optString("driver")) && order.getString("status").equals("ongoing");
        switch (type) {
            case 1:
                if (d.optBoolean("logout")) {
                    d.remove("logout");
                    tokens.values().removeIf(o -> o == d);
                    c.driver = null;
                    send(c, error("L02", "Logged out by the dispatcher").put("type", 1));
                } else if (bannedUntil(d) > 0) {
                    send(c, error("S03", "User banned").put("type", 1).put("data", "" + bannedUntil(d)));
                } else {
                    d.put("lat", data.getDouble("lat")).put("lng", data.getDouble("lng"));
                    send(c, ok("").put("type", 1));
                }
                return;
            case 4:
                if (order != null && order.getString("status").equals("new")) {
                    order.getJSONObject("estimates").put(email, data.getInt("duration"));
                    send(c, ok(new JSONObject().put("id_order", order.getInt("id_order"))
                            .put("duration", data.getInt("duration"))).put("type", 4));
                }
                return;
            case 36:
            case 37: {
                List<String> queue = fastListQueues.computeIfAbsent(data.getInt("id_list"), k -> new ArrayList<>());
                queue.remove(email);
                if (type == 36) queue.add(email);
                for (Conn other : conns)
                    if (other.driver != null && queue.contains(email(other.driver)) && (type == 37 || other == c))
                        send(other, ok(new JSONObject().put("position", queue.indexOf(email(other.driver)) + 1)
                                .put("fastlist_id", data.getInt("id_list"))).put("type", 38));
                return;
            }
        }
        if (order == null || !(mine || type == 13)) return;
        order.getJSONArray("lines").put(new JSONObject(data.toString()).put("type", type));
        if (type == 13 && !mine) order.getJSONObject("estimates").remove(email);
        else if (type == 13) finish(order, "canceled", 0);
        else if (type == 16) order.put("picked", true);
        else if (type == 17) finish(order, "finished", data.optDouble("distance", 0));
        else if (type == 18) finish(order, "client_not_show", 0);
    }

    /** Ends the order and puts it at the top of its driver's history. */
    private void finish(JSONObject order, String state, double km) throws JSONException {
        order.put("status", state);
        JSONObject d = byEmail(order.getString("driver"));
        JSONObject client = client(order.getInt("id_client"));
        JSONArray history = new JSONArray().put(new JSONObject(order, new String[]{"id_order", "address", "nr", "observations", "payment_method_id"})
                .put("name", client.getString("name")).put("surname", client.getString("surname"))
                .put("dateCreated", now("yyyy-MM-dd HH:mm:ss")).put("subv", order.optBoolean("subv") ? "1" : "0")
                .put("state", state).put("fkClient", client.getInt("id")).put("distance", km));
        JSONArray old = d.getJSONArray("history");
        for (int i = 0; i < old.length(); i++) history.put(old.get(i));
        d.put("history", history);
    }

    private JSONArray openOrders(String email) throws JSONException {
        JSONArray open = new JSONArray();
        for (JSONObject o : orders.values())
            if (email.equals(o.optString("driver")) && o.getString("status").equals("ongoing"))
                open.put(new JSONObject(o, RECOVER));
        return open;
    }

    private void send(Conn c, JSONObject message) {
        c.ws.send(message.toString());
    }

    private boolean sendTo(String email, JSONObject message) {
        boolean sent = false;
        for (Conn c : conns)
            if (c.driver != null && email(c.driver).equalsIgnoreCase(email)) {
                send(c, message);
                sent = true;
            }
        return sent;
    }

    // ---- calls for tests and the start: the clients and the dispatcher ----

    /** A client orders a taxi at a point: type 3 to every connected driver. Returns the order id. */
    public synchronized int placeOrder(int clientId, double lat, double lng, String address, String nr) throws JSONException {
        return placeOrder(clientId, lat, lng, address, nr, new JSONObject());
    }

    /** The same, with the given fields (e.g. "units" for the block, "opt", "payInitialDistance") set on the order. */
    public synchronized int placeOrder(int clientId, double lat, double lng, String address, String nr, JSONObject extra) throws JSONException {
        JSONObject client = client(clientId);
        if (client == null) throw new IllegalArgumentException("no client " + clientId);
        int id = nextId++;
        JSONObject order = new JSONObject().put("id_order", id).put("id", id).put("id_client", clientId)
                .put("name", client.getString("name") + " " + client.getString("surname"))
                .put("lat", lat).put("lng", lng).put("address", address).put("nr", nr).put("building", "")
                .put("payment_method_id", 0).put("observations", "").put("tips", "0").put("order_type", 0)
                .put("units", "").put("os", "android")
                .put("opt", new JSONObject().put("ac", 0).put("smoking", 0).put("animal", 0))
                .put("dest", new JSONObject().put("type", 0)).put("date", now("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
                .put("status", "new").put("estimates", new JSONObject()).put("lines", new JSONArray());
        for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            order.put(key, extra.get(key));
        }
        orders.put(id, order);
        for (Conn c : conns)
            if (c.driver != null) send(c, ok(new JSONObject(order, OFFER)).put("type", 3));
        return id;
    }

    /** The client takes this driver's estimate (type 8 ok); the other drivers who sent one are turned down. */
    public synchronized void acceptEstimate(int orderId, String email) throws JSONException {
        JSONObject order = orders.get(orderId);
        JSONObject estimates = order.getJSONObject("estimates");
        if (!estimates.has(email)) throw new IllegalStateException(email + " sent no estimate for " + orderId);
        order.put("status", "ongoing").put("driver", email).put("eta", estimates.getInt(email));
        for (Iterator<String> it = estimates.keys(); it.hasNext(); ) {
            String driver = it.next();
            sendTo(driver, ok(new JSONObject().put("status", driver.equals(email) ? "ok" : "rejected").put("id_order", orderId)).put("type", 8));
        }
    }

    public synchronized boolean rejectEstimate(int orderId, String email) throws JSONException {
        orders.get(orderId).getJSONObject("estimates").remove(email);
        return sendTo(email, ok(new JSONObject().put("status", "rejected").put("id_order", orderId)).put("type", 8));
    }

    /** The client cancels: type 10 to every connected driver; an order in progress goes to its driver's history. */
    public synchronized void cancelOrder(int orderId) throws JSONException {
        JSONObject order = orders.get(orderId);
        if (order.getString("status").equals("ongoing")) finish(order, "canceled", 0);
        else order.put("status", "canceled");
        for (Conn c : conns)
            if (c.driver != null) send(c, ok(new JSONObject().put("id_order", orderId)).put("type", 10));
    }

    public synchronized boolean sendChat(int orderId, String text) throws JSONException {
        JSONObject order = orders.get(orderId);
        return sendTo(order.optString("driver"), ok(new JSONObject().put("id_order", orderId).put("message", text)).put("type", 27));
    }

    public synchronized void activate(String email) throws JSONException {
        byEmail(email).put("active", true);
    }

    public synchronized void deactivate(String email) throws JSONException {
        byEmail(email).put("active", false);
    }

    /** The network drops: every app socket is cut without a close handshake. */
    public synchronized void dropConnections() {
        for (Conn c : new ArrayList<>(conns))
            ((okhttp3.internal.ws.RealWebSocket) c.ws).failWebSocket(new IOException("network lost"), null);
    }

    /** Banned until the given Unix time in seconds: init and position updates answer S03 until then. */
    public synchronized void ban(String email, long untilUnixSeconds) throws JSONException {
        byEmail(email).put("banned_until", untilUnixSeconds);
    }

    /** The driver's next position update is answered L02 and his tokens end. */
    public synchronized void forceLogout(String email) throws JSONException {
        byEmail(email).put("logout", true);
    }

    /** The apk the update check answers: the seed holds the app's own version, so there is no update until this. */
    public synchronized void holdApk(int versionCode) throws JSONException {
        seed.getJSONObject("apk").put("versionCode", versionCode);
    }

    /** Sets a field of the driver's profile (e.g. "controlor"), as the dispatcher's office would. */
    public synchronized void setProfile(String email, String key, Object value) throws JSONException {
        byEmail(email).getJSONObject("profile").put(key, value);
    }

    /** Replaces the driver's "history", "reviews" or "transactions". */
    public synchronized void setDriver(String email, String key, JSONArray value) throws JSONException {
        byEmail(email).put(key, value);
    }

    /** Sets a field of the named city (e.g. "tel"). */
    public synchronized void setCity(String city, String key, Object value) throws JSONException {
        JSONArray countries = seed.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            JSONArray cities = countries.getJSONObject(i).getJSONArray("cities");
            for (int j = 0; j < cities.length(); j++)
                if (cities.getJSONObject(j).getString("city").equals(city)) cities.getJSONObject(j).put(key, value);
        }
    }

    /** Another driver joins (at the end) or leaves a fast list's queue; those connected in it hear their position (type 38). */
    public synchronized void fastListMove(int listId, String email, boolean join) throws JSONException {
        List<String> queue = fastListQueues.computeIfAbsent(listId, k -> new ArrayList<>());
        queue.remove(email);
        if (join) queue.add(email);
        for (String e : queue)
            sendTo(e, ok(new JSONObject().put("position", queue.indexOf(e) + 1).put("fastlist_id", listId)).put("type", 38));
    }

    public synchronized boolean sendReward(String email, double value, String currency, String code) throws JSONException {
        return sendTo(email, ok(new JSONObject().put("value", value).put("currency", currency).put("code", code)).put("type", 33));
    }

    public synchronized boolean sendSubvention(int orderId) throws JSONException {
        JSONObject order = orders.get(orderId).put("subv", true);
        return sendTo(order.optString("driver"), ok(new JSONObject(order, new String[]{"id_order", "address", "nr"})).put("type", 40));
    }

    // ---- getters for tests (copies) ----

    /** A session token for the driver, as a login would give. */
    public synchronized String tokenFor(String email) {
        return newToken(byEmail(email));
    }

    public synchronized boolean isConnected(String email) {
        for (Conn c : conns)
            if (c.driver != null && email(c.driver).equalsIgnoreCase(email)) return true;
        return false;
    }

    public synchronized JSONObject driver(String email) throws JSONException {
        JSONObject d = byEmail(email);
        return d == null ? null : new JSONObject(d.toString());
    }

    public synchronized JSONObject order(int orderId) throws JSONException {
        return orders.containsKey(orderId) ? new JSONObject(orders.get(orderId).toString()) : null;
    }

    public synchronized JSONArray observations() throws JSONException {
        return new JSONArray(observations.toString());
    }

    public synchronized List<String> fastListQueue(int listId) {
        return new ArrayList<>(fastListQueues.getOrDefault(listId, new ArrayList<>()));
    }

    /** How many HTTP requests reached the path with this last segment. */
    public synchronized int hits(String name) {
        return hits.getOrDefault(name, 0);
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** Names of the stored files (uploads are "log-<n>-<name>", "upload-<n>-<name>") that end with the suffix. */
    public synchronized List<String> fileNames(String suffix) {
        List<String> names = new ArrayList<>();
        for (String name : files.keySet())
            if (name.endsWith(suffix)) names.add(name);
        return names;
    }

    /** The last {"timestamp","type","data"} message of this type the app sent, or null. */
    public synchronized JSONObject lastReceived(int type) {
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).optInt("type", -1) == type) return received.get(i);
        return null;
    }

    /** Waits until the app has sent a message of this type (since the last clearReceived); null on timeout. */
    public synchronized JSONObject awaitReceived(int type, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (lastReceived(type) == null && System.currentTimeMillis() < end)
            wait(Math.max(1, end - System.currentTimeMillis()));
        return lastReceived(type);
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    // ---- helpers ----

    private String newToken(JSONObject driver) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, driver);
        return token;
    }

    private JSONObject byEmail(String email) {
        for (JSONObject d : drivers)
            if (email(d).equalsIgnoreCase(email)) return d;
        return null;
    }

    private JSONObject byId(int id) {
        for (JSONObject d : drivers)
            if (d.optJSONObject("profile").optInt("id") == id) return d;
        return null;
    }

    private JSONObject client(int id) throws JSONException {
        JSONArray clients = seed.getJSONArray("clients");
        for (int i = 0; i < clients.length(); i++)
            if (clients.getJSONObject(i).getInt("id") == id) return clients.getJSONObject(i);
        return null;
    }

    private static String email(JSONObject driver) {
        return driver.optJSONObject("profile").optString("email");
    }

    private static long bannedUntil(JSONObject driver) {
        long until = driver.optLong("banned_until");
        return until > System.currentTimeMillis() / 1000 ? until : 0;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", "ok").put("data", data);
    }

    private static JSONObject error(String code, String msg) throws JSONException {
        return new JSONObject().put("status", "error")
                .put("errors", new JSONArray().put(new JSONObject().put("code", code).put("msg", msg)));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String now(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
