// Stands in for the app's backend server (every DataService and PushService path the app calls)
// and for the Instagram API behind the instagram_url setting. Plain JDK HttpServer and Gson; state
// in memory, uploaded files in a temporary folder served back under /files/.
package com.lorrelio.sniper.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    /** Likes (type 1) a user may give per day; the reply says limited from the last one on. */
    public static final int DAILY_LIKES = 20;
    /** New speed pairings a user may start per day. */
    public static final int DAILY_SPEED_MATCHES = 10;
    /** Length of a speed chat, in seconds. */
    public static final long SPEED_SECONDS = 300;
    private static final int PAGE = 10;

    /** Profile keys the app reads, with the value a new account has. */
    private static final String[][] DEFAULTS = {
            {"name", ""}, {"desc", ""}, {"gender", ""}, {"work", ""}, {"school", ""}, {"birthYear", ""},
            {"city", ""}, {"country", ""}, {"district", ""}, {"longitude", ""}, {"latitude", ""},
            {"distanceWithin", "50"}, {"lookingFor", ""}, {"ageRangeStart", "18"}, {"ageRangeEnd", "28"},
            {"newMatchesOn", "1"}, {"messagesOn", "1"}, {"superLikesOn", "1"}, {"inAppVibrationsOn", "1"},
            {"inAppSoundsOn", "1"}, {"isSmartPhotoOn", "0"}, {"isShowWorkOn", "1"}, {"isShowSchoolOn", "1"},
            {"isShowGenderOn", "1"}, {"showMe", "1"}, {"shieldBadInfo", "0"}, {"expansionSearch", "1"},
            {"is_display", "1"}, {"recommend_status", ""}, {"avatar", ""},
            {"isInsPhotoOn", "0"}, {"instgramId", ""}, {"instgramToken", ""},
            {"spotifyId", ""}, {"spotifyAccessToken", ""}, {"spotifyRefreshToken", ""},
    };

    private static final Set<String> SIGNED_IN_PATHS = Set.of("userInfo", "updateInfo", "uploadPhoto", "updatePhotos",
            "deletePhoto", "addVideo", "changeAvatar", "like", "unLike", "matches", "likedMe", "speedRecommend",
            "speedTalk", "speedLike", "addPush");

    /** The profile keys others see. */
    private static final String[] CARD_KEYS = {"id", "name", "avatar", "gender", "birthYear", "school", "work", "city",
            "desc", "longitude", "latitude", "imUsername", "isInsPhotoOn", "instgramId", "instgramToken", "photos"};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final byte[] imKey = new byte[32];

    private HttpServer http;
    private ExecutorService executor;
    private Path filesDir;
    private int port;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();          // token -> user id
    private final Map<String, String> smsCodes = new HashMap<>();          // phone -> last code sent
    private final Map<String, String> instagramTokens = new HashMap<>();   // access token -> account id
    private final Map<String, String> instagramOwners = new HashMap<>();   // account id -> user id
    private final Map<String, Map<String, Object>> pushReports = new HashMap<>(); // message id -> report
    private int nextUserId = 1, nextPhotoId = 1, nextFileId = 1, nextInstagramId = 1;

    private static class User {
        String id, phone, facebookId;
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Photo> photos = new ArrayList<>();
        final Map<String, Integer> likes = new HashMap<>();   // other id -> 1 like, 0 pass
        final Map<String, Long> matchedAt = new HashMap<>();  // other id -> epoch seconds
        final Set<String> served = new HashSet<>();           // cards served since the list last ran out
        String likeDay;
        int likesToday;
        String speedPartner, speedDay;
        long speedEnd;
        int speedToday;
        final Set<String> speedLikes = new HashSet<>();
        String pushToken, timezone, version;
        int banStatus, banEndTime;

        String field(String key) {
            String v = fields.get(key);
            return v == null ? "" : v;
        }
    }

    private static class Photo {
        String id, pic, video;
    }

    private static class Part {
        String filename, type;
        byte[] bytes;
    }

    private static class Reply {
        int status;
        String location;
        Object json;
    }

    public BackendServer() {
        random.nextBytes(imKey);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Backend stand-in on http://localhost:" + server.port + "/, files in " + server.filesDir);
    }

    public synchronized void start(int port) throws IOException {
        filesDir = Files.createTempDirectory("backend-files");
        http = HttpServer.create(new InetSocketAddress(port), 0);
        this.port = http.getAddress().getPort();
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http == null) {
            return;
        }
        http.stop(0);
        executor.shutdownNow();
        http = null;
        try (Stream<Path> files = Files.walk(filesDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** Test hook: the last SMS code issued for this phone number, or null. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Test hook: bans a user as the operators would; the profile answers ban_status and ban_end_time. */
    public synchronized void ban(String userId, int status, int endTime) {
        users.get(userId).banStatus = status;
        users.get(userId).banEndTime = endTime;
    }

    /** Test hook: the user has had the day's speed pairings, which take real minutes each. */
    public synchronized void useUpSpeedMatches(String userId) {
        users.get(userId).speedDay = today();
        users.get(userId).speedToday = DAILY_SPEED_MATCHES;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String name = path.replaceAll("^/+|/+$", "");
            Object result;
            synchronized (this) {
                result = route(name, q, ex.getRequestHeaders().getFirst("Content-Type"), body);
            }
            Reply reply = result instanceof Reply ? (Reply) result : json(200, result);
            if (reply.location != null) {
                ex.getResponseHeaders().set("Location", reply.location);
                ex.sendResponseHeaders(reply.status, -1);
                return;
            }
            send(ex, reply.status, "application/json; charset=utf-8",
                    gson.toJson(reply.json).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    gson.toJson(fail("server error: " + e)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Object route(String name, Map<String, List<String>> q, String contentType, byte[] body) throws IOException {
        if (name.startsWith("instagram/")) {
            return instagram(name.substring("instagram/".length()), q);
        }
        User me = caller(q);
        switch (name) {
            case "login":
                return login(q);
            case "fbLogin":
                return fbLogin(q);
            case "user/getPush":
                return pushReport(q);
            case "recommend":
                return recommend(me, q);
            default:
                break;
        }
        if (!SIGNED_IN_PATHS.contains(name)) {
            return json(404, fail("unknown path " + name));
        }
        if (me == null) {
            // A guest has been liked by nobody.
            return name.equals("likedMe") ? ok(userList(new ArrayList<>())) : fail("not signed in");
        }
        switch (name) {
            case "userInfo":
                return ok(profile(me));
            case "updateInfo":
                return updateInfo(me, q);
            case "uploadPhoto":
            case "addVideo":
                return addPhoto(me, filePart(contentType, body), name.equals("addVideo"));
            case "updatePhotos":
                return updatePhoto(me, param(q, "pid"), filePart(contentType, body));
            case "deletePhoto":
                return deletePhoto(me, param(q, "pid"));
            case "changeAvatar":
                return changeAvatar(me, filePart(contentType, body));
            case "like":
                return like(me, users.get(param(q, "user_id")), param(q, "type"));
            case "unLike":
                return unLike(me, users.get(param(q, "user_id")));
            case "matches":
                return matches(me);
            case "likedMe":
                return likedMe(me);
            case "speedRecommend":
                return "1".equals(param(q, "type")) ? speedRecommend(me) : ok(new LinkedHashMap<>());
            case "speedTalk":
                return "1".equals(param(q, "type")) ? speedChats(me) : ok(new LinkedHashMap<>());
            case "speedLike":
                return speedLike(me, users.get(param(q, "user_id")), param(q, "type"));
            default: // addPush
                me.pushToken = param(q, "pushToken");
                me.timezone = param(q, "timezone");
                me.version = param(q, "version");
                return ok(new LinkedHashMap<>());
        }
    }

    // ---------------------------------------------------------------- sign-in

    private Object login(Map<String, List<String>> q) {
        String phone = param(q, "phone");
        if (phone.isEmpty()) {
            return fail("phone missing");
        }
        if (q.containsKey("code")) {
            String code = smsCodes.get(phone);
            if (code == null || !code.equals(param(q, "code"))) {
                return fail("wrong code");
            }
            smsCodes.remove(phone);
            return signIn(userByPhone(phone));
        }
        if (q.containsKey("fbPhoneToken")) {
            // The phone sign-in stand-in (com.facebook.accountkit.PhoneLogin) makes this token.
            if (!param(q, "fbPhoneToken").equals("FBPHONE." + sha256Hex("fb-phone:" + phone))) {
                return fail("invalid fbPhoneToken");
            }
            return signIn(userByPhone(phone));
        }
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phone, code);
        System.out.println("[backend] SMS code for " + phone + ": " + code);
        return ok(new LinkedHashMap<>());
    }

    /** The Facebook sign-in stand-in (com.facebook.login.LoginManager) makes "FB.<user id>.<check>". */
    private Object fbLogin(Map<String, List<String>> q) {
        for (String token : q.getOrDefault("token", List.of())) {
            String[] parts = token.split("\\.");
            if (parts.length == 3 && parts[0].equals("FB")
                    && parts[2].equals(sha256Hex("fb-login:" + parts[1]).substring(0, 16))) {
                for (User u : users.values()) {
                    if (parts[1].equals(u.facebookId)) {
                        return signIn(u);
                    }
                }
                User u = newUser();
                u.facebookId = parts[1];
                return signIn(u);
            }
        }
        return fail("invalid Facebook token");
    }

    private User userByPhone(String phone) {
        for (User u : users.values()) {
            if (phone.equals(u.phone)) {
                return u;
            }
        }
        User u = newUser();
        u.phone = phone;
        return u;
    }

    private User newUser() {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        users.put(u.id, u);
        return u;
    }

    private Map<String, Object> signIn(User u) {
        String token = hex(16);
        sessions.put(token, u.id);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", token);
        data.put("user", profile(u));
        return ok(data);
    }

    private User caller(Map<String, List<String>> q) {
        for (String token : q.getOrDefault("token", List.of())) {
            String id = sessions.get(token);
            if (id != null) {
                return users.get(id);
            }
        }
        return null;
    }

    private String imPassword(User u) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(imKey, "HmacSHA256"));
            return toHex(mac.doFinal((u.id + "unimserver").getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- profile and media

    /** The whole profile, as userInfo and the sign-in replies give it to its owner. */
    private Map<String, Object> profile(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String[] d : DEFAULTS) {
            m.put(d[0], d[1]);
        }
        m.putAll(u.fields);
        m.put("id", u.id);
        m.put("imUsername", u.id + "unimserver");
        m.put("imPassword", imPassword(u));
        m.put("userPhoto", m.get("avatar"));
        m.put("photos", photos(u));
        String[] parts = {"name", "birthYear", "gender", "avatar", "desc", "work", "school"};
        int filled = u.photos.isEmpty() ? 0 : 1;
        for (String k : parts) {
            filled += u.field(k).isEmpty() ? 0 : 1;
        }
        m.put("info_complete", String.valueOf(filled * 100 / (parts.length + 1)));
        int likedBy = 0;
        for (User o : users.values()) {
            likedBy += Integer.valueOf(1).equals(o.likes.get(u.id)) ? 1 : 0;
        }
        m.put("likeNum", String.valueOf(likedBy));
        m.put("viewNum", "0");
        m.put("todayViewNum", "0");
        m.put("score", "0");
        m.put("isVip", 0);
        m.put("isAddSpeed", 0);
        m.put("ban_status", u.banStatus);
        m.put("ban_end_time", u.banEndTime);
        return m;
    }

    /** A user as others see it: cards, matches, liked-me and speed partners. */
    private Map<String, Object> card(User u) {
        Map<String, Object> all = profile(u);
        Map<String, Object> m = new LinkedHashMap<>();
        for (String key : CARD_KEYS) {
            m.put(key, all.get(key));
        }
        return m;
    }

    private List<Map<String, Object>> photos(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Photo p : u.photos) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", p.id);
            m.put("pic", p.pic);
            m.put("video", p.video);
            list.add(m);
        }
        return list;
    }

    private Object updateInfo(User me, Map<String, List<String>> q) {
        for (String key : q.keySet()) {
            if (!key.equals("token")) {
                me.fields.put(key, param(q, key));
            }
        }
        String account = instagramTokens.get(me.field("instgramToken"));
        if (q.containsKey("instgramToken") && account != null) {
            instagramOwners.put(account, me.id);
        }
        return ok(profile(me));
    }

    private Object addPhoto(User me, Part part, boolean video) throws IOException {
        if (part == null) {
            return fail("no file");
        }
        Photo p = new Photo();
        p.id = String.valueOf(nextPhotoId++);
        setFile(p, part, video);
        me.photos.add(p);
        return ok(photo(p));
    }

    private Object updatePhoto(User me, String pid, Part part) throws IOException {
        Photo p = findPhoto(me, pid);
        if (p == null || part == null) {
            return fail(p == null ? "no such photo" : "no file");
        }
        setFile(p, part, false);
        return ok(photo(p));
    }

    private Object deletePhoto(User me, String pid) {
        Photo p = findPhoto(me, pid);
        if (p == null) {
            return fail("no such photo");
        }
        me.photos.remove(p);
        return ok(photos(me));
    }

    private Object changeAvatar(User me, Part part) throws IOException {
        if (part == null) {
            return fail("no file");
        }
        me.fields.put("avatar", save(part));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("avatar", me.field("avatar"));
        return ok(data);
    }

    private void setFile(Photo p, Part part, boolean video) throws IOException {
        p.pic = save(part);
        boolean isVideo = video || (part.type != null && part.type.startsWith("video/"))
                || p.pic.toLowerCase(Locale.ROOT).endsWith(".mp4");
        p.video = isVideo ? p.pic : "";
    }

    private Photo findPhoto(User me, String pid) {
        for (Photo p : me.photos) {
            if (p.id.equals(pid)) {
                return p;
            }
        }
        return null;
    }

    private Map<String, Object> photo(Photo p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id);
        m.put("pic", p.pic);
        m.put("video", p.video);
        return m;
    }

    /** Writes an uploaded file into the files folder and answers the URL it is served under. */
    private String save(Part part) throws IOException {
        String ext = "";
        if (part.filename != null && part.filename.lastIndexOf('.') > 0) {
            ext = part.filename.substring(part.filename.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "");
        } else if (part.type != null && part.type.contains("/")) {
            ext = "." + part.type.substring(part.type.indexOf('/') + 1).replace("jpeg", "jpg").replaceAll("[^A-Za-z0-9]", "");
        }
        String file = (nextFileId++) + ext;
        Files.write(filesDir.resolve(file), part.bytes);
        return "http://localhost:" + port + "/files/" + file;
    }

    private void serveFile(HttpExchange ex, String file) throws IOException {
        Path p = filesDir.resolve(file);
        if (file.isEmpty() || file.contains("/") || file.contains("\\") || file.contains("..") || !Files.isRegularFile(p)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file);
        if (type == null && file.endsWith(".mp4")) {
            type = "video/mp4";
        }
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(p));
    }

    // ---------------------------------------------------------------- cards, likes, matches

    private Object recommend(User me, Map<String, List<String>> q) {
        List<Map<String, Object>> cards = new ArrayList<>();
        List<User> pool = new ArrayList<>();
        for (User u : users.values()) {
            if (u != me && !u.field("name").isEmpty()) {
                pool.add(u);
            }
        }
        if (me == null) {
            int after = Math.max(0, toInt(param(q, "afterUser")));
            for (int i = after; i < Math.min(pool.size(), after + PAGE); i++) {
                cards.add(card(pool.get(i)));
            }
        } else {
            for (User u : pool) {
                if (cards.size() < PAGE && wanted(me, u) && !me.likes.containsKey(u.id) && !me.served.contains(u.id)) {
                    cards.add(card(u));
                    me.served.add(u.id);
                }
            }
            if (cards.isEmpty()) {
                me.served.clear(); // the list ran out: the next call starts over
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", 1);
        reply.put("msg", "ok");
        reply.put("data", cards);
        Map<String, Object> like = new LinkedHashMap<>();
        boolean limited = me != null && likesToday(me) >= DAILY_LIKES;
        like.put("limited", limited ? 1 : 0);
        like.put("nextTime", limited ? tomorrow() : 0);
        reply.put("like", like);
        return reply;
    }

    /** Whether other has the gender me looks for ("1" male, "2" female, anything else both). */
    private static boolean wanted(User me, User other) {
        String lookingFor = me.field("lookingFor");
        return !(lookingFor.equals("1") || lookingFor.equals("2")) || lookingFor.equals(other.field("gender"));
    }

    private Object like(User me, User other, String type) {
        if (other == null || other == me) {
            return fail("no such user");
        }
        int limited = 0;
        if ("1".equals(type)) {
            if (likesToday(me) >= DAILY_LIKES) {
                return ok(likeData(other, 0, 1));
            }
            if (!Integer.valueOf(1).equals(me.likes.get(other.id))) {
                me.likesToday++;
                me.likes.put(other.id, 1);
            }
            if (Integer.valueOf(1).equals(other.likes.get(me.id))) {
                long now = now();
                me.matchedAt.putIfAbsent(other.id, now);
                other.matchedAt.putIfAbsent(me.id, now);
            }
            limited = me.likesToday >= DAILY_LIKES ? 1 : 0;
        } else {
            me.likes.put(other.id, 0);
            me.matchedAt.remove(other.id);
            other.matchedAt.remove(me.id);
        }
        return ok(likeData(other, me.matchedAt.containsKey(other.id) ? 1 : 0, limited));
    }

    private Map<String, Object> likeData(User other, int matched, int limited) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("like_user_id", Integer.parseInt(other.id));
        m.put("matched", matched);
        m.put("limited", limited);
        m.put("nextTime", limited == 1 ? tomorrow() : 0);
        return m;
    }

    private int likesToday(User u) {
        if (!today().equals(u.likeDay)) {
            u.likeDay = today();
            u.likesToday = 0;
        }
        return u.likesToday;
    }

    private Object unLike(User me, User other) {
        if (other == null) {
            return fail("no such user");
        }
        me.likes.put(other.id, 0);
        me.matchedAt.remove(other.id);
        other.matchedAt.remove(me.id);
        return ok(new LinkedHashMap<>());
    }

    private Object matches(User me) {
        List<Map.Entry<String, Long>> entries = new ArrayList<>(me.matchedAt.entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Long> e : entries) {
            Map<String, Object> m = card(users.get(e.getKey()));
            m.put("time", String.valueOf(e.getValue()));
            list.add(m);
        }
        return ok(userList(list));
    }

    private Object likedMe(User me) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (User u : users.values()) {
            if (Integer.valueOf(1).equals(u.likes.get(me.id)) && !me.likes.containsKey(u.id)) {
                list.add(card(u));
            }
        }
        return ok(userList(list));
    }

    private static Map<String, Object> userList(List<Map<String, Object>> list) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("list", list);
        m.put("num", list.size());
        return m;
    }

    // ---------------------------------------------------------------- speed chat

    private Object speedRecommend(User me) {
        long now = now();
        User partner = null;
        if (me.speedPartner != null && me.speedEnd > now) {
            partner = users.get(me.speedPartner);
        } else {
            if (!today().equals(me.speedDay)) {
                me.speedDay = today();
                me.speedToday = 0;
            }
            if (me.speedToday >= DAILY_SPEED_MATCHES) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("limit", 1);
                return ok(data);
            }
            for (User u : users.values()) {
                boolean busy = u.speedPartner != null && u.speedEnd > now;
                if (u != me && !busy && "1".equals(u.field("recommend_status")) && !u.field("name").isEmpty()
                        && wanted(me, u)) {
                    partner = u;
                    break;
                }
            }
            if (partner != null) {
                me.speedToday++;
                me.speedPartner = partner.id;
                partner.speedPartner = me.id;
                me.speedEnd = now + SPEED_SECONDS;
                partner.speedEnd = me.speedEnd;
            }
        }
        Map<String, Object> user;
        if (partner == null) {
            user = new LinkedHashMap<>();
            user.put("imUsername", "");
            user.put("user_id", "");
            user.put("gender", "");
            user.put("endTime", 0);
        } else {
            user = speedCard(me, partner);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("limit", 0);
        data.put("user", user);
        return ok(data);
    }

    /** The caller's speed chats still running: its one pairing, while that lasts. */
    private Object speedChats(User me) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (me.speedPartner != null && me.speedEnd > now()) {
            list.add(speedCard(me, users.get(me.speedPartner)));
        }
        return ok(list);
    }

    private Map<String, Object> speedCard(User me, User partner) {
        Map<String, Object> user = card(partner);
        user.put("user_id", partner.id);
        user.put("endTime", me.speedEnd);
        return user;
    }

    private Object speedLike(User me, User other, String type) {
        if (other == null || other == me) {
            return fail("no such user");
        }
        if ("1".equals(type)) {
            me.speedLikes.add(other.id);
            if (other.speedLikes.contains(me.id)) { // both liked each other: a match
                me.likes.put(other.id, 1);
                other.likes.put(me.id, 1);
                long now = now();
                me.matchedAt.putIfAbsent(other.id, now);
                other.matchedAt.putIfAbsent(me.id, now);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("likeMe", other.speedLikes.contains(me.id) ? "1" : "0");
        data.put("like", me.speedLikes.contains(other.id) ? "1" : "0");
        return ok(data);
    }

    // ---------------------------------------------------------------- push

    private Object pushReport(Map<String, List<String>> q) {
        String id = param(q, "messageid");
        Map<String, Object> report = pushReports.computeIfAbsent(id, k -> new LinkedHashMap<>());
        report.put("messageid", id);
        report.put("1".equals(param(q, "type")) ? "arrived" : "opened", now());
        return ok(report);
    }

    // ---------------------------------------------------------------- Instagram

    /**
     * An Instagram account is made by each authorisation; its media are the photos (not videos) of
     * the app user who stored its access token through updateInfo.
     */
    private Object instagram(String path, Map<String, List<String>> q) {
        // Instagram's authorize step shows its own sign-in and consent page first. This one
        // redirects at once, without a page, and makes a new account on every call, so authorising
        // twice yields two unrelated accounts and tokens.
        if (path.matches("oauth/authorize/?")) {
            String redirect = param(q, "redirect_uri");
            if (redirect.isEmpty()) {
                return json(400, instagramError("redirect_uri missing"));
            }
            if (redirect.matches("[a-z]+://[^/?#]+")) {
                redirect += "/"; // as a browser writes a URL with an empty path
            }
            String account = String.valueOf(nextInstagramId++);
            String token = account + "." + hex(16);
            instagramTokens.put(token, account);
            Reply r = new Reply();
            r.status = 302;
            r.location = redirect + "#access_token=" + token;
            return r;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("v1/users/([^/]+)/media/recent/?").matcher(path);
        if (!m.matches()) {
            return json(404, instagramError("unknown path " + path));
        }
        String account = instagramTokens.get(param(q, "access_token"));
        if (account == null || !(m.group(1).equals(account) || m.group(1).equals("self"))) {
            return json(400, instagramError("The access_token provided is invalid."));
        }
        int count = 20;
        for (String key : q.keySet()) {
            if (key.equalsIgnoreCase("count") && toInt(param(q, key)) > 0) {
                count = toInt(param(q, key));
            }
        }
        List<Map<String, Object>> media = new ArrayList<>();
        User owner = users.get(instagramOwners.get(account));
        if (owner != null) {
            for (Photo p : owner.photos) {
                if (p.video.isEmpty() && media.size() < count) {
                    Map<String, Object> images = new LinkedHashMap<>();
                    // In Instagram's replies each image size also carries its width and height.
                    // Here each entry has only a url, and all three sizes point at the same
                    // uploaded file.
                    for (String size : new String[]{"thumbnail", "low_resolution", "standard_resolution"}) {
                        images.put(size, Map.of("url", p.pic));
                    }
                    // Instagram's media items carry further fields, such as link, caption and
                    // created_time. These carry only id, type and images, so a client that reads
                    // any other field finds it absent.
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", p.id + "_" + account);
                    item.put("type", "image");
                    item.put("images", images);
                    media.add(item);
                }
            }
        }
        // Instagram's reply also has a pagination object. None is sent here, so a client that
        // follows next_url stops after this single page, which holds at most count items.
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("meta", Map.of("code", 200));
        reply.put("data", media);
        return reply;
    }

    private static Map<String, Object> instagramError(String message) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("code", 400);
        meta.put("error_type", "OAuthException");
        meta.put("error_message", message);
        return Map.of("meta", meta);
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 1);
        m.put("msg", "ok");
        m.put("data", data);
        return m;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 0);
        m.put("msg", msg);
        return m;
    }

    private static Reply json(int status, Object body) {
        Reply r = new Reply();
        r.status = status;
        r.json = body;
        return r;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Query parameters; a '+' is kept as a plus sign (OkHttp sends spaces as %20). */
    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if (raw == null) {
            return m;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            m.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** The first non-empty value of a parameter, or "". */
    private static String param(Map<String, List<String>> q, String key) {
        for (String v : q.getOrDefault(key, List.of())) {
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    /** The first file part of a multipart/form-data body (or its first part), or null. */
    private static Part filePart(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Part first = null;
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            int headersEnd = indexOf(body, blank, start);
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-') || headersEnd < 0) {
                break;
            }
            int end = indexOf(body, delimiter, headersEnd + blank.length);
            if (end < 0) {
                break;
            }
            Part part = new Part();
            part.bytes = Arrays.copyOfRange(body, headersEnd + blank.length, end);
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-type:")) {
                    part.type = line.substring("content-type:".length()).trim();
                }
                int f = lower.indexOf("filename=\"");
                if (f >= 0) {
                    int from = f + "filename=\"".length();
                    part.filename = new String(line.substring(from, line.indexOf('"', from))
                            .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
            }
            if (part.filename != null) {
                return part;
            }
            if (first == null) {
                first = part;
            }
            pos = end + 2;
        }
        return first;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String sha256Hex(String text) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static long tomorrow() {
        return LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }
}
