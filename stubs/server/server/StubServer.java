// Stand-in for the app's server (user.php, smtp.php, upload.php, friend.php, challenge.php and the portrait
// pictures) on 127.0.0.1, http and https, for every host name in stubs/hosts. Everything is kept in memory and
// comes only from the app's own requests.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final List<String> TYPES = Arrays.asList("challenge time", "challenge distance", "daily distance",
            "daily speed", "weekly distance", "weekly speed");
    static final String[] HONOURS = {"countTime", "countDistance", "countDailyDistance", "countDailySpeed",
            "countWeeklyDistance", "countWeeklySpeed"};
    static final long DAY = 24 * 3600 * 1000L;

    static class User {
        int id;
        String email, nickName, password, age, sex, phone, facebookId = "", portraitUrl = "";
        double totalMileage, topSpeed;      // metres and m/s, from the challenge runs uploaded
        Set<Integer> friends = new LinkedHashSet<>(), asked = new LinkedHashSet<>();  // asked: my pending requests
    }

    static class Member {
        int uid, inviter;
        Double score;
        boolean seen;                       // the member has opened the challenge since being invited
    }

    static class Challenge {
        int id, creator;
        String type;
        long begin, end;
        List<Member> members = new ArrayList<>();
    }

    /** Every mail the stand-in "sent" (the password reset), newest last. */
    public static final List<String> mails = Collections.synchronizedList(new ArrayList<>());
    /** The .php file of every request that came over plain http, newest last. */
    public static final List<String> plain = Collections.synchronizedList(new ArrayList<>());
    /** While set, every request fails with HTTP 503, as a server that is down or unreachable. */
    public static volatile boolean down;
    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<String, Integer> tokens = new LinkedHashMap<>();
    static final Map<Integer, Challenge> challenges = new LinkedHashMap<>();
    static final Map<String, byte[]> pictures = new LinkedHashMap<>();
    static int nextUser, nextChallenge;
    static long shift;
    static boolean started;

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1:80 (http) and :443 (https, keystore from stub.keystore) once per JVM. */
    public static synchronized void start() {
        if (started) return;
        try {
            int httpPort = Integer.getInteger("stub.httpPort", 80), httpsPort = Integer.getInteger("stub.httpsPort", 443);
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
            serve(http);
            String keystore = System.getProperty("stub.keystore");
            if (keystore != null) {
                char[] pass = "evercross".toCharArray();
                KeyStore store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(keystore)) {
                    store.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                kmf.init(store, pass);
                SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                serve(https);
            }
            System.out.println("[stub server] http 127.0.0.1:" + httpPort
                    + (keystore != null ? ", https 127.0.0.1:" + httpsPort : " (no https: stub.keystore not set)"));
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stub server cannot start", e);
        }
    }

    static void serve(HttpServer server) {
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Forgets every user, friendship, challenge, picture, mail and plain request, the clock shift and the outage. */
    public static synchronized void reset() {
        mails.clear();
        plain.clear();
        down = false;
        users.clear();
        tokens.clear();
        challenges.clear();
        pictures.clear();
        nextUser = nextChallenge = 0;
        shift = 0;
    }

    /** Moves the stand-in's clock forward, so challenges start and end without waiting. */
    public static synchronized void advance(long seconds) {
        shift += seconds * 1000;
    }

    static long now() {
        return System.currentTimeMillis() + shift;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (down) {
                send(ex, 503, "text/plain; charset=UTF-8", "Service unavailable".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".php")) {
                String file = path.substring(path.lastIndexOf('/') + 1);
                if (!(ex instanceof HttpsExchange)) plain.add(file);
                Map<String, Object> answer = file.equals("upload.php")
                        ? upload(ex.getRequestHeaders().getFirst("Content-Type"), body)
                        : answer(file, form(ex.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8)));
                send(ex, 200, "application/json; charset=UTF-8", json(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] picture = picture(path.substring(1));
                if (picture == null) send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", picture);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    static synchronized byte[] picture(String path) {
        return pictures.get(path);
    }

    static Map<String, String> form(String query, String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String text : new String[]{query, body}) {
            if (text == null || text.isEmpty()) continue;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static synchronized Map<String, Object> answer(String file, Map<String, String> p) {
        String method = p.getOrDefault("method", "");
        System.out.println("[stub server] " + file + " " + method);
        switch (file) {
            case "user.php": return user(method, p);
            case "smtp.php": return resetMail(get(p, "email").trim());
            case "friend.php": return friend(method, p);
            case "challenge.php": return challenge(method, p);
            default: return error("Unknown service " + file);
        }
    }

    // ---------------------------------------------------------------- user.php, smtp.php, upload.php

    static Map<String, Object> user(String method, Map<String, String> p) {
        switch (method) {
            case "register": {
                String email = get(p, "email").trim();
                if (email.isEmpty() || get(p, "password").isEmpty()) return error("Please fill in e-mail and password");
                if (byEmail(email) != null) return error("This e-mail is already registered");
                User u = newUser(email, get(p, "userName"));
                u.password = get(p, "password");
                u.age = get(p, "age");
                u.sex = get(p, "sex");
                u.phone = get(p, "phone");
                return ok("result", "Registration successful, please log in");
            }
            case "login": {
                User u = byEmail(get(p, "email").trim());
                if (u == null || !u.password.equals(get(p, "password"))) return error("Wrong e-mail or password");
                Map<String, Object> r = ok("id", "" + u.id, "nickName", u.nickName, "age", u.age, "email", u.email,
                        "sex", u.sex, "phone", u.phone, "password", u.password);
                r.put("token", newToken(u));
                r.put("portraitUrl", u.portraitUrl);
                return r;
            }
            case "loginWithFB": {
                String fb = get(p, "facebookId");
                if (fb.isEmpty()) return error("Facebook login failed");
                User u = users.values().stream().filter(x -> x.facebookId.equals(fb)).findFirst().orElse(null);
                if (u == null && !get(p, "email").trim().isEmpty()) u = byEmail(get(p, "email").trim());
                if (u == null) u = newUser(get(p, "email").trim(), get(p, "nickName"));
                u.facebookId = fb;
                Map<String, Object> r = ok("id", "" + u.id, "nickName", u.nickName, "email", u.email);
                r.put("token", newToken(u));
                r.put("portraitUrl", u.portraitUrl);
                return r;
            }
            case "resetPassword": {
                User u = users.get(number(get(p, "id")));
                if (u == null || !u.password.equals(get(p, "oldPassword"))) return error("The old password is wrong");
                if (get(p, "password").isEmpty()) return error("Please enter a new password");
                u.password = get(p, "password");
                return ok();
            }
            default: return error("Unknown method " + method);
        }
    }

    static User newUser(String email, String nickName) {
        User u = new User();
        u.id = ++nextUser;
        u.email = email;
        u.nickName = nickName;
        u.password = u.age = u.sex = u.phone = "";
        users.put(u.id, u);
        return u;
    }

    static String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return token;
    }

    static User byEmail(String email) {
        return users.values().stream().filter(u -> !email.isEmpty() && u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    static User byToken(Map<String, String> p) {
        Integer id = tokens.get(get(p, "token"));
        return id == null ? null : users.get(id);
    }

    /** smtp.php: gives a registered address a new password and "mails" it (kept in mails, printed). */
    static Map<String, Object> resetMail(String email) {
        User u = byEmail(email);
        if (u == null) return error("This e-mail is not registered");
        u.password = UUID.randomUUID().toString().substring(0, 8);
        String mail = "To: " + u.email + "\nSubject: Your new password\n\nHello " + u.nickName
                + ",\nyour password has been reset. Your new password: " + u.password
                + "\nPlease log in with it and change it under Account.\n";
        mails.add(mail);
        System.out.println("[stub server] mail sent:\n" + mail);
        return ok();
    }

    /** upload.php: multipart/form-data (boundary AaB03x) with the login token and the picture in "upfile". */
    static synchronized Map<String, Object> upload(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return error("Not a multipart upload");
        String all = new String(body, StandardCharsets.ISO_8859_1), meta = "", fileName = null;
        byte[] data = null;
        for (String part : all.split("--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (f.find() && data == null) {
                fileName = f.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
                data = content.getBytes(StandardCharsets.ISO_8859_1);
                meta += head;
            } else {
                meta += head + "\n" + content.trim() + "\n";
            }
        }
        User u = null;
        for (Map.Entry<String, Integer> t : tokens.entrySet()) if (meta.contains(t.getKey())) u = users.get(t.getValue());
        if (u == null) return error("Please log in again");
        if (data == null || data.length == 0) return error("No picture received");
        pictures.remove(u.portraitUrl);
        u.portraitUrl = "upload/portrait/" + u.id + "_" + fileName;
        pictures.put(u.portraitUrl, data);
        return ok("portraitUrl", u.portraitUrl);
    }

    // ---------------------------------------------------------------- friend.php

    static Map<String, Object> friend(String method, Map<String, String> p) {
        if (method.equals("requestAdd")) {
            User me = byToken(p), other = users.get(number(get(p, "friendId")));
            if (me == null) return error("Please log in again");
            if (other == null || other == me) return error("No such user");
            if (me.friends.contains(other.id)) return error("You are already friends");
            if (other.asked.remove(me.id)) {          // the other asked first: now friends
                me.friends.add(other.id);
                other.friends.add(me.id);
                me.asked.remove(other.id);
            } else {
                me.asked.add(other.id);
            }
            return ok();
        }
        User me = users.get(number(get(p, "id")));
        if (me == null) return error("No such user");
        String search = get(p, "searchUser").trim().toLowerCase();
        List<Object> rows = new ArrayList<>();
        switch (method) {
            case "search":
            case "searchFriends":
                for (int id : me.friends) {
                    User f = users.get(id);
                    if (f.nickName.toLowerCase().contains(search)) rows.add(row(f));
                }
                return ok(method.equals("search") ? "friends" : "users", page(rows, p));
            case "searchAddUser":
                for (User u : users.values()) {
                    if (u == me || !(u.nickName + " " + u.email + " " + u.phone).toLowerCase().contains(search)) continue;
                    rows.add(obj("id", "" + u.id, "nickName", u.nickName, "portraitUrl", u.portraitUrl,
                            "friendStatus", friendStatus(me, u)));
                }
                return ok("users", page(rows, p));
            case "requestAddShow":
                for (User u : users.values()) if (u.asked.contains(me.id)) rows.add(row(u));
                return ok("friends", page(rows, p));
            case "addFriendPhone": {
                List<Object> phones = new ArrayList<>();
                Set<User> found = new LinkedHashSet<>();
                Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(get(p, "Phones"));
                while (m.find()) {
                    String name = m.group(1).replaceAll("\\\\(.)", "$1"), number = m.group(2).replaceAll("\\D", "");
                    User u = users.values().stream().filter(x -> x != me && !number.isEmpty()
                            && x.phone.replaceAll("\\D", "").equals(number)).findFirst().orElse(null);
                    if (u != null) found.add(u);
                    else phones.add(obj("nickName", number, "phone", name));   // read so by ContactsActivity
                }
                for (User u : found) {
                    Map<String, Object> r = row(u);
                    r.put("name", u.nickName);
                    r.put("phone", u.phone);
                    r.put("friendStatus", friendStatus(me, u));
                    rows.add(r);
                }
                Map<String, Object> r = ok("userArr", rows);
                r.put("Phones", phones);
                return r;
            }
            default: return error("Unknown method " + method);
        }
    }

    /** "3" friends, "1" my request is pending, "0" neither. */
    static String friendStatus(User me, User u) {
        return me.friends.contains(u.id) ? "3" : me.asked.contains(u.id) ? "1" : "0";
    }

    static Map<String, Object> row(User u) {
        return obj("id", "" + u.id, "nickName", u.nickName, "totalMileage", decimal(u.totalMileage),
                "topSpeed", decimal(u.topSpeed), "portraitUrl", u.portraitUrl);
    }

    static List<Object> page(List<Object> rows, Map<String, String> p) {
        int from = Math.min(rows.size(), Math.max(0, number(p.getOrDefault("limit", "0"))));
        int size = p.containsKey("size") ? Math.max(0, number(get(p, "size"))) : rows.size();
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    // ---------------------------------------------------------------- challenge.php

    static Map<String, Object> challenge(String method, Map<String, String> p) {
        switch (method) {
            case "allChallenge": {
                int me = number(get(p, "uid"));
                List<Object> rows = new ArrayList<>();
                for (Challenge c : challenges.values()) {
                    if (member(c, me) == null) continue;
                    User creator = users.get(c.creator);
                    rows.add(0, obj("id", "" + c.id, "challengeType", c.type, "count", "" + c.members.size(),
                            "surplusTime", surplus(c), "nickName", creator.nickName, "portraitUrl", creator.portraitUrl));
                }
                return ok("challengeArr", page(rows, p));
            }
            case "addChallengeShow": {
                int me = number(get(p, "id"));
                List<Object> rows = new ArrayList<>();
                for (Challenge c : challenges.values()) {
                    Member m = member(c, me);
                    if (m == null || m.seen || m.inviter == me || now() >= c.end) continue;
                    User inviter = users.get(m.inviter);
                    rows.add(obj("id", "" + c.id, "challengeType", c.type, "nickName", inviter.nickName,
                            "portraitUrl", inviter.portraitUrl, "surplusTime", surplus(c), "count", "" + c.members.size()));
                }
                return ok("userArrs", page(rows, p));
            }
            case "createChallenge": {
                User me = byToken(p);
                if (me == null) return error("Please log in again");
                String type = get(p, "challengeType");
                if (!TYPES.contains(type)) return error("Unknown challenge type");
                Challenge c = new Challenge();
                c.id = ++nextChallenge;
                c.creator = me.id;
                c.type = type;
                c.begin = get(p, "beginTime").equals("tomorrow")
                        ? Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1)
                                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        : now();
                c.end = c.begin + (type.startsWith("weekly") ? 7 * DAY : DAY);
                join(c, me.id, me.id).seen = true;
                for (int id : ids(get(p, "uid"))) join(c, id, me.id);
                challenges.put(c.id, c);
                Map<String, Object> r = ok("challengeId", "" + c.id);
                r.put("message", "Challenge created!");
                return r;
            }
            case "addChallenge": {
                User me = byToken(p);
                Challenge c = challenges.get(number(get(p, "cid")));
                if (me == null) return error("Please log in again");
                if (c == null || member(c, me.id) == null) return error("You are not in this challenge");
                if (now() >= c.end) return error("This challenge has ended");
                for (int id : ids(get(p, "uid"))) join(c, id, me.id);
                return ok();
            }
            case "outChallenge": {
                User me = byToken(p);
                Challenge c = challenges.get(number(get(p, "cid")));
                if (me == null) return error("Please log in again");
                if (c == null || member(c, me.id) == null) return error("You are not in this challenge");
                c.members.remove(member(c, me.id));
                return ok();
            }
            case "saveChallengeTime": {
                User me = byToken(p);
                Challenge c = challenges.get(number(get(p, "cid")));
                if (me == null) return error("Please log in again");
                Member m = c == null ? null : member(c, me.id);
                if (m == null) return error("You are not in this challenge");
                if (!c.type.equals(get(p, "challengeType")) || TYPES.indexOf(c.type) > 1)
                    return error("This is not a " + get(p, "challengeType") + " challenge");
                if (now() < c.begin) return error("This challenge has not started yet");
                if (now() >= c.end) return error("This challenge has ended");
                double score;
                try {
                    score = Double.parseDouble(get(p, "challengeScore").replace(',', '.'));
                } catch (NumberFormatException e) {
                    return error("Bad score");
                }
                boolean time = c.type.equals("challenge time");   // metres in 30 s, else seconds for 100 m
                double metres = time ? score : 100, speed = time ? score / 30 : score > 0 ? 100 / score : 0;
                me.totalMileage += metres;
                me.topSpeed = Math.max(me.topSpeed, speed);
                if (m.score == null || (time ? score > m.score : score < m.score)) m.score = score;
                return ok();
            }
            case "challengeScore": {
                Challenge c = challenges.get(number(get(p, "cid")));
                if (c == null) return error("No such challenge");
                int me = number(get(p, "uid"));
                List<Member> ranked = ranked(c);
                List<Object> rows = new ArrayList<>();
                String myRank = "";
                for (int i = 0; i < ranked.size(); i++) {
                    Member m = ranked.get(i);
                    Map<String, Object> r = row(users.get(m.uid));
                    r.put("ranking", "" + (i + 1));
                    rows.add(r);
                    if (m.uid == me) {
                        myRank = "" + (i + 1);
                        m.seen = true;
                    }
                }
                Map<String, Object> r = ok("surplusTime", surplus(c), "ranking", myRank, "challengeType", c.type);
                r.put("userArr", rows);
                return r;
            }
            case "userHonor": {
                User u = users.get(number(get(p, "id")));
                if (u == null) return error("No such user");
                int[] wins = new int[TYPES.size()];
                for (Challenge c : challenges.values()) {
                    List<Member> ranked = ranked(c);
                    if (now() >= c.end && !ranked.isEmpty() && ranked.get(0).uid == u.id && ranked.get(0).score != null)
                        wins[TYPES.indexOf(c.type)]++;
                }
                Map<String, Object> r = ok("nickName", u.nickName);
                for (int i = 0; i < wins.length; i++) r.put(HONOURS[i], "" + wins[i]);
                r.putAll(obj("sex", u.sex, "totalMileage", decimal(u.totalMileage), "topSpeed", decimal(u.topSpeed),
                        "age", u.age, "portraitUrl", u.portraitUrl));
                return r;
            }
            default: return error("Unknown method " + method);
        }
    }

    static Member member(Challenge c, int uid) {
        return c.members.stream().filter(m -> m.uid == uid).findFirst().orElse(null);
    }

    static Member join(Challenge c, int uid, int inviter) {
        Member m = member(c, uid);
        if (m == null && users.containsKey(uid)) {
            m = new Member();
            m.uid = uid;
            m.inviter = inviter;
            c.members.add(m);
        }
        return m;
    }

    /** Members with a score first, best first (most metres in 30 s, fewest seconds for 100 m), then by joining. */
    static List<Member> ranked(Challenge c) {
        List<Member> list = new ArrayList<>(c.members);
        boolean high = c.type.equals("challenge time");
        list.sort(Comparator.comparing((Member m) -> m.score == null)
                .thenComparingDouble(m -> m.score == null ? 0 : high ? -m.score : m.score));
        return list;
    }

    /** "-1" not started, "0" ended, else whole seconds left. */
    static String surplus(Challenge c) {
        long t = now();
        return t < c.begin ? "-1" : t >= c.end ? "0" : "" + Math.max(1, (c.end - t) / 1000);
    }

    /** The ids of a list such as "[7,12]"; anything else is refused. */
    static List<Integer> ids(String list) {
        if (!list.matches("\\[\\s*\\d+(\\s*,\\s*\\d+)*\\s*\\]")) throw new IllegalArgumentException("Malformed id list " + list);
        List<Integer> ids = new ArrayList<>();
        for (String s : list.replaceAll("[\\[\\]\\s]", "").split(",")) if (!s.isEmpty()) ids.add(number(s));
        return ids;
    }

    // ---------------------------------------------------------------- helpers

    static String get(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String decimal(double d) {
        return String.format(java.util.Locale.ROOT, "%.1f", d);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("status", "0");
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> error(String message) {
        return obj("status", "1", "error", message);
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            for (Object item : (List<?>) o) sb.append(sb.length() > 0 ? "," : "").append(json(item));
            return "[" + sb + "]";
        }
        sb.append('"');
        for (char ch : String.valueOf(o).toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
