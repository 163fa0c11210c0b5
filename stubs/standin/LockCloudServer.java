/*
 * Stand-in, not the real service. It stands in for the lock cloud's REST server (POST
 * /smarthome/<subURL>, face photos under GET /smarthome/photos/<name>), its WebSocket lock service
 * (port 8080), the SMS gateway's part (verification codes are printed on System.out) and the
 * maker's lock records (serial, verification code, online flag). Everything is kept in memory
 * and bound to 127.0.0.1. Tests and runs add locks, photos and lock events through the public
 * device-side methods below.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class LockCloudServer {

    private static final String HOST = "127.0.0.1";
    private static final String PREFIX = "/smarthome/";
    private static final String REGISTERED = "This phone or email is already registered";
    private static final String NO_ACCOUNT = "No account for this phone or email";
    private static final String SN_FORMAT = "[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]";
    private static LockCloudServer instance = null;

    /** Every read and write of the state below holds this monitor. */
    private final Object state = new Object();
    private final int httpPort;
    private final int wsPort;
    private final Random random = new Random();
    private HttpServer http;
    private LockSocket socket;

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> accountsByName = new HashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Set<String> smsIds = new HashSet<>();
    private final List<LockRecord> locks = new ArrayList<>();
    private final Map<String, LockRecord> locksBySn = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    /** "log", "alert" and "req" items of all locks, newest first, stored without lock_name. */
    private final Map<String, List<JSONObject>> items = new HashMap<>();

    static class Account {
        int id;
        String name;
        String password;
        List<Relation> relations = new ArrayList<>();
        JSONObject token;
        int tokenSaves;
    }

    static class Relation {
        LockRecord lock;
        String name;
        int ringtone;
        int volume;
    }

    static class LockRecord {
        int id;
        String sn;
        String code;
        boolean online;
        String reqPhoto;
        JSONObject lastLog;
    }

    static class Failed extends RuntimeException {
        Failed(String message) {
            super(message);
        }
    }

    private LockCloudServer(int httpPort, int wsPort) {
        this.httpPort = httpPort;
        this.wsPort = wsPort;
        items.put("log", new ArrayList<JSONObject>());
        items.put("alert", new ArrayList<JSONObject>());
        items.put("req", new ArrayList<JSONObject>());
    }

    public static synchronized LockCloudServer start() {
        return start(80, 8080);
    }

    /**
     * Starts the stand-in once per JVM; the ports count only on the first call. The servers are
     * opened from a daemon thread, so their threads are daemons too and never keep a JVM alive.
     */
    public static synchronized LockCloudServer start(int httpPort, int wsPort) {
        if (instance == null) {
            final LockCloudServer server = new LockCloudServer(httpPort, wsPort);
            final RuntimeException[] failure = new RuntimeException[1];
            Thread opener = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        server.open();
                    } catch (RuntimeException e) {
                        failure[0] = e;
                    }
                }
            });
            opener.setDaemon(true);
            opener.start();
            try {
                opener.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (failure[0] != null) {
                throw failure[0];
            }
            instance = server;
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        LockCloudServer server = args.length >= 2
                ? start(Integer.parseInt(args[0]), Integer.parseInt(args[1])) : start();
        System.out.println("Lock cloud stand-in listening on http://" + HOST + ":" + server.httpPort
                + PREFIX + " and ws://" + HOST + ":" + server.wsPort);
        Thread.currentThread().join();
    }

    private void open() {
        try {
            http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
            http.createContext(PREFIX, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            http.start();
            socket = new LockSocket(new InetSocketAddress(HOST, wsPort));
            socket.setConnectionLostTimeout(0);
            socket.start();
            if (!socket.started.await(10, TimeUnit.SECONDS) || socket.startError != null) {
                throw new IOException("WebSocket port " + wsPort + ": " + socket.startError);
            }
        } catch (IOException | InterruptedException e) {
            if (http != null) {
                http.stop(0);
            }
            throw new IllegalStateException("Lock cloud stand-in could not start: " + e, e);
        }
    }

    // ---------------------------------------------------------------- device side

    public JSONObject addLockRecord(String sn, String verificationCode, boolean online) {
        if (!sn.matches(SN_FORMAT) || verificationCode.length() != 4) {
            throw new IllegalArgumentException("Bad serial or verification code: " + sn);
        }
        synchronized (state) {
            LockRecord l = locksBySn.get(sn);
            if (l == null) {
                l = new LockRecord();
                l.id = locks.size() + 1;
                l.sn = sn;
                locks.add(l);
                locksBySn.put(sn, l);
            }
            l.code = verificationCode;
            l.online = online;
            return status(l);
        }
    }

    public JSONObject setOnline(String sn, boolean online) {
        synchronized (state) {
            LockRecord l = lockOf(sn);
            l.online = online;
            return status(l);
        }
    }

    /** Stores a JPEG served under /smarthome/photos/name and returns its image_url. */
    public String addPhoto(String name, byte[] jpeg) {
        synchronized (state) {
            photos.put(name, jpeg.clone());
            return photoUrl(name);
        }
    }

    public JSONObject addLog(String sn, String userName, int authMode, int successInfo,
                             String photoName, Date createdAt) {
        synchronized (state) {
            return view(storeLog(lockOf(sn), userName, authMode, successInfo, photoName, createdAt), null);
        }
    }

    public JSONObject addAlert(String sn, int type, int mode, String data, Date createdAt) {
        synchronized (state) {
            return view(store("alert", obj("lock_id", lockOf(sn).id, "type", type, "mode", mode,
                    "data", data == null ? "" : data), createdAt), null);
        }
    }

    public JSONObject addRequest(String sn, String photoName, Date createdAt) {
        synchronized (state) {
            LockRecord l = lockOf(sn);
            l.reqPhoto = photoName;
            return view(store("req", obj("lock_id", l.id, "image_url", photoUrl(photoName)), createdAt), null);
        }
    }

    /** How many save_token calls the user made. */
    public int tokenSaves(int userId) {
        synchronized (state) {
            return account(userId).tokenSaves;
        }
    }

    /** The last code sent to that phone or email, or null. */
    public String smsCode(String account) {
        synchronized (state) {
            return sentCodes.get(account);
        }
    }

    /** The user's locks as get_all_locks_for_user answers them. */
    public JSONArray relations(int userId) {
        synchronized (state) {
            return relationList(account(userId));
        }
    }

    /** The lock's logs, newest first. */
    public JSONArray logsOf(String sn) {
        synchronized (state) {
            LockRecord l = lockOf(sn);
            JSONArray array = new JSONArray();
            for (JSONObject item : items.get("log")) {
                if (item.optInt("lock_id") == l.id) {
                    array.put(view(item, null));
                }
            }
            return array;
        }
    }

    /** The lock's last remote-open log (HTTP unlock or WebSocket action 1), or null. */
    public JSONObject lastLog(String sn) {
        synchronized (state) {
            LockRecord l = lockOf(sn);
            return l.lastLog == null ? null : view(l.lastLog, null);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
            if (name.startsWith("photos/")) {
                byte[] jpeg;
                synchronized (state) {
                    jpeg = photos.get(name.substring("photos/".length()));
                }
                if (jpeg == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
                } else {
                    send(exchange, 200, "image/jpeg", jpeg);
                }
                return;
            }
            Map<String, String> p = new HashMap<>();
            parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"), p);
            JSONObject answer;
            try {
                synchronized (state) {
                    answer = obj("result", "success", "data", call(name, p));
                }
            } catch (RuntimeException | JSONException e) {
                answer = obj("result", "failed", "message", e instanceof Failed ? e.getMessage() : e.toString());
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    private Object call(String name, Map<String, String> p) throws JSONException {
        String key = name.endsWith("_phone") ? "phone" : "email";
        switch (name) {
            case "auth/login":
            case "auth/login_phone": {
                Account a = accountsByName.get(str(p, key));
                if (a == null || !a.password.equals(str(p, "password"))) {
                    throw new Failed("Wrong account or password");
                }
                return obj("id", a.id);
            }
            case "auth/obtain_verify_code":
            case "auth/obtain_verify_code_phone":
                return sendCode(num(p, "mode"), str(p, key));
            case "auth/check_error_verify_code":
                if (!smsIds.contains(str(p, "smsid"))) {
                    throw new Failed("Unknown SMS id");
                }
                return obj("type", 1, "status", 0, "description", "delivered");
            case "auth/register":
            case "auth/register_phone": {
                String account = str(p, key);
                String password = str(p, "password");
                if (accountsByName.containsKey(account)) {
                    throw new Failed(REGISTERED);
                }
                useCode(account, p);
                Account a = new Account();
                a.id = accounts.size() + 1;
                a.name = account;
                a.password = password;
                accounts.add(a);
                accountsByName.put(account, a);
                return obj("id", a.id);
            }
            case "auth/reset_password":
            case "auth/reset_password_phone": {
                Account a = accountsByName.get(str(p, key));
                String password = str(p, "password");
                if (a == null) {
                    throw new Failed(NO_ACCOUNT);
                }
                useCode(a.name, p);
                a.password = password;
                return obj("id", a.id);
            }
            case "auth/update": {
                Account a = user(p, "id");
                if (!a.password.equals(str(p, "old_pass"))) {
                    throw new Failed("Wrong old password");
                }
                a.password = str(p, "password");
                return obj("id", a.id);
            }
            case "auth/save_token": {
                Account a = user(p, "user_id");
                a.token = obj("user_id", a.id, "token", str(p, "token"), "platform", str(p, "platform"),
                        "device_type", str(p, "device_type"), "app_version", str(p, "app_version"));
                a.tokenSaves++;
                return a.token;
            }
            case "lock_manage/create_relation":
                return createRelation(user(p, "user_id"), p);
            case "lock_manage/edit_relation": {
                Relation r = relation(user(p, "user_id"), num(p, "lock_id"));
                String lockName = str(p, "lock_name");
                int ringtone = num(p, "ringtone");
                r.volume = num(p, "volume");
                r.ringtone = ringtone;
                r.name = lockName;
                return relationJson(r);
            }
            case "lock_manage/remove_relation": {
                Account a = user(p, "user_id");
                Relation r = relation(a, num(p, "lock_id"));
                a.relations.remove(r);
                return obj("lock_id", r.lock.id);
            }
            case "lock_manage/get_all_locks_for_user":
                return relationList(user(p, "user_id"));
            case "lock_manage/get_status_for_lock":
                return status(relation(user(p, "user_id"), num(p, "lock_id")).lock);
            case "lock_manage/unlock": {
                Account a = user(p, "user_id");
                LockRecord l = relation(a, num(p, "lock_id")).lock;
                if (!l.online) {
                    throw new Failed("Lock is offline");
                }
                String photo = l.reqPhoto == null ? snapshot(l) : l.reqPhoto;
                l.lastLog = storeLog(l, a.name, 1, 7, photo, new Date());
                return view(l.lastLog, a);
            }
            case "log_manage/get_logs":
                return page(p, "log", true, false);
            case "alert_manage/get_alerts":
                return page(p, "alert", true, false);
            case "log_manage/get_all_logs":
                return page(p, "log", false, false);
            case "log_manage/get_all_reqs":
                return page(p, "req", false, false);
            case "alert_manage/get_all_alerts":
                return page(p, "alert", false, false);
            case "alert_manage/get_alerts_with_type":
                return page(p, "alert", false, true);
            default:
                throw new Failed("Unknown endpoint " + name);
        }
    }

    private JSONObject sendCode(int mode, String account) {
        boolean exists = accountsByName.containsKey(account);
        if (mode != 0 && mode != 1) {
            throw new Failed("Invalid mode " + mode);
        } else if (exists == (mode == 0)) {
            throw new Failed(exists ? REGISTERED : NO_ACCOUNT);
        }
        String code = String.format("%04d", random.nextInt(10000));
        pendingCodes.put(account, code);
        sentCodes.put(account, code);
        String smsId = UUID.randomUUID().toString().replace("-", "");
        smsIds.add(smsId);
        System.out.println("SMS to " + account + ": code " + code);
        return obj("templateSMS", obj("smsId", smsId, "dateCreated", fmt(new Date())));
    }

    private void useCode(String account, Map<String, String> p) {
        String code = pendingCodes.get(account);
        if (code == null || !code.equals(str(p, "verify_code"))) {
            throw new Failed("Wrong verification code");
        }
        pendingCodes.remove(account);
    }

    private JSONObject createRelation(Account a, Map<String, String> p) {
        LockRecord l = locksBySn.get(str(p, "lock_sn"));
        if (l == null) {
            throw new Failed("Unknown lock serial number");
        } else if (!l.code.equals(str(p, "verification_code"))) {
            throw new Failed("Wrong verification code for this lock");
        } else if (nameFor(a, l) != null) {
            throw new Failed("error_lock_sn_exists");
        }
        Relation r = new Relation();
        r.lock = l;
        r.name = str(p, "lock_name");
        r.ringtone = num(p, "ringtone");
        r.volume = num(p, "volume");
        a.relations.add(r);
        return obj("lock_id", l.id);
    }

    /**
     * The user's items of one kind, newest first: of one lock (ids above start_id) or of all the
     * user's locks (alerts of alert_type only when byType), skipping start_num, at most size.
     */
    private JSONArray page(Map<String, String> p, String kind, boolean oneLock, boolean byType) {
        Account a = user(p, "user_id");
        LockRecord only = oneLock ? relation(a, num(p, "lock_id")).lock : null;
        int startId = oneLock ? num(p, "start_id", 0) : 0;
        int type = byType ? num(p, "alert_type") : 0;
        int skip = num(p, "start_num", 0);
        int size = num(p, "size", Integer.MAX_VALUE);
        JSONArray array = new JSONArray();
        for (JSONObject item : items.get(kind)) {
            LockRecord l = locks.get(item.optInt("lock_id") - 1);
            boolean mine = only == null ? nameFor(a, l) != null : l == only;
            if (!mine || item.optInt("id") <= startId || (byType && item.optInt("type") != type)
                    || skip-- > 0) {
                continue;
            } else if (array.length() >= size) {
                break;
            }
            array.put(view(item, a));
        }
        return array;
    }

    // ---------------------------------------------------------------- WebSocket

    private class LockSocket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception startError;

        LockSocket(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            conn.send(socketAnswer(message).toString());
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null && started.getCount() > 0) {
                startError = ex;
                started.countDown();
            } else {
                System.err.println("Lock service: " + ex);
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    private JSONObject socketAnswer(String message) {
        int action = 0;
        String sn = "";
        try {
            JSONObject obj = new JSONObject(message);
            action = obj.optInt("action");
            JSONObject data = obj.optJSONObject("data");
            sn = data == null ? "" : data.optString("sn");
            synchronized (state) {
                LockRecord l = locksBySn.get(sn);
                boolean online = l != null && l.online;
                if (action == 3) {
                    return wsAnswer(action, online, sn, online ? "online" : "offline");
                } else if (action != 1) {
                    return wsAnswer(action, false, sn, "Unknown action");
                } else if (!online) {
                    return wsAnswer(action, false, sn, "Lock is offline");
                }
                byte[] photo = l.reqPhoto == null ? null : photos.get(l.reqPhoto);
                if (photo == null || !hashMatches(photo, sn, data.optString("hash"))) {
                    return wsAnswer(action, false, sn, "Hash mismatch");
                }
                l.lastLog = storeLog(l, "remote", 1, 7, l.reqPhoto, new Date());
                return wsAnswer(action, true, sn, "unlocked");
            }
        } catch (JSONException e) {
            return wsAnswer(action, false, sn, "Bad message");
        }
    }

    private static boolean hashMatches(byte[] photo, String sn, String hash) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(photo);
            md.update(sn.getBytes());
            return MessageDigest.isEqual(md.digest(), Base64.getDecoder().decode(hash));
        } catch (IllegalArgumentException | NoSuchAlgorithmException e) {
            return false;
        }
    }

    private static JSONObject wsAnswer(int action, boolean success, String sn, String message) {
        return obj("action", action, "result", success ? "success" : "failed", "sn", sn, "message", message);
    }

    // ---------------------------------------------------------------- helpers

    /** The lock camera's snapshot for a remote open with no request photo: a plain grey JPEG. */
    private String snapshot(LockRecord l) {
        String name = "snapshot-" + l.sn + ".jpg";
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        photos.put(name, jpeg.toByteArray());
        return name;
    }

    private JSONObject storeLog(LockRecord l, String userName, int authMode, int successInfo,
                                String photoName, Date createdAt) {
        return store("log", obj("lock_id", l.id, "privilege", 0, "user_name", userName == null ? "" : userName,
                "password", "", "auth_mode", authMode, "image_url", photoUrl(photoName),
                "success_info", successInfo), createdAt);
    }

    /** Gives the item the next id of its kind and its dates, and stores it first. */
    private JSONObject store(String kind, JSONObject item, Date createdAt) {
        List<JSONObject> list = items.get(kind);
        try {
            item.put("id", list.size() + 1);
            item.put("created_at", fmt(createdAt));
            item.put("created_at_server", fmt(new Date()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        list.add(0, item);
        return item;
    }

    /**
     * A copy of a stored item with lock_name: the asking user's name for the lock, else (no user)
     * the first relation's name, else the serial.
     */
    private JSONObject view(JSONObject item, Account asking) {
        LockRecord l = locks.get(item.optInt("lock_id") - 1);
        String name = asking == null ? null : nameFor(asking, l);
        for (int i = 0; asking == null && name == null && i < accounts.size(); i++) {
            name = nameFor(accounts.get(i), l);
        }
        try {
            JSONObject copy = new JSONObject(item.toString());
            return copy.put("lock_name", name == null ? l.sn : name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's name for the lock, or null when the lock is not the user's. */
    private static String nameFor(Account a, LockRecord l) {
        for (Relation r : a.relations) {
            if (r.lock == l) {
                return r.name;
            }
        }
        return null;
    }

    private JSONArray relationList(Account a) {
        JSONArray array = new JSONArray();
        for (Relation r : a.relations) {
            array.put(relationJson(r));
        }
        return array;
    }

    private static JSONObject relationJson(Relation r) {
        return obj("id", r.lock.id, "lock_name", r.name, "sn", r.lock.sn, "ringtone", r.ringtone,
                "volume", r.volume);
    }

    private static JSONObject status(LockRecord l) {
        return obj("lock_id", l.id, "sn", l.sn, "online", l.online);
    }

    private LockRecord lockOf(String sn) {
        LockRecord l = locksBySn.get(sn);
        if (l == null) {
            throw new IllegalArgumentException("Unknown lock " + sn);
        }
        return l;
    }

    private Account user(Map<String, String> p, String name) {
        return account(num(p, name));
    }

    private Account account(int id) {
        if (id < 1 || id > accounts.size()) {
            throw new Failed("No such user");
        }
        return accounts.get(id - 1);
    }

    private static Relation relation(Account a, int lockId) {
        for (Relation r : a.relations) {
            if (r.lock.id == lockId) {
                return r;
            }
        }
        throw new Failed("No such lock for this user");
    }

    private String photoUrl(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        return "http://" + HOST + (httpPort == 80 ? "" : ":" + httpPort) + PREFIX + "photos/" + name;
    }

    private static String fmt(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date == null ? new Date() : date);
    }

    private static String str(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null) {
            throw new Failed("Missing parameter " + name);
        }
        return value;
    }

    private static int num(Map<String, String> p, String name) {
        try {
            return Integer.parseInt(str(p, name).trim());
        } catch (NumberFormatException e) {
            throw new Failed("Invalid parameter " + name);
        }
    }

    private static int num(Map<String, String> p, String name, int missing) {
        return p.containsKey(name) ? num(p, name) : missing;
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static void parseForm(String form, Map<String, String> p) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            p.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
