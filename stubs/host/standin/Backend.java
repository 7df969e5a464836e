/*
 * Stand-in for the servers the client talks to (not rebuilt): GHome's backend, the game backend
 * of GameSDK and TellaNix's report server, as one JDK HTTP server on a loopback port. It keeps its
 * state in memory and computes every answer from the request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Backend {

    /** The key GHome's backend shares with the channel's client, for X-SIGNATURE. */
    static final String CHANNEL_KEY = "YOUR_CHANNEL_KEY";
    static final int CODE_SESSION_INVALID = 1001;
    static final int CODE_BAD_SIGNATURE = 1002;
    static final int CODE_BAD_SID = 1003;
    static final int CODE_UNKNOWN_PRODUCT = 10301;
    static final int CODE_TICKET_INVALID = 40;
    static final int CODE_GTOKEN_INVALID = 67;

    /** productId -> {money, item_name} */
    private static final Map<String, String[]> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("p0001", new String[]{"6.00", "60 Gems"});
        PRODUCTS.put("p0002", new String[]{"30.00", "300 Gems"});
        PRODUCTS.put("p0003", new String[]{"98.00", "Season Pass"});
    }

    private final HttpServer server;
    private final Map<String, String> accountUsers = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> tickets = new HashMap<>();
    private final Map<String, String> gtokens = new HashMap<>();
    private final Set<String> gameUsers = new HashSet<>();
    private final Map<String, Map<String, String>> undeliveredOrders = new HashMap<>();
    private final Map<String, Map<String, String>> awards = new HashMap<>();
    private final Map<String, byte[]> saves = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<JSONObject> errorReports = new ArrayList<>();
    private int sequence;

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free loopback port. */
    public static Backend start() throws IOException {
        return new Backend();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Points every server setting of the client at this server, keeping each path. */
    public void pointSettings() throws ReflectiveOperationException {
        point("com.galmera.gameplus.config.Config", "DOMAIN");
        for (String name : new String[]{"LOGIN_URL", "REPORT_AWARD_RESULT_URL", "REPORT_ORDER_RESULT_URL",
                "REQUEST_AWARDINFO_URL", "REQUEST_UNDELIVERED_ORDERINFO_URL"}) {
            point("com.galmera.sdk.singlegame.Config", name);
        }
        for (String name : new String[]{"UPLOAD_URL", "UPLOAD_ERROR_URL_PREFIX", "UPLOAD_URL_ANR"}) {
            point("com.tellanix.TellaNixConfig", name);
        }
    }

    private void point(String className, String fieldName) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        String url = (String) field.get(null);
        field.set(null, url.replaceFirst("^https?://[^/]+", baseUrl()));
    }

    /** Operator's call: gives a user an undelivered order for the product; returns its id. */
    public synchronized String addUndeliveredOrder(String userid, String productId) {
        return addItem(undeliveredOrders, userid, productId, "O");
    }

    /** Operator's call: gives a user an award for the product; returns its id. */
    public synchronized String addAward(String userid, String productId) {
        return addItem(awards, userid, productId, "A");
    }

    /** The records of every accepted batch, in order. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<JSONObject> errorReports() {
        return new ArrayList<>(errorReports);
    }

    private String addItem(Map<String, Map<String, String>> store, String userid, String productId, String prefix) {
        String id = prefix + (++sequence);
        store.computeIfAbsent(userid, k -> new LinkedHashMap<>()).put(id, productId);
        return id;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/v1/save/")) {
                save(exchange, path.substring("/v1/save/".length()), body);
                return;
            }
            JSONObject reply;
            String text = new String(body, StandardCharsets.UTF_8);
            switch (path) {
                case "/v1/gchannel/third/account/UCdanji/user":
                    reply = ghomeLogin(exchange, text);
                    break;
                case "/v1/ucpay/order/UCdanji":
                    reply = ghomeOrder(text);
                    break;
                case "/v1/account/ticket":
                    reply = ghomeTicket(text);
                    break;
                case "/v1/product/config":
                    reply = ghomeProducts(text);
                    break;
                case "/v1/user/login":
                    query.putAll(parseForm(text));
                    reply = gameLogin(query);
                    break;
                case "/v1/award/info":
                    reply = itemInfo(query, awards);
                    break;
                case "/v1/order/undelivered":
                    reply = itemInfo(query, undeliveredOrders);
                    break;
                case "/v1/award/report":
                    reply = itemReport(parseForm(text), awards);
                    break;
                case "/v1/order/report":
                    reply = itemReport(parseForm(text), undeliveredOrders);
                    break;
                case "/standin/order":
                    reply = ok(new JSONObject().put("orderId", addUndeliveredOrder(query.get("userid"), query.get("productId"))));
                    break;
                case "/standin/award":
                    reply = ok(new JSONObject().put("orderId", addAward(query.get("userid"), query.get("productId"))));
                    break;
                case "/standin/reports":
                    reply = ok(new JSONObject().put("records", new JSONArray(reports)).put("errors", new JSONArray(errorReports)));
                    break;
                default:
                    if (path.equals("/report/ge/batch")) {
                        reply = report(text, reports);
                    } else if (path.startsWith("/report/ge/crash/")) {
                        reply = report(text, errorReports);
                    } else {
                        send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
            }
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- GHome backend

    private JSONObject ghomeLogin(HttpExchange exchange, String body) throws JSONException {
        if (!md5(body + CHANNEL_KEY).equals(exchange.getRequestHeaders().getFirst("X-SIGNATURE"))) {
            return fail(CODE_BAD_SIGNATURE, "bad signature");
        }
        String sid = new JSONObject(body).optString("sid");
        int dot = sid.indexOf('.');
        if (dot <= 0) {
            return fail(CODE_BAD_SID, "sid invalid");
        }
        // The channel's sid is "<account>.<session>": one user a channel account.
        String account = sid.substring(0, dot);
        String userid = accountUsers.computeIfAbsent(account, k -> String.valueOf(100000 + accountUsers.size() + 1));
        String ticket = issueTicket(userid);
        sessions.put(userid, ticket);
        return ok(new JSONObject().put("userid", userid).put("ticket", ticket).put("isGuest", "false"));
    }

    private JSONObject ghomeOrder(String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        if (!hasSession(request)) {
            return fail(CODE_SESSION_INVALID, "session invalid");
        }
        String[] product = PRODUCTS.get(request.optString("productid"));
        if (product == null) {
            return fail(CODE_UNKNOWN_PRODUCT, "product not found");
        }
        return ok(new JSONObject().put("gorder_id", "G" + (++sequence)).put("money", product[0])
                .put("item_name", product[1]));
    }

    private JSONObject ghomeTicket(String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        if (!hasSession(request)) {
            return fail(CODE_SESSION_INVALID, "session invalid");
        }
        return ok(new JSONObject().put("ticket", issueTicket(request.getString("userid"))));
    }

    private JSONObject ghomeProducts(String body) throws JSONException {
        if (!hasSession(new JSONObject(body))) {
            return fail(CODE_SESSION_INVALID, "session invalid");
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String[]> product : PRODUCTS.entrySet()) {
            list.put(new JSONObject().put("productId", product.getKey()).put("money", product.getValue()[0])
                    .put("itemName", product.getValue()[1]));
        }
        return ok(list);
    }

    private boolean hasSession(JSONObject request) {
        String ticket = sessions.get(request.optString("userid"));
        return ticket != null && ticket.equals(request.optString("ticket"));
    }

    private String issueTicket(String userid) {
        String ticket = "T" + UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, userid);
        return ticket;
    }

    // ---- game backend

    private JSONObject gameLogin(Map<String, String> params) throws JSONException {
        String userid = tickets.get(params.get("ticket"));
        if (userid == null) {
            return fail(CODE_TICKET_INVALID, "ticket invalid");
        }
        String gtoken = "G" + UUID.randomUUID().toString().replace("-", "");
        gtokens.put(gtoken, userid);
        boolean isNewUser = gameUsers.add(userid);
        return ok(new JSONObject().put("userid", userid).put("gtoken", gtoken)
                .put("docurl", baseUrl() + "/v1/save/" + userid).put("isNewUser", isNewUser));
    }

    private JSONObject itemInfo(Map<String, String> params, Map<String, Map<String, String>> store) throws JSONException {
        String userid = gtokens.get(params.get("gtoken"));
        if (userid == null) {
            return fail(CODE_GTOKEN_INVALID, "gtoken invalid");
        }
        JSONArray list = new JSONArray();
        Map<String, String> items = store.get(userid);
        if (items != null) {
            for (Map.Entry<String, String> item : items.entrySet()) {
                list.put(new JSONObject().put("orderId", item.getKey()).put("productId", item.getValue()));
            }
        }
        return ok(new JSONObject().put("productList", list));
    }

    private JSONObject itemReport(Map<String, String> params, Map<String, Map<String, String>> store) throws JSONException {
        String userid = gtokens.get(params.get("gtoken"));
        if (userid == null) {
            return fail(CODE_GTOKEN_INVALID, "gtoken invalid");
        }
        JSONArray ids = new JSONObject(params.get("orderList")).getJSONArray("orderId");
        Map<String, String> items = store.get(userid);
        for (int i = 0; i < ids.length() && items != null; i++) {
            items.remove(ids.getString(i));
        }
        return ok(new JSONObject().put("count", ids.length()));
    }

    private void save(HttpExchange exchange, String userid, byte[] body) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        if (token == null || !userid.equals(gtokens.get(token))) {
            send(exchange, 403, "forbidden".getBytes(StandardCharsets.UTF_8));
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            saves.put(userid, body);
            send(exchange, 200, ("{\"code\":0,\"size\":" + body.length + "}").getBytes(StandardCharsets.UTF_8));
        } else if (saves.containsKey(userid)) {
            send(exchange, 200, saves.get(userid));
        } else {
            send(exchange, 404, "no save".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- TellaNix report server

    private JSONObject report(String body, List<JSONObject> store) throws JSONException {
        JSONArray records = new JSONArray(body);
        for (int i = 0; i < records.length(); i++) {
            store.add(records.getJSONObject(i));
        }
        return ok(new JSONObject().put("received", records.length()));
    }

    // ---- helpers

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("msg", "ok").put("data", data);
    }

    private static JSONObject fail(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty() || text.startsWith("{")) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
