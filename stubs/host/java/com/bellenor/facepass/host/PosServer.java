/*
 * Each request is read, then handled inside a lock on the class, the same lock that start, reset,
 * enrol, balance and deviceSn take, so the maps and the parsed data change one call at a time;
 * sign-in alone skips the token check. A payment changes the member's balance in the parsed data
 * held in memory, and reset reloads that data from the file. An order from precreate can be paid
 * once through create, and only by the same member; create without an order id makes a new one.
 * Every answer goes out with HTTP status 200, and the outcome is only in its code field.
 */
package com.bellenor.facepass.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Stands for the POS back end (the REST service behind ApiService). A JDK HTTP server on 127.0.0.1
 * doing the real work over the data file pos-data.json (accounts, shops and their device SNs,
 * members with balances, phones and base64 512-byte face features, app version): sign-in issues
 * tokens, every other call checks header "token" (missing, signed out or older than tokenminutes:
 * code 100031), payments deduct balances and count into the signed-in account's shift, which the
 * receipt sums up and sign-out closes. Answers use the ResultData envelope
 * {code ("0" = success), message, data, traceid, now}. The file is read from the class path, or
 * from the path in system property pos.data.
 */
public final class PosServer {
    public static final String TOKEN_EXPIRED = "100031", BAD_LOGIN = "300002";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static HttpServer server;
    private static String url;
    private static JsonObject data;
    private static final Map<String, Session> tokens = new HashMap<>();
    private static final Map<String, Shift> shifts = new HashMap<>();
    private static final Map<String, JsonObject> orders = new HashMap<>();
    private static long serial;
    /** "METHOD path -> code" of the latest calls (at most 100), for the launcher to print. */
    public static final java.util.concurrent.ConcurrentLinkedQueue<String> calls = new java.util.concurrent.ConcurrentLinkedQueue<>();

    private static final class Session { JsonObject account; long issued; }
    private static final class Shift { long start = System.currentTimeMillis(); List<JsonObject> payments = new ArrayList<>(); }
    private static final class Fail extends Exception { final String code; Fail(String c, String m) { super(m); code = c; } }

    private PosServer() {}

    /** Starts the server once per class loader; returns "http://127.0.0.1:<port>/". */
    public static synchronized String start() {
        if (url != null) return url;
        try {
            if (data == null) reset();
            System.setProperty("sun.net.httpserver.nodelay", "true"); // no 40 ms delayed-ACK stalls
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", PosServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "pos-server"); t.setDaemon(true); return t; }));
            server.start();
        } catch (Exception e) { throw new IllegalStateException(e); }
        return url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Reloads the data file and forgets tokens, shifts and orders. */
    public static synchronized void reset() {
        String path = System.getProperty("pos.data");
        try (InputStream in = path != null ? Files.newInputStream(new File(path).toPath()) : PosServer.class.getResourceAsStream("/pos-data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) { throw new IllegalStateException("pos-data.json: " + e, e); }
        tokens.clear(); shifts.clear(); orders.clear();
    }

    /** Adds (or replaces) a member with a 512-byte face feature. */
    public static synchronized void enrol(String id, String name, String phone, double balance, byte[] feature) {
        JsonObject m = member(id);
        if (m == null) data.getAsJsonArray("members").add(m = new JsonObject());
        m.addProperty("memberid", id); m.addProperty("membername", name); m.addProperty("phone", phone);
        m.addProperty("balance", money(BigDecimal.valueOf(balance)));
        m.addProperty("imgurl", "");
        m.addProperty("feature", feature == null ? "" : Base64.getEncoder().encodeToString(feature));
    }

    public static synchronized double balance(String memberId) {
        JsonObject m = member(memberId);
        return m == null ? Double.NaN : m.get("balance").getAsDouble();
    }

    /** The first device SN in the data file (the launcher's device). */
    public static synchronized String deviceSn() {
        if (data == null) reset();
        return data.getAsJsonArray("shops").get(0).getAsJsonObject().getAsJsonArray("devices").get(0).getAsJsonObject().get("devicesn").getAsString();
    }

    public static String topic(String sn) { return "facepay/" + sn; }

    /** Publishes "sync_face" to the device's topic through the broker. */
    public static void pushSync(String sn) {
        try {
            MqttClient c = new MqttClient(Broker.start(), "pos-" + System.nanoTime(), new MemoryPersistence());
            c.connect();
            c.publish(topic(sn), "sync_face".getBytes(StandardCharsets.UTF_8), 1, false);
            c.disconnect();
            c.close();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static void serve(HttpExchange ex) {
        JsonObject out = new JsonObject();
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JsonElement result;
            synchronized (PosServer.class) {
                if (path.equals("/pos/account/signin")) result = signin(json(in));
                else {
                    Session s = session(ex.getRequestHeaders().getFirst("token"));
                    result = route(path, s, q, in, ex);
                }
            }
            out.addProperty("code", "0");
            out.addProperty("message", "成功");
            out.add("data", result);
        } catch (Fail f) {
            out.addProperty("code", f.code);
            out.addProperty("message", f.getMessage());
        } catch (Exception e) {
            out.addProperty("code", "500000");
            out.addProperty("message", "服务异常：" + e);
        }
        calls.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + out.get("code").getAsString());
        while (calls.size() > 100) calls.poll();
        out.addProperty("traceid", UUID.randomUUID().toString().replace("-", ""));
        out.addProperty("now", String.valueOf(System.currentTimeMillis()));
        try (OutputStream os = ex.getResponseBody()) {
            byte[] b = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            os.write(b);
        } catch (Exception ignored) { }
    }

    private static JsonElement route(String path, Session s, Map<String, String> q, byte[] in, HttpExchange ex) throws Exception {
        String account = str(s.account, "loginaccount");
        switch (path) {
            case "/pos/account/signout":
                tokens.values().removeIf(t -> t.account == s.account);
                shifts.remove(account);
                return prim("已退出");
            case "/pos/account/sysuser/item/user": {
                JsonObject u = new JsonObject();
                u.addProperty("loginaccount", account);
                u.addProperty("nickname", str(s.account, "nickname"));
                u.addProperty("createUrlIp", ex.getRemoteAddress().getAddress().getHostAddress());
                return u;
            }
            case "/pos/product/pos/getdeviceshopinfovo": {
                JsonObject[] sd = device(q.get("devicesn"));
                if (!str(sd[0], "shopid").equals(str(s.account, "shopid"))) throw new Fail("300012", "设备不属于当前账号的店铺");
                JsonObject shop = sd[0].deepCopy();
                shop.remove("devices");
                for (String k : sd[1].keySet()) shop.add(k, sd[1].get(k));
                return shop;
            }
            case "/pos/product/device/face/device/subscriber": {
                JsonObject b = json(in);
                String sn = b.has("devicesn") ? str(b, "devicesn") : str(b, "sn");
                return prim(topic(str(device(sn)[1], "devicesn")));
            }
            case "/pos/product/device/face/device/sync": {
                JsonObject b = json(in);
                int page = Math.max(1, b.has("page") ? b.get("page").getAsInt() : 1);
                int size = Math.max(1, b.has("size") ? b.get("size").getAsInt() : 100);
                List<JsonObject> faces = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("members"))
                    if (!str(e.getAsJsonObject(), "feature").isEmpty()) faces.add(e.getAsJsonObject());
                JsonArray rows = new JsonArray();
                for (int i = (page - 1) * size; i < Math.min(faces.size(), page * size); i++) {
                    JsonObject m = faces.get(i), r = new JsonObject();
                    for (String k : new String[]{"memberid", "membername", "phone", "imgurl", "feature"}) r.addProperty(k, str(m, k));
                    rows.add(r);
                }
                JsonObject list = new JsonObject();
                list.add("rows", rows);
                list.addProperty("total", String.valueOf(faces.size()));
                list.addProperty("page", page);
                list.addProperty("size", size);
                return list;
            }
            case "/pos/member/balance/ztbalanceaccount": {
                JsonObject m = needMember(q.get("memberid")), r = new JsonObject();
                r.addProperty("memberid", str(m, "memberid"));
                r.add("balance", m.get("balance"));
                r.add("actualbalance", m.get("balance"));
                r.addProperty("haspaypassword", false);
                r.addProperty("needinitpassword", false);
                return r;
            }
            case "/pos/pay/scanpay/pos/precreate": {
                JsonObject b = json(in), m = needMember(str(b, "uid"));
                BigDecimal price = price(b);
                String id = "OP" + System.currentTimeMillis() + (++serial);
                JsonObject order = new JsonObject();
                order.addProperty("uid", str(m, "memberid"));
                order.addProperty("price", money(price));
                orders.put(id, order);
                return created(m, id, "待支付");
            }
            case "/pos/pay/scanpay/create": {
                JsonObject b = json(in), m = needMember(str(b, "uid"));
                BigDecimal price = price(b);
                String id = str(b, "orderplaceid");
                if (!id.isEmpty()) {
                    JsonObject o = orders.get(id);
                    if (o == null || !str(o, "uid").equals(str(m, "memberid"))) throw new Fail("400004", "订单不存在");
                    if (o.has("paid")) throw new Fail("400005", "订单已支付");
                } else id = "OP" + System.currentTimeMillis() + (++serial);
                BigDecimal bal = m.get("balance").getAsBigDecimal();
                if (bal.compareTo(price) < 0) throw new Fail("400003", "余额不足");
                m.addProperty("balance", money(bal.subtract(price)));
                JsonObject pay = new JsonObject();
                pay.addProperty("memberid", str(m, "memberid"));
                pay.addProperty("amount", money(price));
                pay.addProperty("orderplaceid", id);
                pay.addProperty("time", System.currentTimeMillis());
                orders.computeIfAbsent(id, k -> new JsonObject()).addProperty("paid", true);
                shifts.computeIfAbsent(account, k -> new Shift()).payments.add(pay);
                return created(m, id, "支付成功");
            }
            case "/pos/order/pos/receipt/v1": {
                JsonObject shop = null;
                for (JsonElement e : data.getAsJsonArray("shops"))
                    if (str(e.getAsJsonObject(), "shopid").equals(str(s.account, "shopid"))) shop = e.getAsJsonObject();
                String asked = str(json(in), "shopid");
                if (shop == null || !asked.equals(str(shop, "shopid"))) throw new Fail("300013", "店铺信息不正确");
                Shift shift = shifts.computeIfAbsent(account, k -> new Shift());
                BigDecimal total = BigDecimal.ZERO;
                for (JsonObject p : shift.payments) total = total.add(p.get("amount").getAsBigDecimal());
                JsonObject r = new JsonObject();
                r.addProperty("shopid", str(shop, "shopid"));
                r.addProperty("shopname", str(shop, "shopname"));
                r.addProperty("cashier", str(s.account, "nickname"));
                r.addProperty("starttime", shift.start);
                r.addProperty("endtime", System.currentTimeMillis());
                r.addProperty("paidupcashamt", money(total));
                r.add("title", item("交班小票", null, null));
                r.add("totalamount", item("收款合计", money(total).toPlainString(), null));
                JsonArray pay = new JsonArray();
                pay.add(item("刷脸支付", money(total).toPlainString(), shift.payments.size() + "笔"));
                r.add("payinfo", pay);
                return r;
            }
            case "/pos/common/appversion/androidcampusposdetail": {
                JsonObject v = data.getAsJsonObject("appversion"), r = new JsonObject();
                r.add("testsn", v.has("testsn") ? v.get("testsn") : new JsonArray());
                JsonObject apk = v.deepCopy();
                apk.remove("testsn");
                r.add("apkversiondto", apk);
                return r;
            }
            case "/pos/risk/log/push":
                return prim(saveLog(ex.getRequestHeaders().getFirst("Content-Type"), in));
            default:
                throw new Fail("404000", "接口不存在：" + path);
        }
    }

    private static JsonElement signin(JsonObject b) throws Fail {
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "loginaccount").equals(str(b, "username")) && str(a, "password").equals(str(b, "password"))) {
                Session s = new Session();
                s.account = a;
                s.issued = System.currentTimeMillis();
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, s);
                shifts.computeIfAbsent(str(a, "loginaccount"), k -> new Shift());
                return prim(token);
            }
        }
        throw new Fail(BAD_LOGIN, "账号或密码错误");
    }

    private static Session session(String token) throws Fail {
        Session s = token == null ? null : tokens.get(token);
        long ttl = data.has("tokenminutes") ? data.get("tokenminutes").getAsLong() * 60_000 : Long.MAX_VALUE;
        if (s != null && System.currentTimeMillis() - s.issued > ttl) { tokens.remove(token); s = null; }
        if (s == null) throw new Fail(TOKEN_EXPIRED, "登录已过期，请重新登录");
        return s;
    }

    /** {shop, device} for a device SN. */
    private static JsonObject[] device(String sn) throws Fail {
        for (JsonElement e : data.getAsJsonArray("shops"))
            for (JsonElement d : e.getAsJsonObject().getAsJsonArray("devices"))
                if (str(d.getAsJsonObject(), "devicesn").equals(sn)) return new JsonObject[]{e.getAsJsonObject(), d.getAsJsonObject()};
        throw new Fail("300011", "设备未注册：" + sn);
    }

    private static JsonObject member(String id) {
        for (JsonElement e : data.getAsJsonArray("members"))
            if (str(e.getAsJsonObject(), "memberid").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject needMember(String id) throws Fail {
        JsonObject m = member(id);
        if (m == null) throw new Fail("400001", "会员不存在");
        return m;
    }

    private static BigDecimal price(JsonObject b) throws Fail {
        BigDecimal p = b.has("fixpricetotal") ? b.get("fixpricetotal").getAsBigDecimal() : BigDecimal.ZERO;
        if (p.signum() <= 0) throw new Fail("400002", "收款金额不能为0");
        return money(p);
    }

    private static JsonObject created(JsonObject m, String orderId, String title) {
        JsonObject r = new JsonObject();
        r.addProperty("title", title);
        r.addProperty("uid", str(m, "memberid"));
        r.add("availablebalanceamount", m.get("balance"));
        r.add("actualbalanceamount", m.get("balance"));
        r.addProperty("orderplaceid", orderId);
        return r;
    }

    private static JsonObject item(String title, String amount, String subtitle) {
        JsonObject i = new JsonObject();
        i.addProperty("title", title);
        if (amount != null) i.addProperty("amount", amount);
        if (subtitle != null) i.addProperty("subtitle", subtitle);
        return i;
    }

    /** Keeps the uploaded file part under the temp dir; returns its name. */
    private static String saveLog(String type, byte[] body) throws Exception {
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0 || !type.startsWith("multipart/")) throw new Fail("400006", "需要multipart上传");
        String requestId = null, saved = null;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + type.substring(at + 9).replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), content = part.substring(split + 4).replaceFirst("\r\n$", "");
            if (head.contains("name=\"requestid\"")) requestId = content;
            else if (head.contains("filename=\"")) {
                String name = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1").replaceAll("[^\\w.-]", "_");
                File dir = new File(System.getProperty("java.io.tmpdir"), "pos-logs");
                dir.mkdirs();
                saved = (requestId == null ? "" : requestId.replaceAll("[^\\w-]", "_") + "-") + name;
                Files.write(new File(dir, saved).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        if (requestId == null || saved == null) throw new Fail("400007", "缺少requestid或文件");
        return saved;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JsonObject json(byte[] b) {
        JsonElement e = b.length == 0 ? null : JsonParser.parseString(new String(b, StandardCharsets.UTF_8));
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonElement prim(String s) { return new com.google.gson.JsonPrimitive(s); }

    private static BigDecimal money(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP); }
}
