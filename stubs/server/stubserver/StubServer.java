// Stand-in for the app server and the chat server's directory, which can't be had here: a small
// HTTP server on 127.0.0.1 whose state lives in memory, loaded at start from a JSON data file. It
// knows the caller by the uid header that the app sends and computes every answer from its state.
// Run: java -cp GSON_JAR stubs/server/stubserver/StubServer.java PORT DATA_FILE (README); the tests start it in-process.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
public class StubServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** Users, groups, bottles, replies, moments, comments, polls, messages, feedback and reports. */
    public final Map<String, List<Map<String, Object>>> data;
    public final Map<String, Object> version;
    private final HttpServer server;
    private final Random random = new Random();
    private long nextId = 1000;

    public StubServer(int port, String dataFile) throws IOException {
        Map<String, Object> loaded = GSON.fromJson(Files.readString(Paths.get(dataFile)), new TypeToken<Map<String, Object>>() {
        }.getType());
        data = new HashMap<>();
        for (String key : List.of("users", "groups", "bottles", "replies", "moments", "comments", "polls", "messages", "feedback", "reports")) {
            data.put(key, new ArrayList<>());
            for (Object o : (List<?>) loaded.getOrDefault(key, List.of())) {
                data.get(key).add(new LinkedHashMap<>((Map<String, Object>) o));
            }
        }
        version = (Map<String, Object>) loaded.get("version");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Integer.parseInt(args[0]), args[1]);
        stub.start();
        System.out.println("stub server on " + stub.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static class Refusal extends RuntimeException {
        final int status;
        final int code;

        Refusal(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String uid = exchange.getRequestHeaders().getFirst("uid");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> params = body.isBlank() ? new HashMap<>() : GSON.fromJson(body, new TypeToken<Map<String, Object>>() {
        }.getType());
        int status = 200;
        Object answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), uid, params);
        } catch (Refusal r) {
            status = r.status;
            answer = Map.of("code", r.code, "message", r.getMessage());
        }
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object answer(String path, String uid, Map<String, Object> p) {
        switch (path) {
            case "/feedback/add":
                data.get("feedback").add(record("uid", uid, "content", p.get("content"), "time", now()));
                System.out.println("feedback from " + uid + ": " + p.get("content"));
                return ok();
            case "/report/add":
                Map<String, Object> report = new LinkedHashMap<>(p);
                report.put("uid", uid);
                data.get("reports").add(report);
                System.out.println("report from " + uid + ": " + report);
                return ok();
            case "/version/latest":
                return version;
            case "/im/user":
                return find("users", "uid", p.get("uid"));
            case "/im/user/search":
                String keyword = String.valueOf(p.get("keyword")).toLowerCase();
                return data.get("users").stream().filter(u -> List.of("uid", "name", "displayName").stream()
                        .anyMatch(k -> u.get(k) != null && u.get(k).toString().toLowerCase().contains(keyword))).collect(Collectors.toList());
            case "/im/conversations":
                List<Map<String, Object>> conversations = new ArrayList<>();
                for (Map<String, Object> g : data.get("groups")) {
                    if (((List<?>) g.get("members")).contains(uid)) {
                        conversations.add(record("type", "Group", "target", g.get("gid")));
                    }
                }
                for (Map<String, Object> u : data.get("users")) {
                    if (!u.get("uid").equals(uid)) {
                        conversations.add(record("type", "Single", "target", u.get("uid")));
                    }
                }
                return conversations;
            case "/im/message/send":
                Map<String, Object> message = new LinkedHashMap<>(p);
                message.put("messageId", ++nextId);
                message.put("sender", uid);
                data.get("messages").add(message);
                return record("messageId", message.get("messageId"));
            case "/bottle/throw":
                Map<String, Object> bottle = record("id", ++nextId, "uid", uid, "content", p.get("content"), "createTime", now(), "status", 0L);
                if (p.get("location") != null) {
                    bottle.put("location", p.get("location"));
                }
                data.get("bottles").add(bottle);
                return ok();
            case "/bottle/pick":
                long hope = num(p.get("hopeGender"));
                List<Map<String, Object>> pool = data.get("bottles").stream()
                        .filter(b -> num(b.get("status")) == 0 && !b.get("uid").equals(uid))
                        .filter(b -> hope == 2 || num(find("users", "uid", b.get("uid")).get("gender")) == hope)
                        .collect(Collectors.toList());
                if (pool.isEmpty()) {
                    return record("code", 0);
                }
                Map<String, Object> picked = pool.get(random.nextInt(pool.size()));
                picked.put("status", 1L);
                return record("code", 0, "data", picked);
            case "/bottle/reply":
                Map<String, Object> replied = find("bottles", "id", p.get("bid"));
                if (replied == null) {
                    throw new Refusal(404, 404, "no such bottle");
                }
                data.get("replies").add(record("id", ++nextId, "bid", replied.get("id"), "uid", uid,
                        "nickname", displayName(uid), "content", p.get("content"), "createTime", now(), "status", 0L));
                return ok();
            case "/bottle/mine":
                List<Map<String, Object>> mine = new ArrayList<>();
                for (Map<String, Object> b : data.get("bottles")) {
                    if (b.get("uid").equals(uid)) {
                        mine.add(record("id", b.get("id"), "content", b.get("content"), "createTime", b.get("createTime"),
                                "count", repliesOf(b.get("id")).size()));
                    }
                }
                mine.sort(Comparator.comparing((Map<String, Object> b) -> num(b.get("id"))).reversed());
                return mine;
            case "/bottle/replies":
                return repliesOf(p.get("bid"));
            case "/moment/list":
                List<Map<String, Object>> moments = new ArrayList<>(data.get("moments"));
                moments.sort(Comparator.comparing((Map<String, Object> m) -> num(m.get("id"))).reversed());
                int size = (int) num(p.get("pageSize"));
                int from = (int) num(p.get("pageIndex")) * size;
                List<Map<String, Object>> page = new ArrayList<>();
                for (Map<String, Object> m : moments.subList(Math.min(from, moments.size()), Math.min(from + size, moments.size()))) {
                    List<?> likes = (List<?>) m.get("likes");
                    Map<String, Object> shown = record("id", m.get("id"), "userId", m.get("uid"), "nickname", displayName((String) m.get("uid")),
                            "content", m.get("content"), "imageUrl", m.get("imageUrl"), "createdAt", m.get("createdAt"),
                            "likeCount", likes.size(), "liked", likes.contains(uid), "mine", m.get("uid").equals(uid));
                    page.add(shown);
                }
                return page;
            case "/moment/publish":
                data.get("moments").add(record("id", ++nextId, "uid", uid, "content", p.get("content"),
                        "imageUrl", p.get("imageUrl"), "createdAt", now(), "likes", new ArrayList<>()));
                return ok();
            case "/moment/like":
            case "/moment/unlike":
                List<Object> likes = (List<Object>) moment(p.get("id")).get("likes");
                likes.remove(uid);
                if (path.equals("/moment/like")) {
                    likes.add(uid);
                }
                return ok();
            case "/moment/comments":
                return data.get("comments").stream().filter(c -> num(c.get("momentId")) == num(p.get("momentId"))).collect(Collectors.toList());
            case "/moment/comment/add":
                moment(p.get("momentId"));
                data.get("comments").add(record("commentId", ++nextId, "momentId", num(p.get("momentId")), "fromUid", uid,
                        "nickname", displayName(uid), "content", p.get("content"), "type", 0L));
                return ok();
            case "/moment/comment/delete":
                data.get("comments").remove(own("comments", "commentId", p.get("commentId"), "fromUid", uid));
                return ok();
            case "/moment/delete":
                data.get("moments").remove(own("moments", "id", p.get("momentId"), "uid", uid));
                return ok();
            default:
                if (path.startsWith("/poll/")) {
                    return poll(path, uid, p);
                }
                throw new Refusal(404, 404, "no such path " + path);
        }
    }

    private Object poll(String path, String uid, Map<String, Object> p) {
        if (path.equals("/poll/list")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> poll : data.get("polls")) {
                list.add(record("id", poll.get("id"), "groupId", poll.get("groupId"), "title", poll.get("title"),
                        "type", poll.get("selectType"), "stopState", poll.get("stopState"), "expired", expired(poll),
                        "voteCount", voters(poll).size(), "createTime", poll.get("createTime"), "creator", uid.equals(poll.get("creatorId"))));
            }
            return list;
        }
        Map<String, Object> poll = find("polls", "id", p.get("pollId"));
        if (poll == null) {
            throw new Refusal(404, 4004, "no such poll");
        }
        List<Map<String, Object>> votes = (List<Map<String, Object>>) poll.get("votes");
        boolean creator = uid.equals(poll.get("creatorId"));
        boolean stopped = num(poll.get("stopState")) == 1 || expired(poll);
        switch (path) {
            case "/poll/get":
                List<Long> votedIds = votes.stream().filter(v -> uid.equals(v.get("uid"))).map(v -> num(v.get("optionId"))).collect(Collectors.toList());
                List<Map<String, Object>> options = new ArrayList<>();
                for (Map<String, Object> o : (List<Map<String, Object>>) poll.get("options")) {
                    long count = votes.stream().filter(v -> num(v.get("optionId")) == num(o.get("id"))).count();
                    options.add(record("id", o.get("id"), "text", o.get("text"), "votes", count,
                            "percent", votes.isEmpty() ? 0 : count * 100 / votes.size()));
                }
                Map<String, Object> info = new LinkedHashMap<>(poll);
                info.remove("votes");
                long limit = num(poll.getOrDefault("maxVoters", 0L));
                info.putAll(record("options", options, "totalVotes", voters(poll).size(), "votedOptionIds", votedIds,
                        "expired", expired(poll), "full", limit > 0 && voters(poll).size() >= limit, "active", creator,
                        "showResult", num(poll.get("visibilityType")) == 0 || !votedIds.isEmpty() || stopped || creator));
                return info;
            case "/poll/vote":
                if (stopped) {
                    throw new Refusal(400, 4005, "poll has ended");
                }
                if (voters(poll).contains(uid)) {
                    throw new Refusal(400, 4002, "already voted");
                }
                List<?> optionIds = (List<?>) p.get("optionIds");
                long max = num(poll.get("maxChoices"));
                if (optionIds.isEmpty() || (num(poll.get("selectType")) == 1 ? optionIds.size() > 1 : max > 0 && optionIds.size() > max)) {
                    throw new Refusal(400, 4003, "too many choices");
                }
                for (Object id : optionIds) {
                    votes.add(record("uid", uid, "optionId", num(id), "time", System.currentTimeMillis()));
                }
                return ok();
            case "/poll/close":
            case "/poll/delete":
                if (!creator) {
                    throw new Refusal(403, 4001, "only the creator may do this");
                }
                if (path.equals("/poll/close")) {
                    poll.put("stopState", 1L);
                } else {
                    data.get("polls").remove(poll);
                }
                return ok();
            case "/poll/records":
                List<Map<String, Object>> records = new ArrayList<>();
                for (Map<String, Object> v : votes) {
                    Map<String, Object> option = ((List<Map<String, Object>>) poll.get("options")).stream()
                            .filter(o -> num(o.get("id")) == num(v.get("optionId"))).findFirst().orElse(Map.of());
                    records.add(record("voterName", displayName((String) v.get("uid")), "optionText", option.get("text"), "time", v.get("time")));
                }
                return records;
            default:
                throw new Refusal(404, 404, "no such path " + path);
        }
    }

    private static Map<String, Object> ok() {
        return record("code", 0, "message", "ok");
    }

    private static Map<String, Object> record(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static long num(Object o) {
        return o == null ? 0 : ((Number) o).longValue();
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static boolean expired(Map<String, Object> poll) {
        long deadline = num(poll.get("deadline"));
        return deadline > 0 && deadline < System.currentTimeMillis();
    }

    private static List<Object> voters(Map<String, Object> poll) {
        return ((List<Map<String, Object>>) poll.get("votes")).stream().map(v -> v.get("uid")).distinct().collect(Collectors.toList());
    }

    private Map<String, Object> find(String table, String key, Object value) {
        for (Map<String, Object> row : data.get(table)) {
            Object v = row.get(key);
            if (v != null && (value instanceof Number ? v instanceof Number && num(v) == num(value) : v.equals(value))) {
                return row;
            }
        }
        return null;
    }

    /** The row, when the caller owns it; a refusal otherwise. */
    private Map<String, Object> own(String table, String key, Object value, String ownerKey, String uid) {
        Map<String, Object> row = find(table, key, value);
        if (row == null || !uid.equals(row.get(ownerKey))) {
            throw new Refusal(403, 403, "not yours");
        }
        return row;
    }

    private Map<String, Object> moment(Object id) {
        Map<String, Object> m = find("moments", "id", id);
        if (m == null) {
            throw new Refusal(404, 404, "no such moment");
        }
        return m;
    }

    private List<Map<String, Object>> repliesOf(Object bid) {
        return data.get("replies").stream().filter(r -> num(r.get("bid")) == num(bid)).collect(Collectors.toList());
    }

    private String displayName(String uid) {
        Map<String, Object> user = find("users", "uid", uid);
        return user == null ? uid : (String) user.getOrDefault("displayName", user.get("name"));
    }
}
