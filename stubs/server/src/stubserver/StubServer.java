// Stand-in for the vendor's server, which can't be had here. Written from the client's calls:
// REST on 127.0.0.1:80, socket.io on 127.0.0.1:6001. It keeps what is
// posted in memory per vendor login, serves it back and computes the stamps as the client does.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.concurrent.DefaultThreadFactory;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    static final String HOST = java.net.URI.create(System.getProperty("minimarket.server", "http://127.0.0.1")).getHost();
    static final int REST_PORT = 80, SOCKET_PORT = 6001;
    /** Entity kinds in the order their table stamps enter the root stamp. */
    static final List<String> KINDS = Arrays.asList("goods", "groups", "trans", "photos", "bills", "clients");
    static final List<String> WITH_OLD_SYNC = Arrays.asList("goods", "groups", "clients", "bills");
    static final List<String> WITH_EVENTS = Arrays.asList("goods", "groups", "clients");
    static final List<String> FLAGS = Arrays.asList("g_add", "g_edit", "g_copy", "g_move", "g_del", "g_images_replacement",
            "gr_add", "gr_edit", "gr_del", "c_add", "c_edit", "c_del", "c_specify", "g_discount", "g_edit_checks", "g_return",
            "g_history", "g_select_money_unit", "g_use_customer_accounting", "g_make_deferred_payments");
    static final List<String> BALANCE = Arrays.asList("account", "balance", "cost", "discount");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Random RND = new SecureRandom();
    private static StubServer running;

    final Map<String, Vendor> vendors = new ConcurrentHashMap<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> login
    SocketIOServer io;

    static class Row {
        JsonObject body;
        String stamp, oldStamp;
        int up;
    }

    static class Vendor {
        String login, password, alias;
        JsonObject balance = new JsonObject(), settings;
        final Map<String, TreeMap<Long, Row>> tables = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>(); // "<good_id>_<number>" -> jpeg
        final Map<String, Boolean> points = new HashMap<>(); // Did -> active
        Map<String, String> info;
        byte[] cert;

        TreeMap<Long, Row> table(String kind) {
            return tables.computeIfAbsent(kind, k -> new TreeMap<>());
        }
    }

    static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("stub server: REST http://" + HOST + ":" + REST_PORT + ", socket.io http://" + HOST + ":" + SOCKET_PORT);
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; when the REST port is taken, one is assumed to run already. */
    public static synchronized void startOnce() throws Exception {
        if (running != null) return;
        try (ServerSocket probe = new ServerSocket()) {
            probe.setReuseAddress(true);
            probe.bind(new InetSocketAddress(HOST, REST_PORT));
        } catch (IOException taken) {
            System.out.println("stub server: port " + REST_PORT + " is taken, assuming a server runs there");
            running = new StubServer();
            return;
        }
        StubServer s = new StubServer();
        s.load(System.getProperty("stubserver.vendors", "stubs/server/vendors.json"));
        s.startSocket();
        s.startRest();
        running = s;
    }

    void load(String file) throws IOException {
        JsonObject root = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : root.getAsJsonArray("vendors")) {
            JsonObject o = e.getAsJsonObject();
            Vendor v = vendor(str(o, "login"), str(o, "password"), str(o, "alias"));
            for (String k : BALANCE) v.balance.addProperty(k, str(o, k));
            vendors.put(v.login, v);
        }
    }

    /** A vendor with an empty balance and the default settings row id 1, which the first sync pulls. */
    static Vendor vendor(String login, String password, String alias) {
        Vendor v = new Vendor();
        v.login = login;
        v.password = password;
        v.alias = alias;
        for (String k : BALANCE) v.balance.addProperty(k, k.equals("account") ? "" : "0");
        v.settings = new JsonObject();
        for (String f : FLAGS) v.settings.addProperty(f, 1);
        v.settings.addProperty("g_money_unit", 0);
        v.settings.addProperty("sync", randomStamp());
        v.settings.addProperty("oldsync", "123");
        v.settings.addProperty("id", 1);
        v.settings.addProperty("upcounter", 1);
        return v;
    }

    void startSocket() {
        Configuration cfg = new Configuration();
        cfg.setHostname(HOST);
        cfg.setPort(SOCKET_PORT);
        cfg.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(cfg);
        io.addEventListener("subscribe", Map.class, (client, data, ack) -> {
            Object channel = data.get("channel");
            if (channel == null) return;
            client.joinRoom(channel.toString());
            // The app only logs "message"; it tells a waiting test that the room is joined.
            client.sendEvent("message", "subscribed " + channel);
        });
        io.start();
    }

    void startRest() throws InterruptedException {
        new ServerBootstrap().group(new NioEventLoopGroup(2, new DefaultThreadFactory("stub-rest", true)))
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(64 << 20), new RestHandler());
                    }
                }).bind(HOST, REST_PORT).sync();
    }

    /** Netty handler: the JDK HttpServer answers 400 to the raw "[" "]" the client puts in *-item paths. */
    class RestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
            Reply r;
            try {
                r = handle(req.method().name(), req.uri(), req.headers(), ByteBufUtil.getBytes(req.content()));
            } catch (Exception e) {
                r = json(400, status(400, String.valueOf(e), null));
            }
            FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(r.code), Unpooled.wrappedBuffer(r.body));
            resp.headers().set(HttpHeaderNames.CONTENT_TYPE, r.type).setInt(HttpHeaderNames.CONTENT_LENGTH, r.body.length);
            boolean keepAlive = HttpUtil.isKeepAlive(req);
            HttpUtil.setKeepAlive(resp, keepAlive);
            ChannelFuture f = ctx.writeAndFlush(resp);
            if (!keepAlive) f.addListener(ChannelFutureListener.CLOSE);
        }
    }

    Reply handle(String method, String uri, HttpHeaders h, byte[] body) throws Exception {
        String path = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
        List<String> s = new ArrayList<>();
        for (String seg : path.split("/")) if (!seg.isEmpty()) s.add(URLDecoder.decode(seg.replace("+", "%2B"), "UTF-8"));
        boolean post = method.equals("POST");
        if (s.equals(Arrays.asList("api", "csrf_token"))) return json(200, obj("csrf_token", randomToken()));
        if (s.equals(Arrays.asList("api", "v1", "auth", "signin")) && post) return signIn(fields(h, body));
        if (s.equals(Arrays.asList("api", "v1", "auth", "signup")) && post) return signUp(fields(h, body));
        int base = s.size() > 3 && s.subList(0, 3).equals(Arrays.asList("api", "v1", "vendors")) ? 3
                : s.size() > 2 && s.subList(0, 2).equals(Arrays.asList("v1", "vendors")) ? 2 : -1;
        if (base < 0 || s.size() == base + 1) return json(404, status(404, "not found", null));
        String login = s.get(base);
        List<String> r = s.subList(base + 1, s.size());
        String first = r.get(0);

        // Admin change paths for tests and demos; the client never calls them.
        if (post && (first.equals("settings") || first.equals("balance") || first.equals("points"))) {
            Vendor v = vendors.get(login);
            if (v == null) return json(404, status(404, "no such vendor", null));
            if (first.equals("settings")) return changeSettings(v, parse(body).getAsJsonObject());
            if (first.equals("balance")) {
                JsonObject b = parse(body).getAsJsonObject();
                synchronized (v) {
                    for (String k : BALANCE) if (b.has(k)) v.balance.addProperty(k, b.get(k).getAsString());
                }
                return balance(v);
            }
            if (r.size() == 3 && r.get(2).equals("deactivate")) {
                synchronized (v) {
                    v.points.put(r.get(1), false);
                }
                return json(200, status(200, "OK", null));
            }
            return json(404, status(404, "not found", null));
        }

        Vendor v = auth(login, h);
        boolean statusEndpoint = post || first.endsWith("_stamp") || first.equals("count_items") || first.equals("balance")
                || first.equals("user_info_cert_md5");
        if (v == null) return statusEndpoint ? json(200, status(401, "unauthorized", null)) : json(401, status(401, "unauthorized", null));

        synchronized (v) {
            boolean deactivated = Boolean.FALSE.equals(v.points.get(h.get("Did")));
            switch (first) {
                case "root_stamp":
                    if (deactivated) return json(200, status(301, "point deactivated", null));
                    return json(200, status(200, "OK", rootStamp(v)));
                case "count_items":
                    if (deactivated) return json(200, status(301, "point deactivated", null));
                    int total = 0;
                    StringBuilder counts = new StringBuilder();
                    for (String k : KINDS) {
                        total += v.table(k).size();
                        counts.append(counts.length() > 0 ? ";" : "").append(v.table(k).size());
                    }
                    return json(200, status(200, String.valueOf(total), counts.toString()));
                case "settings_stamp":
                    return json(200, status(200, "OK", str(v.settings, "sync")));
                case "settings_stamp_list":
                    return json(200, list(stampEntry(1, str(v.settings, "sync"), str(v.settings, "oldsync"), v.settings.get("upcounter").getAsInt())));
                case "settings-items":
                    return json(200, list(v.settings));
                case "balance":
                    return balance(v);
                case "alias":
                    return json(200, obj("status", 200, "alias", v.alias));
                case "user_info":
                    return json(200, GSON.toJsonTree(v.info == null ? new TreeMap<>() : v.info));
                case "user_info_upload": {
                    Map<String, String> info = fields(h, body);
                    int code = v.info == null ? 201 : v.info.equals(info) ? 303 : 202;
                    v.info = info;
                    return json(200, status(code, code == 303 ? "not modified" : "OK", null));
                }
                case "user_info_cert_md5":
                    return json(200, status(200, v.cert == null ? "" : md5(v.cert), null));
                case "user_info_cert_upload": {
                    Part p = part(h, body, "photo", "cert");
                    if (p == null) return json(200, status(402, "no certificate in the request", null));
                    v.cert = p.data;
                    return json(200, status(203, "OK", null));
                }
                case "user_info_cert":
                    return v.cert == null ? json(404, status(404, "no certificate", null)) : new Reply(200, "image/jpeg", v.cert);
                case "images":
                case "thumbs": {
                    byte[] file = r.size() > 1 ? v.files.get(r.get(1).replace(".jpg", "")) : null;
                    if (file == null) return json(404, status(404, "no such image", null));
                    return new Reply(200, "image/jpeg", first.equals("thumbs") ? thumb(file) : file);
                }
            }
            if (r.size() == 4 && first.equals("photos") && r.get(2).equals("file") && post) return photoFile(v, Long.parseLong(r.get(1)), r.get(3), h, body);
            for (String kind : KINDS) {
                if (first.equals(kind + "_stamp")) return json(200, status(200, "OK", tableStamp(v, kind)));
                if (first.equals(kind + "_stamp_list")) {
                    JsonArray a = new JsonArray();
                    v.table(kind).forEach((id, row) -> a.add(stampEntry(id, row.stamp, row.oldStamp, row.up)));
                    return json(200, a);
                }
                if (first.equals(kind) && r.size() == 1 && !post) {
                    JsonArray a = new JsonArray();
                    v.table(kind).forEach((id, row) -> a.add(view(kind, id, row)));
                    return json(200, a);
                }
                if (first.equals(kind) && r.size() == 2 && post) {
                    if (deactivated) return json(200, status(301, "point deactivated", null));
                    return upsert(v, kind, Long.parseLong(r.get(1)), parse(body).getAsJsonObject());
                }
                if (first.equals(kind + "-item") && r.size() == 2) {
                    JsonArray a = new JsonArray();
                    for (String id : r.get(1).replace("[", "").replace("]", "").split(",")) {
                        Row row = id.trim().isEmpty() ? null : v.table(kind).get(Long.parseLong(id.trim()));
                        if (row != null) a.add(view(kind, Long.parseLong(id.trim()), row));
                    }
                    return json(200, a);
                }
            }
        }
        return json(404, status(404, "not found", null));
    }

    Reply signIn(Map<String, String> f) {
        Vendor v = f.get("login") == null ? null : vendors.get(f.get("login"));
        if (v == null || !v.password.equals(f.get("password"))) return json(200, status(401, "wrong login or password", null));
        String t = randomToken();
        tokens.put(t, v.login);
        return json(200, obj("status", 200, "message", "OK", "token", t, "stamp", t, "alias", v.alias));
    }

    /** Creates the vendor (3-char alias, default settings, empty balance) and signs it in; 409 when the login is taken. */
    Reply signUp(Map<String, String> f) {
        String login = f.get("login");
        if (login == null || !login.matches("[A-Za-z0-9._@-]+") || f.get("password") == null) return json(200, status(400, "login and password needed", null));
        StringBuilder alias = new StringBuilder();
        while (alias.length() < 3) alias.append((char) ('A' + RND.nextInt(26)));
        if (vendors.putIfAbsent(login, vendor(login, f.get("password"), alias.toString())) != null) return json(200, status(409, "login taken", null));
        Reply r = signIn(f);
        JsonObject o = parse(r.body).getAsJsonObject();
        o.addProperty("status", 201);
        return json(200, o);
    }

    /** The token comes as "Authorization: Bearer t", "Authorization: t" or "Token: t" and must belong to the path login. */
    Vendor auth(String login, HttpHeaders h) {
        String t = h.get("Authorization");
        if (t == null || t.isEmpty()) t = h.get("Token");
        if (t == null) return null;
        if (t.startsWith("Bearer ")) t = t.substring(7).trim();
        Vendor v = login.equals(tokens.get(t)) ? vendors.get(login) : null;
        String did = h.get("Did");
        if (v != null && did != null && !did.isEmpty()) synchronized (v) {
            v.points.putIfAbsent(did, true);
        }
        return v;
    }

    /** Upsert by path id with the stamp, old stamp and upcounter rules; stale writes get 409. */
    Reply upsert(Vendor v, String kind, long id, JsonObject body) {
        TreeMap<Long, Row> t = v.table(kind);
        Row old = t.get(id);
        int up = body.has("upcounter") ? body.get("upcounter").getAsInt() : 0;
        String sync = str(body, "sync");
        if (sync != null && sync.isEmpty()) sync = null;
        if (old != null && (up < old.up || (up == old.up && sync != null && sync.equals(old.oldStamp))))
            return json(200, status(409, "stale", old.stamp));
        Row row = new Row();
        row.body = body;
        row.up = up;
        row.stamp = sync != null ? sync : randomStamp();
        row.oldStamp = old == null ? str(body, "old_sync") : old.stamp.equals(row.stamp) ? old.oldStamp : old.stamp;
        t.put(id, row);
        if (WITH_EVENTS.contains(kind)) {
            String event = old == null ? "created." : body.has("marker") && body.get("marker").getAsInt() == 1 ? "deleted." : "updated.";
            emit(v.login, event + kind, id, row.stamp, row.up);
        }
        return json(200, status(old == null ? 201 : 202, "OK", row.stamp));
    }

    Reply photoFile(Vendor v, long photoId, String number, HttpHeaders h, byte[] body) {
        Row row = v.table("photos").get(photoId);
        if (row == null) return json(200, status(404, "no such photo", null));
        Part p = part(h, body, "photo");
        if (p == null) return json(200, status(400, "no photo part", null));
        String name = str(row.body, "name");
        if (name == null || name.isEmpty()) name = p.filename;
        if (name == null || name.isEmpty()) name = str(row.body, "good_id") + "_" + number;
        v.files.put(name.replace(".jpg", ""), p.data);
        return json(200, status(200, "OK", null));
    }

    Reply changeSettings(Vendor v, JsonObject patch) {
        String sync;
        int up;
        synchronized (v) {
            JsonObject s = v.settings.deepCopy();
            for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
                boolean flag = FLAGS.contains(e.getKey());
                if (!flag && !e.getKey().equals("g_money_unit")) continue;
                int value = e.getValue().getAsInt();
                if (flag && value != 0 && value != 1) return json(200, status(400, e.getKey() + " must be 0 or 1", null));
                s.addProperty(e.getKey(), value);
            }
            s.addProperty("oldsync", str(s, "sync"));
            s.addProperty("sync", sync = randomStamp());
            s.addProperty("upcounter", up = s.get("upcounter").getAsInt() + 1);
            v.settings = s;
        }
        emit(v.login, "updated.settings", 1, sync, up);
        return json(200, status(202, "OK", sync));
    }

    Reply balance(Vendor v) {
        JsonObject b = v.balance.deepCopy();
        b.addProperty("status", "200");
        return json(200, b);
    }

    /** Emits (event, "update.<login>", {"info":[{g_id, sync, upcounter}]}) to room update.<login>. */
    void emit(String login, String event, long id, String stamp, int up) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("g_id", id);
        row.put("sync", stamp);
        row.put("upcounter", up);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("info", Arrays.asList(row));
        io.getRoomOperations("update." + login).sendEvent(event, "update." + login, info);
    }

    /** T_x = md5 of the first 3 chars of each row's stamp, rows by id; goods and groups skip "_NULL". */
    static String tableStamp(Vendor v, String kind) {
        StringBuilder sb = new StringBuilder();
        for (Row row : v.table(kind).values()) {
            if ((kind.equals("goods") || kind.equals("groups")) && "_NULL".equals(str(row.body, "name"))) continue;
            sb.append(row.stamp == null ? "null" : row.stamp.substring(0, Math.min(3, row.stamp.length())));
        }
        return md5(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String rootStamp(Vendor v) {
        StringBuilder sb = new StringBuilder();
        for (String kind : KINDS) sb.append(tableStamp(v, kind));
        sb.append(str(v.settings, "sync"));
        return md5(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject view(String kind, long id, Row row) {
        JsonObject o = row.body.deepCopy();
        o.addProperty("id", id);
        o.addProperty("sync", row.stamp);
        if (WITH_OLD_SYNC.contains(kind)) o.addProperty("old_sync", row.oldStamp);
        o.addProperty("upcounter", row.up);
        return o;
    }

    static JsonObject stampEntry(long id, String stamp, String oldStamp, int up) {
        return obj("id", id, "stamp", stamp, "old_stamp", oldStamp, "upcounter", up);
    }

    static byte[] thumb(byte[] jpeg) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
            if (img == null) return jpeg;
            double k = Math.min(1.0, 200.0 / Math.max(img.getWidth(), img.getHeight()));
            int w = Math.max(1, (int) (img.getWidth() * k)), hgt = Math.max(1, (int) (img.getHeight() * k));
            BufferedImage t = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = t.createGraphics();
            g.drawImage(img, 0, 0, w, hgt, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(t, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return jpeg;
        }
    }

    static class Part {
        String name, filename;
        byte[] data;
    }

    /** The first multipart part with one of the names, or null. */
    static Part part(HttpHeaders h, byte[] body, String... names) {
        String type = h.get("Content-Type");
        Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (m == null || !m.find()) return null;
        byte[] delim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) return null;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = headerParam(head, "name");
            p.filename = headerParam(head, "filename");
            p.data = Arrays.copyOfRange(body, headEnd + 4, next);
            if (Arrays.asList(names).contains(p.name)) return p;
            pos = next + 2;
        }
        return null;
    }

    static String headerParam(String head, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** String fields of a form (x-www-form-urlencoded) or JSON object body. */
    static Map<String, String> fields(HttpHeaders h, byte[] body) throws IOException {
        Map<String, String> f = new TreeMap<>();
        String type = h.get("Content-Type");
        String text = new String(body, StandardCharsets.UTF_8);
        if (type != null && type.contains("x-www-form-urlencoded")) {
            for (String kv : text.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                f.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        } else if (!text.trim().isEmpty()) {
            for (Map.Entry<String, JsonElement> e : parse(body).getAsJsonObject().entrySet())
                if (e.getValue().isJsonPrimitive()) f.put(e.getKey(), e.getValue().getAsString());
        }
        return f;
    }

    static JsonElement parse(byte[] body) {
        return new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonObject status(int code, String message, String stamp) {
        return obj("status", code, "message", message, "stamp", stamp);
    }

    static JsonArray list(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static Reply json(int code, JsonElement body) {
        return new Reply(code, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decimal 0..99998 like the client's own stamps, so the first 3 characters vary. */
    static String randomStamp() {
        return String.valueOf(RND.nextInt(99999));
    }

    static String randomToken() {
        return new BigInteger(128, RND).toString(16);
    }
}
