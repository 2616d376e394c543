// Stand-in for the WiGame social-game server, which is not rebuilt here: a plain HTTP server on
// loopback that keeps what it is sent in memory (users, devices, sessions, bindings, sign-in
// services) and answers from it in the JSON shapes that com.wiyun.game.response.ResponseParser
// reads. The client reaches it through WiGame.getServerUrl() (system property or manifest
// meta-data "wigame.server" = getUrl()).
//
// Adding an operation: in a constructor-time method like addAccountOperations, call
//   on("/path", call -> { ...; return json; });
// where call.param(name) reads a request parameter, call.me() is the logged-in user (or a 401),
// users/devices are the memory below, and refuse(status, msg) answers an error {"msg": msg}.
// An answer is a JSONObject, a JSONArray (sent as a top-level array) or a String (sent as is).
// Start on its own: java -cp <classes and android-all jar> stubs.GameServer [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GameServer {
    /** One operation of the server. */
    public interface Operation {
        Object answer(Call call) throws Exception;
    }

    /** An error answer: the status and {"msg": message}. */
    public static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: its parameters (query and form body), device and session. */
    public class Call {
        final Map<String, String> params = new HashMap<String, String>();
        String session;

        public String param(String name) {
            return params.get(name);
        }

        public String deviceId() {
            return param("device_id");
        }

        /** The user of the request's session; refused with 401 without one. */
        public JSONObject me() throws Refusal {
            String id = session == null ? null : sessions.get(session);
            if (id == null) {
                throw refuse(401, "not logged in");
            }
            return users.get(id);
        }
    }

    private final HttpServer server;
    /** whether downloads (byte answers) go out without a Content-Length, as a streamed answer does */
    public volatile boolean unsizedDownloads;
    private final Map<String, Operation> operations = new HashMap<String, Operation>();
    /** users by user_id, as the JSON the server answers with */
    protected final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    /** password digests by user_id */
    protected final Map<String, String> passwords = new HashMap<String, String>();
    /** the users that have been logged in on each device, by device_id */
    protected final Map<String, List<String>> devices = new HashMap<String, List<String>>();
    /** user_id by session key */
    protected final Map<String, String> sessions = new HashMap<String, String>();
    /** the sign-in services offered: {"type", "name", "auth_method"} */
    protected final List<JSONObject> snsServices = new ArrayList<JSONObject>();
    /** user_id of each service identity, by "type:device" */
    protected final Map<String, String> snsUsers = new HashMap<String, String>();

    /** A server on a free port. */
    public GameServer() throws IOException {
        this(0);
    }

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/wiapi/", this::handle);
        addAccountOperations();
        addShopOperations();
        addUserOperations();
        addForumOperations();
        addScoreOperations();
        addChallengeOperations();
        server.start();
    }

    public static void main(String[] args) throws Exception {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.addSnsService("sina", "Sina Weibo");
        if (args.length > 2) {
            s.addGame(args[1], args[2]);
        }
        System.out.println(s.getUrl());
    }

    /** The base address to give the client. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/wiapi";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void on(String path, Operation op) {
        operations.put(path, op);
    }

    public static Refusal refuse(int status, String message) {
        return new Refusal(status, message);
    }

    public synchronized void addSnsService(String type, String name) throws JSONException {
        snsServices.add(new JSONObject().put("type", type).put("name", name).put("auth_method", "oauth"));
    }

    /** A copy of the stored user, or null. */
    public synchronized JSONObject getUser(String id) {
        return copy(users.get(id));
    }

    /** A copy of the first stored user with that name, or null. */
    public synchronized JSONObject findUser(String name) {
        for (JSONObject u : users.values()) {
            if (name.equals(u.optString("username"))) {
                return copy(u);
            }
        }
        return null;
    }

    private static JSONObject copy(JSONObject u) {
        try {
            return u == null ? null : new JSONObject(u.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies of the entries whose key holds the value, in their order. */
    private static List<JSONObject> copiesWhere(List<JSONObject> entries, String key, String value) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject o : entries) {
            if (o.optString(key).equals(value)) {
                list.add(copy(o));
            }
        }
        return list;
    }

    private JSONObject newUser(String name, String gender) throws JSONException {
        String id = String.valueOf(10000 + users.size() + 1);
        JSONObject u = new JSONObject().put("user_id", id).put("username", name).put("gender", gender)
                .put("point", 0).put("has_usable_password", false);
        users.put(id, u);
        return u;
    }

    private void addToDevice(String deviceId, String userId) {
        List<String> list = devices.get(deviceId);
        if (list == null) {
            list = new ArrayList<String>();
            devices.put(deviceId, list);
        }
        list.remove(userId);
        list.add(userId);
    }

    private JSONObject user(String id) throws Refusal {
        JSONObject u = id == null ? null : users.get(id);
        if (u == null) {
            throw refuse(404, "no such user");
        }
        return u;
    }

    private void addAccountOperations() {
        on("/user/create", call -> {
            boolean guest = "true".equals(call.param("guest"));
            String name = call.param("username");
            if (!guest && (name == null || name.trim().isEmpty())) {
                throw refuse(400, "a name is needed");
            }
            JSONObject u = newUser(name == null ? "" : name, call.param("gender"));
            u.put("guest", guest);
            addToDevice(call.deviceId(), u.getString("user_id"));
            return new JSONObject().put("user_id", u.getString("user_id"));
        });
        on("/user/login", call -> {
            JSONObject u = user(call.param("user_id"));
            String key = UUID.randomUUID().toString();
            sessions.put(key, u.getString("user_id"));
            addToDevice(call.deviceId(), u.getString("user_id"));
            return new JSONObject().put("user_id", u.getString("user_id")).put("session_key", key);
        });
        on("/user/switch", call -> new JSONObject().put("user_id", user(call.param("user_id")).getString("user_id")));
        on("/user/bound", call -> {
            List<String> ids = devices.get(call.deviceId());
            if (ids == null || ids.isEmpty()) {
                return new JSONObject().put("new", true).put("username", "");
            }
            JSONArray items = new JSONArray();
            for (String id : ids) {
                items.put(users.get(id));
            }
            return new JSONObject().put("items", items);
        });
        on("/user/info", call -> {
            String id = call.param("user_id");
            if (id == null) {
                List<String> ids = devices.get(call.deviceId());
                id = ids == null || ids.isEmpty() ? null : ids.get(ids.size() - 1);
            }
            return userView(user(id), viewer(call));
        });
        on("/user/name", call -> call.me().put("username", call.param("username")));
        on("/user/portrait", call -> {
            JSONObject me = call.me();
            me.put("portrait", call.param("portrait"));
            me.put("avatar", getUrl() + "/avatar?user_id=" + me.getString("user_id"));
            return new JSONObject().put("avatar", me.getString("avatar"));
        });
        // the portrait's image (BitmapLoader downloads the "avatar" address)
        on("/avatar", call -> java.util.Base64.getDecoder().decode(user(call.param("user_id")).getString("portrait")));
        on("/user/bind", call -> {
            JSONObject me = call.me();
            me.put("bound_email", call.param("email")).put("has_usable_password", true);
            passwords.put(me.getString("user_id"), call.param("password"));
            return me;
        });
        on("/user/verify", call -> {
            String email = call.param("email");
            String name = call.param("username");
            for (JSONObject u : users.values()) {
                boolean named = email != null ? email.equals(u.optString("bound_email"))
                        : name != null && name.equals(u.optString("username"));
                if (named && call.param("password") != null
                        && call.param("password").equals(passwords.get(u.getString("user_id")))) {
                    return u;
                }
            }
            throw refuse(403, "wrong account or password");
        });
        on("/sns/list", call -> new JSONArray(snsServices));
        on("/sns/auth", call -> {
            String type = call.param("type");
            for (JSONObject s : snsServices) {
                if (s.getString("type").equals(type)) {
                    return getUrl() + "/sns/page?type=" + type + "&device_id=" + call.deviceId();
                }
            }
            throw refuse(404, "no such service");
        });
        // The service's sign-in page: signing in there gives the service identity a user, and the
        // page hands it to the app through the SDK's JavaScript bridge.
        on("/sns/page", call -> {
            String key = call.param("type") + ":" + call.deviceId();
            String id = snsUsers.get(key);
            if (id == null) {
                id = newUser(call.param("type") + " user", "M").getString("user_id");
                snsUsers.put(key, id);
            }
            return "<html><body><script>wigame.ajax('/doneauth', '', 'user_id=" + id
                    + "', '');</script></body></html>";
        });
    }
    // forum, messages and notices (TopicList, PostList, ComposeTopic, ComposeReply, MessageThreads,
    // MessageList, NoticeList)

    /** topics, most recently active first; each keeps its "app_id" and author's "user_id" */
    protected final List<JSONObject> topics = new ArrayList<JSONObject>();
    /** the replies of each topic, oldest first, by topic id */
    protected final Map<String, List<JSONObject>> replies = new HashMap<String, List<JSONObject>>();
    /** the topics each user follows, by user_id */
    protected final Map<String, List<String>> focusedTopics = new HashMap<String, List<String>>();
    /** all messages, oldest first: {"id", "from", "to", "body", "sent_time", "read"} */
    protected final List<JSONObject> messages = new ArrayList<JSONObject>();
    /** the notices of each user, newest first, by user_id */
    protected final Map<String, List<JSONObject>> notices = new HashMap<String, List<JSONObject>>();
    private int lastForumId;

    /** Gives the user a notice of the type, with the params the notice list reads for it. */
    public synchronized JSONObject addNotice(String userId, String type, JSONObject params) throws JSONException {
        List<JSONObject> list = notices.get(userId);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            notices.put(userId, list);
        }
        JSONObject about = users.get(params.optString("user_id"));
        JSONObject n = new JSONObject().put("id", String.valueOf(++lastForumId)).put("type", type)
                .put("time", System.currentTimeMillis()).put("params", params)
                .put("gender", about == null ? "M" : about.optString("gender"));
        list.add(0, n);
        return n;
    }

    /** A page of items as {"items", "total_count"}, from the request's offset and count. */
    private static JSONObject page(Call call, List<JSONObject> all) throws JSONException {
        int offset = Math.max(0, parseInt(call.param("offset"), 0));
        int end = Math.min(all.size(), offset + parseInt(call.param("count"), 25));
        JSONArray items = new JSONArray();
        for (int i = offset; i < end; i++) {
            items.put(all.get(i));
        }
        return new JSONObject().put("items", items).put("total_count", all.size());
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** The user's fields that a post, a thread or a notice shows. */
    private static JSONObject userFields(JSONObject u) throws JSONException {
        return new JSONObject().put("user_id", u.getString("user_id")).put("username", u.optString("username"))
                .put("avatar", u.optString("avatar")).put("gender", u.optString("gender"));
    }

    private JSONObject topic(String id) throws Refusal {
        for (JSONObject t : topics) {
            if (t.optString("id").equals(id)) {
                return t;
            }
        }
        throw refuse(404, "no such topic");
    }

    /** The topic as the user sees it: with "is_focused". */
    private JSONObject topicFor(JSONObject t, JSONObject me) throws JSONException {
        List<String> focused = focusedTopics.get(me.getString("user_id"));
        return new JSONObject(t.toString()).put("is_focused", focused != null && focused.contains(t.getString("id")));
    }

    private JSONObject focus(Call call, boolean on) throws Exception {
        JSONObject me = call.me();
        JSONObject t = topic(call.param("topic_id"));
        List<String> focused = focusedTopics.get(me.getString("user_id"));
        if (focused == null) {
            focused = new ArrayList<String>();
            focusedTopics.put(me.getString("user_id"), focused);
        }
        focused.remove(t.getString("id"));
        if (on) {
            focused.add(t.getString("id"));
        }
        return topicFor(t, me);
    }

    private void addForumOperations() {
        on("/topic/list", call -> {
            JSONObject me = call.me();
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject t : topics) {
                if (t.optString("app_id").equals(String.valueOf(call.param("app_id")))) {
                    list.add(topicFor(t, me));
                }
            }
            return page(call, list);
        });
        on("/topic/create", call -> {
            JSONObject me = call.me();
            String title = call.param("title");
            if (title == null || title.trim().isEmpty()) {
                throw refuse(400, "a title is needed");
            }
            long now = System.currentTimeMillis();
            JSONObject t = userFields(me).put("id", String.valueOf(++lastForumId)).put("app_id", call.param("app_id"))
                    .put("title", title).put("content", call.param("content"))
                    .put("category", call.param("category")).put("create_time", now).put("last_poster", "")
                    .put("last_post_time", now);
            topics.add(0, t);
            replies.put(t.getString("id"), new ArrayList<JSONObject>());
            return topicFor(t, me);
        });
        on("/topic/posts", call -> {
            JSONObject t = topic(call.param("topic_id"));
            return page(call, replies.get(t.getString("id"))).put("topic", t);
        });
        on("/topic/reply", call -> {
            JSONObject me = call.me();
            JSONObject t = topic(call.param("topic_id"));
            String content = call.param("content");
            if (content == null || content.trim().isEmpty()) {
                throw refuse(400, "the reply is empty");
            }
            JSONObject r = userFields(me).put("content", content).put("create_time", System.currentTimeMillis());
            replies.get(t.getString("id")).add(r);
            t.put("last_poster", me.optString("username")).put("last_post_time", r.getLong("create_time"));
            topics.remove(t);
            topics.add(0, t);
            if (!t.getString("user_id").equals(me.getString("user_id"))) {
                addNotice(t.getString("user_id"), "comment_new_reply", new JSONObject()
                        .put("app_id", t.optString("app_id")).put("topic_id", t.getString("id"))
                        .put("topic_title", t.optString("title")));
            }
            return r;
        });
        on("/topic/focus", call -> focus(call, true));
        on("/topic/unfocus", call -> focus(call, false));

        on("/message/threads", call -> {
            String myId = call.me().getString("user_id");
            // one thread per other user, the newest conversation first
            Map<String, JSONObject> threads = new LinkedHashMap<String, JSONObject>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                JSONObject m = messages.get(i);
                boolean mine = m.getString("from").equals(myId);
                if (!mine && !m.getString("to").equals(myId)) {
                    continue;
                }
                String other = mine ? m.getString("to") : m.getString("from");
                JSONObject t = threads.get(other);
                if (t == null) {
                    t = userFields(user(other)).put("body", m.getString("body"))
                            .put("sent_time", m.getLong("sent_time")).put("unread_count", 0);
                    threads.put(other, t);
                }
                if (!mine && !m.getBoolean("read")) {
                    t.put("unread_count", t.getInt("unread_count") + 1);
                }
            }
            return page(call, new ArrayList<JSONObject>(threads.values()));
        });
        on("/message/list", call -> {
            String myId = call.me().getString("user_id");
            String other = user(call.param("user_id")).getString("user_id");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                JSONObject m = messages.get(i);
                if (m.getString("from").equals(myId) && m.getString("to").equals(other)
                        || m.getString("from").equals(other) && m.getString("to").equals(myId)) {
                    list.add(new JSONObject().put("id", m.getString("id")).put("user_id", m.getString("from"))
                            .put("body", m.getString("body")).put("sent_time", m.getLong("sent_time")));
                }
            }
            return page(call, list);
        });
        on("/message/read", call -> {
            String myId = call.me().getString("user_id");
            for (JSONObject m : messages) {
                if (m.getString("to").equals(myId) && m.getString("from").equals(call.param("user_id"))) {
                    m.put("read", true);
                }
            }
            return new JSONObject().put("user_id", call.param("user_id"));
        });
        on("/message/send", call -> {
            JSONObject me = call.me();
            JSONObject to = user(call.param("user_id"));
            String body = call.param("body");
            if (body == null || body.trim().isEmpty()) {
                throw refuse(400, "the message is empty");
            }
            JSONObject m = new JSONObject().put("id", String.valueOf(++lastForumId))
                    .put("from", me.getString("user_id")).put("to", to.getString("user_id")).put("body", body)
                    .put("sent_time", System.currentTimeMillis()).put("read", false);
            messages.add(m);
            addNotice(to.getString("user_id"), "messages_received", userFields(me));
            return new JSONObject().put("id", m.getString("id")).put("user_id", m.getString("from"))
                    .put("body", body).put("sent_time", m.getLong("sent_time"));
        });

        on("/notice/list", call -> {
            List<JSONObject> list = notices.get(call.me().getString("user_id"));
            return page(call, list == null ? new ArrayList<JSONObject>() : list);
        });
        on("/notice/delete", call -> {
            List<JSONObject> list = notices.get(call.me().getString("user_id"));
            List<String> ids = java.util.Arrays.asList(String.valueOf(call.param("ids")).split(","));
            for (int i = list == null ? -1 : list.size() - 1; i >= 0; i--) {
                if (ids.contains(list.get(i).getString("id"))) {
                    list.remove(i);
                }
            }
            return new JSONObject();
        });
    }


    // users, friends, games and account settings (UserDashboard, FriendList, SearchUser,
    // WhoIsPlaying, NeighborList, ShareGame, FanClub, PrivacyAndOtherSettings, UnbindAccount)

    /** the friends of each user, by user_id; a friendship is kept on both sides */
    protected final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
    /** friend invitations waiting for an answer: PendingInvite's keys plus "to" */
    protected final List<JSONObject> friendInvitations = new ArrayList<JSONObject>();
    /** the games the server knows, as App's JSON, by id */
    protected final Map<String, JSONObject> games = new LinkedHashMap<String, JSONObject>();
    /** the players of each game (user ids, in the order they first played), by game id */
    protected final Map<String, Set<String>> players = new HashMap<String, Set<String>>();
    /** the favourite games of each user, by user_id */
    protected final Map<String, Set<String>> favoriteGames = new HashMap<String, Set<String>>();
    /** games recommended to users: AppShare's keys plus "to" */
    protected final List<JSONObject> gameShares = new ArrayList<JSONObject>();
    private int lastUserItemId;

    /** Lists a game in the server's catalogue. */
    public synchronized void addGame(String id, String name) throws JSONException {
        games.put(id, new JSONObject().put("id", id).put("name", name));
    }

    /** The user has played the game: it becomes the user's last played game. */
    public synchronized void play(String gameId, String userId) throws JSONException {
        setOf(players, gameId).add(userId);
        users.get(userId).put("last_app_id", gameId).put("last_app_name", games.get(gameId).optString("name"));
    }

    /** The games recommended to the user so far (copies). */
    public synchronized List<JSONObject> getGameShares(String userId) {
        return copiesWhere(gameShares, "to", userId);
    }

    public synchronized boolean areFriends(String a, String b) {
        return setOf(friends, a).contains(b) && setOf(friends, b).contains(a);
    }

    /** The friend invitations waiting for the user's answer (copies). */
    public synchronized List<JSONObject> getFriendInvitations(String userId) {
        return copiesWhere(friendInvitations, "to", userId);
    }

    public synchronized boolean isFavorite(String userId, String gameId) {
        return setOf(favoriteGames, userId).contains(gameId);
    }

    private static Set<String> setOf(Map<String, Set<String>> map, String key) {
        Set<String> set = map.get(key);
        if (set == null) {
            set = new LinkedHashSet<String>();
            map.put(key, set);
        }
        return set;
    }

    /** The user of the request's session, or null. */
    private JSONObject viewer(Call call) {
        String id = call.session == null ? null : sessions.get(call.session);
        return id == null ? null : users.get(id);
    }

    /**
     * The user as the viewer sees it: the stored fields with the counts, the online status (a
     * session open), whether the viewer is a friend, and the position only when it is shared.
     */
    private JSONObject userView(JSONObject u, JSONObject viewer) throws JSONException {
        String id = u.getString("user_id");
        JSONObject v = copy(u);
        int games = 0;
        for (Set<String> p : players.values()) {
            games += p.contains(id) ? 1 : 0;
        }
        v.put("friends_count", setOf(friends, id).size()).put("app_count", games)
                .put("status", sessions.containsValue(id) ? 1 : 0)
                .put("is_my_friend", viewer != null && setOf(friends, viewer.getString("user_id")).contains(id));
        if (!u.optBoolean("share_location", true)) {
            v.remove("lat");
            v.remove("lon");
        }
        return v;
    }

    /** A page of the users, as the viewer sees them, from the request's offset and count. */
    private JSONObject userPage(Call call, List<String> ids, JSONObject viewer) throws JSONException {
        int offset = Math.max(0, call.param("offset") == null ? 0 : Integer.parseInt(call.param("offset")));
        int count = call.param("count") == null ? ids.size() : Integer.parseInt(call.param("count"));
        JSONArray items = new JSONArray();
        for (int i = offset; i < ids.size() && i < offset + count; i++) {
            items.put(userView(users.get(ids.get(i)), viewer));
        }
        return new JSONObject().put("items", items).put("total_count", ids.size());
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    private JSONObject game(String id) throws Refusal {
        JSONObject g = id == null ? null : games.get(id);
        if (g == null) {
            throw refuse(404, "no such game");
        }
        return g;
    }

    /** Accepts or declines the named invitation to the user, or all of them. */
    private JSONObject answerInvitations(Call call, boolean accept) throws Exception {
        String me = call.me().getString("user_id");
        boolean all = "true".equals(call.param("all"));
        int answered = 0;
        for (JSONObject inv : new ArrayList<JSONObject>(friendInvitations)) {
            if (me.equals(inv.getString("to")) && (all || inv.getString("id").equals(call.param("invitation_id")))) {
                friendInvitations.remove(inv);
                answered++;
                if (accept) {
                    setOf(friends, me).add(inv.getString("user_id"));
                    setOf(friends, inv.getString("user_id")).add(me);
                }
            }
        }
        if (answered == 0 && !all) {
            throw refuse(404, "no such invitation");
        }
        return new JSONObject().put("count", answered);
    }

    private void addUserOperations() {
        on("/user/search", call -> {
            String keyword = String.valueOf(call.param("keyword")).toLowerCase();
            List<String> ids = new ArrayList<String>();
            for (JSONObject u : users.values()) {
                if (!u.optString("username").isEmpty() && u.optString("username").toLowerCase().contains(keyword)) {
                    ids.add(u.getString("user_id"));
                }
            }
            return userPage(call, ids, viewer(call));
        });
        on("/user/nearby", call -> {
            JSONObject me = call.me();
            final double lat = Double.parseDouble(call.param("lat"));
            final double lon = Double.parseDouble(call.param("lon"));
            me.put("lat", lat).put("lon", lon);
            List<String> ids = new ArrayList<String>();
            for (JSONObject u : users.values()) {
                if (u != me && u.has("lat") && u.optBoolean("share_location", true)) {
                    ids.add(u.getString("user_id"));
                }
            }
            ids.sort((a, b) -> Double.compare(
                    distanceKm(lat, lon, users.get(a).optDouble("lat"), users.get(a).optDouble("lon")),
                    distanceKm(lat, lon, users.get(b).optDouble("lat"), users.get(b).optDouble("lon"))));
            return userPage(call, ids, me);
        });
        on("/user/settings", call -> {
            JSONObject me = call.me();
            me.put("share_location", "true".equals(call.param("share_location")))
                    .put("share_status", "true".equals(call.param("share_status")));
            return userView(me, me);
        });
        on("/user/unbind", call -> {
            JSONObject me = call.me();
            if (!me.getString("user_id").equals(call.param("user_id"))) {
                throw refuse(403, "not your account");
            }
            if (!me.optBoolean("has_usable_password")) {
                throw refuse(400, "the account is not bound");
            }
            me.remove("bound_email");
            me.put("has_usable_password", false);
            passwords.remove(me.getString("user_id"));
            return userView(me, me);
        });
        on("/friend/list", call -> {
            return userPage(call, new ArrayList<String>(setOf(friends, user(call.param("user_id")).getString("user_id"))),
                    viewer(call));
        });
        on("/friend/invite", call -> {
            JSONObject me = call.me();
            String to = user(call.param("user_id")).getString("user_id");
            if (to.equals(me.getString("user_id")) || setOf(friends, to).contains(me.getString("user_id"))) {
                throw refuse(400, "already a friend");
            }
            JSONObject inv = new JSONObject().put("id", String.valueOf(++lastUserItemId))
                    .put("user_id", me.getString("user_id")).put("username", me.optString("username"))
                    .put("avatar", me.optString("avatar")).put("gender", me.optString("gender"))
                    .put("message", call.param("message")).put("sent_time", System.currentTimeMillis()).put("to", to);
            friendInvitations.add(inv);
            return inv;
        });
        on("/friend/invitations", call -> {
            JSONObject me = call.me();
            if (!me.getString("user_id").equals(call.param("user_id"))) {
                throw refuse(403, "not your invitations");
            }
            List<JSONObject> mine = new ArrayList<JSONObject>();
            for (JSONObject inv : friendInvitations) {
                if (inv.getString("to").equals(me.getString("user_id"))) {
                    mine.add(inv);
                }
            }
            int offset = Integer.parseInt(call.param("offset"));
            JSONArray items = new JSONArray();
            for (int i = offset; i < mine.size() && i < offset + Integer.parseInt(call.param("count")); i++) {
                items.put(mine.get(i));
            }
            return new JSONObject().put("items", items).put("total_count", mine.size());
        });
        on("/friend/accept", call -> answerInvitations(call, true));
        on("/friend/decline", call -> answerInvitations(call, false));
        on("/friend/remove", call -> {
            String me = call.me().getString("user_id");
            String other = user(call.param("user_id")).getString("user_id");
            if (!setOf(friends, me).remove(other)) {
                throw refuse(400, "not a friend");
            }
            setOf(friends, other).remove(me);
            return new JSONObject();
        });
        on("/app/players", call -> {
            JSONObject me = call.me();
            List<String> ids = new ArrayList<String>();
            for (String id : setOf(players, game(call.param("app_id")).getString("id"))) {
                if (!"true".equals(call.param("friends")) || setOf(friends, me.getString("user_id")).contains(id)) {
                    ids.add(id);
                }
            }
            return userPage(call, ids, me);
        });
        on("/app/favorite", call -> {
            JSONObject g = game(call.param("app_id"));
            return new JSONObject().put("items", new JSONArray().put(copy(g)
                    .put("is_favorite", setOf(favoriteGames, call.me().getString("user_id")).contains(g.getString("id")))));
        });
        on("/app/favorite/add", call -> {
            JSONObject g = game(call.param("favorite_app_id"));
            if (setOf(favoriteGames, call.me().getString("user_id")).add(g.getString("id"))) {
                g.put("marked_count", g.optInt("marked_count") + 1);
            }
            return new JSONObject();
        });
        on("/app/favorite/remove", call -> {
            JSONObject g = game(call.param("favorite_app_id"));
            if (setOf(favoriteGames, call.me().getString("user_id")).remove(g.getString("id"))) {
                g.put("marked_count", g.optInt("marked_count") - 1);
            }
            return new JSONObject();
        });
        on("/app/share", call -> {
            JSONObject me = call.me();
            JSONObject g = game(call.param("app_id"));
            String[] to = String.valueOf(call.param("user_ids")).split(",");
            for (String id : to) {
                if (!setOf(friends, me.getString("user_id")).contains(id)) {
                    throw refuse(400, "not a friend: " + id);
                }
            }
            for (String id : to) {
                gameShares.add(new JSONObject().put("id", String.valueOf(++lastUserItemId)).put("app_id", g.getString("id"))
                        .put("app_name", g.optString("name")).put("user_id", me.getString("user_id"))
                        .put("username", me.optString("username")).put("avatar", me.optString("avatar"))
                        .put("gender", me.optString("gender")).put("message", call.param("message"))
                        .put("sent_time", System.currentTimeMillis()).put("to", id));
            }
            return new JSONObject();
        });
    }

    // leaderboards, scores, achievements and challenges (Dashboard, LeaderboardList, ScoreList,
    // SubmitScore, UserMap, AchievementList, AchievementAccomplishers, the challenge screens)

    /** the leaderboards of each game (Leaderboard's keys), by game id */
    protected final Map<String, List<JSONObject>> leaderboards = new HashMap<String, List<JSONObject>>();
    /** every score submitted: {"leaderboard_id", "user_id", "score", "time"} */
    protected final List<JSONObject> scores = new ArrayList<JSONObject>();
    /** the achievements of each game (UnlockedAchievement's keys), by game id */
    protected final Map<String, List<JSONObject>> achievements = new HashMap<String, List<JSONObject>>();
    /** unlock times by achievement id, by user_id */
    protected final Map<String, Map<String, Long>> unlocks = new HashMap<String, Map<String, Long>>();
    /** challenge definitions (ChallengeDefinition.parseDetail's keys plus "app_id"), by id */
    protected final Map<String, JSONObject> challengeDefinitions = new LinkedHashMap<String, JSONObject>();
    /** challenges sent, newest first: the sender's fields, "def_id", "app_id", message, bid, score */
    protected final List<JSONObject> challenges = new ArrayList<JSONObject>();
    /** one per user challenged: {"id", "challenge_id", "user_id", "result" (-2 not played, -1..1, 2 rejected), "score"} */
    protected final List<JSONObject> participants = new ArrayList<JSONObject>();
    private int lastChallengeId;

    public synchronized void addLeaderboard(String gameId, String id, String name, boolean time, boolean unique)
            throws JSONException {
        listOf(leaderboards, gameId).add(new JSONObject().put("id", id).put("name", name).put("description", "")
                .put("is_time", time).put("is_unique", unique));
    }

    /** A score submitted at that time (milliseconds since 1970). */
    public synchronized void addScore(String leaderboardId, String userId, int score, long time) throws JSONException {
        scores.add(new JSONObject().put("leaderboard_id", leaderboardId).put("user_id", userId).put("score", score)
                .put("time", time));
    }

    /** Copies of the scores submitted on the board, oldest first. */
    public synchronized List<JSONObject> getScores(String leaderboardId) {
        return copiesWhere(scores, "leaderboard_id", leaderboardId);
    }

    /** The codes of the game's dashboard cells. */
    public synchronized void setDashboardItems(String gameId, int... codes) throws JSONException {
        JSONArray a = new JSONArray();
        for (int c : codes) {
            a.put(c);
        }
        games.get(gameId).put("dashboard_items", a);
    }

    public synchronized void addAchievement(String gameId, String id, String name, int point, boolean secret)
            throws JSONException {
        listOf(achievements, gameId).add(new JSONObject().put("id", id).put("name", name)
                .put("description", name + "!").put("point", point).put("secret", secret));
    }

    /** The user has unlocked the achievement now. */
    public synchronized void unlock(String userId, String achievementId) {
        Map<String, Long> m = unlocks.get(userId);
        if (m == null) {
            m = new HashMap<String, Long>();
            unlocks.put(userId, m);
        }
        m.put(achievementId, System.currentTimeMillis());
    }

    public synchronized void addChallengeDefinition(String gameId, String id, String name, int minBid, int maxBid)
            throws JSONException {
        challengeDefinitions.put(id, new JSONObject().put("id", id).put("app_id", gameId).put("name", name)
                .put("description", "").put("min_point", minBid).put("max_point", maxBid).put("challenge_type", 0));
    }

    /** A copy of what the user challenged was sent: the challenge and its "participant" entry. */
    public synchronized List<JSONObject> getChallengesTo(String userId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        try {
            for (JSONObject p : participants) {
                if (p.getString("user_id").equals(userId)) {
                    list.add(copy(challenge(p.getString("challenge_id"))).put("participant", copy(p)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private static <T> List<T> listOf(Map<String, List<T>> map, String key) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<T>();
            map.put(key, list);
        }
        return list;
    }

    private JSONObject board(String id) throws Refusal {
        for (List<JSONObject> boards : leaderboards.values()) {
            for (JSONObject b : boards) {
                if (b.optString("id").equals(id)) {
                    return b;
                }
            }
        }
        throw refuse(404, "no such leaderboard");
    }

    /**
     * The board's best score of each user in the request's period ("D", "W", "M" the last 1, 7,
     * 30 days, else all) and scope ("friends": the viewer and friends; "nearby": users whose
     * position is known), best first, as ScoreEntry's JSON.
     */
    private List<JSONObject> ranking(Call call) throws Exception {
        final JSONObject board = board(call.param("leaderboard_id"));
        String period = call.param("period");
        long days = "D".equals(period) ? 1 : "W".equals(period) ? 7 : "M".equals(period) ? 30 : 0;
        long since = days == 0 ? 0 : System.currentTimeMillis() - days * 24 * 3600 * 1000;
        JSONObject viewer = viewer(call);
        Set<String> circle = null;
        if ("friends".equals(call.param("scope"))) {
            circle = new LinkedHashSet<String>(setOf(friends, viewer == null ? "" : viewer.getString("user_id")));
            if (viewer != null) {
                circle.add(viewer.getString("user_id"));
            }
        }
        Map<String, JSONObject> best = new LinkedHashMap<String, JSONObject>();
        for (JSONObject s : scores) {
            String uid = s.getString("user_id");
            JSONObject u = users.get(uid);
            boolean located = u.has("lat") && u.optBoolean("share_location", true);
            if (!s.getString("leaderboard_id").equals(board.getString("id")) || s.getLong("time") < since
                    || circle != null && !circle.contains(uid) || "nearby".equals(call.param("scope")) && !located) {
                continue;
            }
            JSONObject old = best.get(uid);
            if (old == null || better(board, s.getInt("score"), old.getInt("score"))) {
                JSONObject e = userFields(u).put("score", s.getInt("score")).put("time", s.getLong("time"))
                        .put("status", sessions.containsValue(uid) ? 1 : 0);
                if (located) {
                    e.put("lat", u.optDouble("lat")).put("lon", u.optDouble("lon"));
                }
                best.put(uid, e);
            }
        }
        List<JSONObject> list = new ArrayList<JSONObject>(best.values());
        list.sort((a, b) -> better(board, a.optInt("score"), b.optInt("score")) ? -1
                : better(board, b.optInt("score"), a.optInt("score")) ? 1 : 0);
        return list;
    }

    /** On a time board the lower score is the better one. */
    private static boolean better(JSONObject board, int a, int b) {
        return board.optBoolean("is_time") ? a < b : a > b;
    }

    /** The position (from 1) of the user in the list; 0 if absent. */
    private static int rankOf(List<JSONObject> list, String userId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).optString("user_id").equals(userId)) {
                return i + 1;
            }
        }
        return 0;
    }

    private JSONObject challenge(String id) throws Refusal {
        for (JSONObject c : challenges) {
            if (c.optString("id").equals(id)) {
                return c;
            }
        }
        throw refuse(404, "no such challenge");
    }

    private JSONObject definition(String id) throws Refusal {
        JSONObject d = id == null ? null : challengeDefinitions.get(id);
        if (d == null) {
            throw refuse(404, "no such challenge");
        }
        return d;
    }

    /** The challenge and its definition in the keys of the pending list and the detail. */
    private JSONObject challengeView(JSONObject c) throws JSONException, Refusal {
        JSONObject d = definition(c.getString("def_id"));
        return copy(c).put("definition_id", d.getString("id")).put("definition_name", d.optString("name"))
                .put("definition_icon", d.optString("icon")).put("challenge_id", c.getString("id"));
    }

    private boolean inApp(JSONObject c, Call call) {
        return call.param("app_id") == null || call.param("app_id").equals(c.optString("app_id"));
    }

    private void addScoreOperations() {
        on("/app/settings", call -> {
            String id = call.param("app_id");
            JSONObject g = game(id);
            JSONObject me = viewer(call);
            JSONArray achs = new JSONArray();
            for (JSONObject a : listOf(achievements, id)) {
                Long t = me == null || unlocks.get(me.getString("user_id")) == null ? null
                        : unlocks.get(me.getString("user_id")).get(a.getString("id"));
                achs.put(copy(a).put("completed", t != null).put("complete_time", t == null ? 0 : t));
            }
            return new JSONObject().put("id", id).put("dashboard_items", g.optJSONArray("dashboard_items"))
                    .put("leaderboards", new JSONArray(listOf(leaderboards, id))).put("achievements", achs);
        });
        on("/leaderboard/list", call -> new JSONObject().put("items",
                new JSONArray(listOf(leaderboards, game(call.param("app_id")).getString("id")))));
        on("/score/list", call -> page(call, ranking(call)));
        on("/score/mine", call -> {
            List<JSONObject> list = ranking(call);
            int rank = rankOf(list, call.me().getString("user_id"));
            return rank == 0 ? new JSONObject() : list.get(rank - 1).put("rank", rank);
        });
        on("/score/submit", call -> {
            JSONObject me = call.me();
            JSONObject board = board(call.param("leaderboard_id"));
            scores.add(new JSONObject().put("leaderboard_id", board.getString("id"))
                    .put("user_id", me.getString("user_id")).put("score", Integer.parseInt(call.param("score")))
                    .put("time", System.currentTimeMillis()).put("payload", call.param("payload")));
            call.params.put("period", "D");
            call.params.remove("scope");
            return new JSONObject().put("rank", rankOf(ranking(call), me.getString("user_id")));
        });
        // the players on the board whose best scores are nearest to the given one
        on("/score/competitors", call -> {
            final int score = parseInt(call.param("score"), 0);
            JSONObject me = call.me();
            call.params.put("period", "A");
            JSONArray items = new JSONArray();
            List<JSONObject> list = ranking(call);
            list.sort((a, b) -> Math.abs(a.optInt("score") - score) - Math.abs(b.optInt("score") - score));
            for (JSONObject e : list) {
                if (!e.getString("user_id").equals(me.getString("user_id")) && items.length() < 25) {
                    items.put(userView(users.get(e.getString("user_id")), me).put("score", e.getInt("score")));
                }
            }
            return new JSONObject().put("items", items);
        });
        // a game's achievements with the user's unlocks, or (without app_id) those the user has
        on("/achievement/list", call -> {
            String me = call.me().getString("user_id");
            Map<String, Long> mine = unlocks.get(me) == null ? new HashMap<String, Long>() : unlocks.get(me);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (Map.Entry<String, List<JSONObject>> e : achievements.entrySet()) {
                for (JSONObject a : e.getValue()) {
                    Long t = mine.get(a.getString("id"));
                    if (call.param("app_id") != null ? e.getKey().equals(call.param("app_id")) : t != null) {
                        list.add(copy(a).put("completed", t != null).put("complete_time", t == null ? 0 : t));
                    }
                }
            }
            return page(call, list);
        });
        on("/achievement/accomplishers", call -> {
            JSONObject me = call.me();
            String id = call.param("achievement_id");
            boolean friendsOnly = "true".equals(call.param("friends"));
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (Map.Entry<String, Map<String, Long>> e : unlocks.entrySet()) {
                Long t = e.getValue().get(id);
                if (t != null && (!friendsOnly || setOf(friends, me.getString("user_id")).contains(e.getKey()))) {
                    JSONObject u = users.get(e.getKey());
                    list.add(userFields(u).put("complete_time", t).put("status", sessions.containsValue(e.getKey()) ? 1 : 0)
                            .put("point", u.optInt("point")));
                }
            }
            return page(call, list);
        });
    }

    private void addChallengeOperations() {
        on("/challenge/definition", call -> definition(call.param("def_id")));
        on("/challenge/create", call -> {
            JSONObject me = call.me();
            JSONObject d = definition(call.param("def_id"));
            int bet = parseInt(call.param("bet"), 0);
            String[] to = String.valueOf(call.param("user_ids")).split(",");
            JSONObject c = userFields(me).put("id", String.valueOf(++lastChallengeId)).put("def_id", d.getString("id"))
                    .put("app_id", d.optString("app_id")).put("message", call.param("message")).put("bid_point", bet)
                    .put("score", parseInt(call.param("score"), 0)).put("has_blob", call.param("blob") != null)
                    .put("time", System.currentTimeMillis());
            challenges.add(0, c);
            for (String uid : to) {
                user(uid);
                participants.add(new JSONObject().put("id", String.valueOf(++lastChallengeId))
                        .put("challenge_id", c.getString("id")).put("user_id", uid).put("result", -2).put("score", 0));
            }
            return new JSONObject().put("id", c.getString("id"));
        });
        // the challenges the user was sent and has neither played nor rejected
        on("/challenge/pending", call -> {
            String me = call.me().getString("user_id");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject p : participants) {
                JSONObject c = challenge(p.getString("challenge_id"));
                if (p.getString("user_id").equals(me) && p.getInt("result") == -2 && inApp(c, call)
                        && !c.optBoolean("closed")) {
                    list.add(challengeView(c).put("id", p.getString("id")).put("result", p.getInt("result")));
                }
            }
            return page(call, list);
        });
        // per definition: the user's wins, losses, ties and rejects as a receiver, and the points
        on("/challenge/results", call -> {
            String me = call.me().getString("user_id");
            Map<String, JSONObject> byDef = new LinkedHashMap<String, JSONObject>();
            for (JSONObject p : participants) {
                JSONObject c = challenge(p.getString("challenge_id"));
                int r = p.getInt("result");
                if (!p.getString("user_id").equals(me) || r == -2 || !inApp(c, call)) {
                    continue;
                }
                JSONObject d = definition(c.getString("def_id"));
                JSONObject s = byDef.get(d.getString("id"));
                if (s == null) {
                    s = new JSONObject().put("id", d.getString("id")).put("name", d.optString("name"))
                            .put("icon", d.optString("icon")).put("app_id", d.optString("app_id"));
                    byDef.put(d.getString("id"), s);
                }
                String key = r == 1 ? "win_count" : r == -1 ? "loss_count" : r == 0 ? "tie_count" : "reject_count";
                s.put(key, s.optInt(key) + 1);
                if (r == 1) {
                    s.put("win_point", s.optInt("win_point") + c.optInt("bid_point"));
                } else if (r == -1) {
                    s.put("loss_point", s.optInt("loss_point") - c.optInt("bid_point"));
                }
            }
            return page(call, new ArrayList<JSONObject>(byDef.values()));
        });
        // the challenges of the definition that the user was sent, with the user's result
        on("/challenge/history", call -> {
            String me = call.me().getString("user_id");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject p : participants) {
                JSONObject c = challenge(p.getString("challenge_id"));
                if (p.getString("user_id").equals(me) && c.getString("def_id").equals(call.param("def_id"))) {
                    JSONObject d = definition(c.getString("def_id"));
                    list.add(copy(c).put("name", d.optString("name")).put("icon", d.optString("icon"))
                            .put("result", p.getInt("result")));
                }
            }
            return page(call, list);
        });
        // the challenges of the definition that the user sent, one entry per user challenged
        on("/challenge/history/mine", call -> {
            String me = call.me().getString("user_id");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject c : challenges) {
                if (c.getString("user_id").equals(me) && c.getString("def_id").equals(call.param("def_id"))) {
                    JSONObject d = definition(c.getString("def_id"));
                    List<JSONObject> sentTo = new ArrayList<JSONObject>();
                    for (JSONObject p : participants) {
                        if (p.getString("challenge_id").equals(c.getString("id"))) {
                            sentTo.add(p);
                        }
                    }
                    for (JSONObject p : sentTo) {
                        JSONObject to = users.get(p.getString("user_id"));
                        list.add(userFields(to).put("id", c.getString("id")).put("app_id", c.optString("app_id"))
                                .put("name", d.optString("name")).put("icon", d.optString("icon"))
                                .put("message", c.optString("message")).put("bid_point", c.optInt("bid_point"))
                                .put("score", c.optInt("score")).put("result", p.getInt("result"))
                                .put("status", p.getInt("result") == -2 ? 0 : 1).put("user_count", sentTo.size()));
                    }
                }
            }
            return page(call, list);
        });
        on("/challenge/info", call -> {
            JSONObject c = challenge(call.param("challenge_id"));
            JSONArray items = new JSONArray();
            for (JSONObject p : participants) {
                if (p.getString("challenge_id").equals(c.getString("id"))) {
                    items.put(userFields(users.get(p.getString("user_id"))).put("id", p.getString("id"))
                            .put("result", p.getInt("result")).put("score", p.getInt("score")));
                }
            }
            return challengeView(c).put("items", items);
        });
        on("/challenge/reject", call -> {
            String me = call.me().getString("user_id");
            for (JSONObject p : participants) {
                if (p.getString("id").equals(call.param("participant_id")) && p.getString("user_id").equals(me)
                        && p.getInt("result") == -2) {
                    return p.put("result", 2);
                }
            }
            throw refuse(404, "no such challenge");
        });
        // the sender closes the challenge: the users who have not played it are dropped
        on("/challenge/close", call -> {
            JSONObject c = challenge(call.param("challenge_id"));
            if (!c.getString("user_id").equals(call.me().getString("user_id"))) {
                throw refuse(403, "not your challenge");
            }
            c.put("closed", true);
            for (JSONObject p : new ArrayList<JSONObject>(participants)) {
                if (p.getString("challenge_id").equals(c.getString("id")) && p.getInt("result") == -2) {
                    participants.remove(p);
                }
            }
            return c;
        });
    }

    // saved games, the store and the bag, the store's apps, recharge (SaveGameDialog,
    // LoadGameDialog, PurchaseDialog, MyBagDialog, DLCDownloader, UserAppList, StoreAppList,
    // AppDetail, Recharge, RechargeHistory)

    /** the saved slots of each user, newest first, by user_id; blob and image are kept in slotData */
    protected final Map<String, List<JSONObject>> slots = new HashMap<String, List<JSONObject>>();
    /** the bytes of each slot's "blob" and "image", by "<slot id>/blob" and "<slot id>/image" */
    protected final Map<String, byte[]> slotData = new HashMap<String, byte[]>();
    /** the store's items, as the JSON StoreItem reads */
    protected final List<JSONObject> storeItems = new ArrayList<JSONObject>();
    /** the downloadable content of items, by dlc_id */
    protected final Map<String, byte[]> dlcContent = new HashMap<String, byte[]>();
    /** the items each user owns (item id to count), by user_id */
    protected final Map<String, Map<String, Integer>> bags = new HashMap<String, Map<String, Integer>>();
    /** the games of each store catalogue ("featured", "popular", ...), by catalogue */
    protected final Map<String, List<String>> catalogs = new HashMap<String, List<String>>();
    /** the markets an app can be got from, as the JSON MarketApp reads */
    protected final List<JSONObject> marketApps = new ArrayList<JSONObject>();
    /** the recharge offers, as the JSON ExchangeRate reads */
    protected final List<JSONObject> rechargeOffers = new ArrayList<JSONObject>();
    /** the recharge orders: this server's records of the payments made through the gateway stand-in */
    protected final Map<String, JSONObject> rechargeOrders = new LinkedHashMap<String, JSONObject>();
    public final RechargeGateway gateway = new RechargeGateway();
    private int lastShopId;

    /** Puts an item in the store; content, when given, is what its dlc_id downloads. */
    public synchronized void addStoreItem(JSONObject item, byte[] content) throws JSONException {
        storeItems.add(item);
        if (content != null) {
            dlcContent.put(item.getString("dlc_id"), content);
        }
    }

    /** Adds fields to a game of the catalogue (App's keys) and lists it in store catalogues. */
    public synchronized void setGameDetails(String id, JSONObject details, String... catalogues) throws JSONException {
        JSONObject g = games.get(id);
        for (java.util.Iterator<String> i = details.keys(); i.hasNext();) {
            String k = i.next();
            g.put(k, details.get(k));
        }
        for (String c : catalogues) {
            listOf(catalogs, c).add(id);
        }
    }

    /** A game recommended to a user by another, as /app/share keeps it. */
    public synchronized void shareGame(String toUserId, String fromUserId, String gameId, String message)
            throws JSONException, Refusal {
        JSONObject from = user(fromUserId);
        gameShares.add(new JSONObject().put("id", String.valueOf(++lastShopId)).put("app_id", gameId)
                .put("app_name", game(gameId).optString("name")).put("user_id", fromUserId)
                .put("username", from.optString("username")).put("gender", from.optString("gender"))
                .put("message", message).put("sent_time", System.currentTimeMillis()).put("to", toUserId));
    }

    public synchronized void addMarketApp(JSONObject market) {
        marketApps.add(market);
    }

    public synchronized void addRechargeOffer(String id, String name, int exchange, String type, String channel)
            throws JSONException {
        rechargeOffers.add(new JSONObject().put("id", id).put("name", name).put("exchange", exchange)
                .put("type", type).put("channel", channel));
    }

    /** Sets a user's coins and honor (the JSON's "coins" and "point"). */
    public synchronized void setBalance(String userId, int coins, int honor) throws JSONException {
        users.get(userId).put("coins", coins).put("point", honor);
    }

    /** A copy of the user's bag: item id to count. */
    public synchronized Map<String, Integer> getBag(String userId) {
        return new HashMap<String, Integer>(map(bags, userId));
    }

    public synchronized List<JSONObject> getSlots(String userId) {
        return new ArrayList<JSONObject>(listOf(slots, userId));
    }

    public synchronized JSONObject getOrder(String orderId) {
        return copy(rechargeOrders.get(orderId));
    }

    private static Map<String, Integer> map(Map<String, Map<String, Integer>> all, String key) {
        Map<String, Integer> m = all.get(key);
        if (m == null) {
            m = new LinkedHashMap<String, Integer>();
            all.put(key, m);
        }
        return m;
    }

    private JSONObject storeItem(String key, String value) throws Refusal {
        for (JSONObject item : storeItems) {
            if (value != null && value.equals(item.optString(key))) {
                return item;
            }
        }
        throw refuse(404, "no such item");
    }

    /** The user's best score on the game's leaderboards: 0 if none, -1 if the user never played it. */
    private int bestScore(String gameId, String userId) throws JSONException {
        int best = setOf(players, gameId).contains(userId) ? 0 : -1;
        List<JSONObject> boards = leaderboards.get(gameId);
        for (JSONObject s : scores) {
            for (int i = 0; boards != null && i < boards.size(); i++) {
                if (s.getString("user_id").equals(userId)
                        && s.getString("leaderboard_id").equals(boards.get(i).getString("id"))) {
                    best = Math.max(best, s.getInt("score"));
                }
            }
        }
        return best;
    }

    /** A game as the user sees it: the favourite flag and the user's best score ("my_score"). */
    private JSONObject appFor(String gameId, String userId) throws JSONException, Refusal {
        return copy(game(gameId)).put("is_favorite", setOf(favoriteGames, userId).contains(gameId))
                .put("my_score", bestScore(gameId, userId));
    }

    private void addShopOperations() {
        on("/slot/save", call -> {
            String me = call.me().getString("user_id");
            String id = String.valueOf(++lastShopId);
            JSONObject slot = new JSONObject().put("id", id).put("name", call.param("name"))
                    .put("description", call.param("description")).put("time", System.currentTimeMillis());
            for (String part : new String[] { "blob", "image" }) {
                if (call.param(part) != null) {
                    slotData.put(id + "/" + part, java.util.Base64.getDecoder().decode(call.param(part)));
                    slot.put(part, getUrl() + "/slot/data?part=" + id + "/" + part);
                }
            }
            listOf(slots, me).add(0, slot);
            return slot;
        });
        on("/slot/list", call -> page(call, listOf(slots, call.me().getString("user_id"))));
        on("/slot/delete", call -> {
            List<JSONObject> mine = listOf(slots, call.me().getString("user_id"));
            for (JSONObject slot : mine) {
                if (slot.getString("id").equals(call.param("slot_id"))) {
                    mine.remove(slot);
                    return new JSONObject();
                }
            }
            throw refuse(404, "no such slot");
        });
        on("/slot/data", call -> {
            byte[] data = slotData.get(call.param("part"));
            if (data == null) {
                throw refuse(404, "no such slot");
            }
            return data;
        });
        on("/shop/item", call -> storeItem("alias", call.param("alias")));
        on("/shop/items", call -> page(call, storeItems));
        on("/shop/buy", call -> {
            JSONObject me = call.me();
            String[] key = String.valueOf(call.param("key")).split(":");
            if (key.length != 3) {
                throw refuse(400, "bad purchase key");
            }
            JSONObject item = storeItem("alias", key[0]);
            int count = item.optInt("type") == 0 ? Integer.parseInt(key[1]) : 1;
            String currency = "h".equals(key[2]) ? "point" : "coins";
            int cost = count * item.optInt("h".equals(key[2]) ? "honor" : "coins");
            if (count <= 0 || cost > me.optInt(currency)) {
                throw refuse(402, "h".equals(key[2]) ? "not enough honor" : "not enough coins");
            }
            me.put(currency, me.optInt(currency) - cost);
            Map<String, Integer> bag = map(bags, me.getString("user_id"));
            Integer owned = bag.get(item.getString("id"));
            bag.put(item.getString("id"), item.optInt("type") == 0 && owned != null ? owned + count : count);
            return new JSONObject().put("items_sig", "")
                    .put("transaction_id", new JSONArray().put(String.valueOf(++lastShopId)));
        });
        on("/shop/bag", call -> {
            JSONArray items = new JSONArray();
            for (Map.Entry<String, Integer> e : map(bags, call.me().getString("user_id")).entrySet()) {
                items.put(new JSONObject(storeItem("id", e.getKey()).toString()).put("count", e.getValue()));
            }
            return new JSONObject().put("items", items).put("total_count", items.length()).put("items_sig", "");
        });
        // The content of an item is only given to a user who owns it.
        on("/shop/dlc", call -> {
            Map<String, Integer> bag = map(bags, call.me().getString("user_id"));
            for (JSONObject item : storeItems) {
                if (item.optString("dlc_id").equals(call.param("dlc_id")) && bag.containsKey(item.getString("id"))) {
                    return dlcContent.get(item.getString("dlc_id"));
                }
            }
            throw refuse(403, "item not bought");
        });
        on("/app/list", call -> {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (String id : listOf(catalogs, call.param("catalog"))) {
                list.add(games.get(id));
            }
            return page(call, list);
        });
        // a user's games, with the user's score in each ("score") and mine ("my_score")
        on("/user/apps", call -> {
            String me = call.me().getString("user_id");
            String userId = user(call.param("user_id")).getString("user_id");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (Map.Entry<String, Set<String>> e : players.entrySet()) {
                if (e.getValue().contains(userId)) {
                    list.add(appFor(e.getKey(), me).put("score", bestScore(e.getKey(), userId)));
                }
            }
            return page(call, list);
        });
        on("/app/shared", call -> {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject share : gameShares) {
                if (share.optString("to").equals(call.me().getString("user_id"))) {
                    list.add(0, copy(share).put("app_icon", games.get(share.getString("app_id")).optString("icon")));
                }
            }
            return page(call, list);
        });
        on("/app/shared/clear", call -> {
            String me = call.me().getString("user_id");
            for (JSONObject share : new ArrayList<JSONObject>(gameShares)) {
                if (share.optString("to").equals(me)
                        && (call.param("id") == null || share.getString("id").equals(call.param("id")))) {
                    gameShares.remove(share);
                }
            }
            return new JSONObject();
        });
        on("/app/info", call -> new JSONObject().put("items",
                new JSONArray().put(appFor(call.param("app_id"), call.me().getString("user_id")))));
        on("/app/markets", call -> new JSONObject().put("items", new JSONArray(marketApps)));
        on("/recharge/methods", call -> new JSONObject().put("items", new JSONArray(rechargeOffers)));
        on("/recharge/card", call -> {
            JSONObject offer = offer("id", call.param("offer_id"));
            int yuan = Integer.parseInt(call.param("face_value"));
            return new JSONObject().put("order_id", newOrder(call.me(), offer.getString("name"), yuan,
                    yuan * offer.getInt("exchange")).getString("id"));
        });
        on("/recharge/web", call -> {
            JSONObject offer = offer("type", call.param("type"));
            float amount = Float.parseFloat(call.param("amount"));
            JSONObject order = newOrder(call.me(), offer.getString("name"), amount,
                    (int) (amount * offer.getInt("exchange")));
            return new JSONObject().put("redirect_url", gateway.pageUrl(getUrl(), order.getString("id")));
        });
        on("/recharge/page", call -> gateway.page(call.param("order_id")));
        on("/recharge/status", call -> {
            JSONObject order = rechargeOrders.get(call.param("order_id"));
            if (order == null || !order.getString("user_id").equals(call.me().getString("user_id"))) {
                throw refuse(404, "no such order");
            }
            return settle(order);
        });
        on("/recharge/history", call -> {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject order : rechargeOrders.values()) {
                if (order.getString("user_id").equals(call.me().getString("user_id"))) {
                    list.add(0, settle(order));
                }
            }
            return page(call, list);
        });
    }

    /** The last recharge offer whose key holds the value. */
    private JSONObject offer(String key, String value) throws JSONException, Refusal {
        JSONObject offer = null;
        for (JSONObject o : rechargeOffers) {
            if (o.getString(key).equals(value)) {
                offer = o;
            }
        }
        if (offer == null) {
            throw refuse(404, "no such offer");
        }
        return offer;
    }

    private JSONObject newOrder(JSONObject me, String name, float amount, int coins) throws JSONException {
        String id = gateway.newOrder();
        JSONObject order = new JSONObject().put("id", id).put("user_id", me.getString("user_id")).put("name", name)
                .put("amount", amount).put("coins", coins).put("create_time", System.currentTimeMillis())
                .put("status", 0);
        rechargeOrders.put(id, order);
        return order;
    }

    /**
     * The order with the gateway's answer: paid orders are fulfilled (1) and their coins credited once;
     * declined ones fail (2).
     */
    private JSONObject settle(JSONObject order) throws JSONException {
        if (order.getInt("status") == 0 && gateway.isPaid(order.getString("id"))) {
            JSONObject u = users.get(order.getString("user_id"));
            u.put("coins", u.optInt("coins") + order.getInt("coins"));
            order.put("status", 1);
        } else if (order.getInt("status") == 0 && gateway.isDeclined(order.getString("id"))) {
            order.put("status", 2);
        }
        return order;
    }

    private void handle(HttpExchange ex) throws IOException {
        Call call = new Call();
        String query = ex.getRequestURI().getRawQuery();
        readForm(query, call.params);
        readForm(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), call.params);
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null && cookie.contains("wigame_session=")) {
            call.session = cookie.replaceAll(".*wigame_session=([^;]*).*", "$1");
        }
        String path = ex.getRequestURI().getPath().substring("/wiapi".length());
        int status = 200;
        String body;
        byte[] raw = null;
        try {
            Object answer;
            synchronized (this) {
                Operation op = operations.get(path);
                if (op == null) {
                    throw refuse(404, "no such operation");
                }
                answer = op.answer(call);
                // written out while no other request changes what the answer holds
                body = String.valueOf(answer);
            }
            if (answer instanceof JSONObject && ((JSONObject) answer).has("session_key")) {
                ex.getResponseHeaders().add("Set-Cookie",
                        "wigame_session=" + ((JSONObject) answer).getString("session_key") + "; Path=/");
            }
            raw = answer instanceof byte[] ? (byte[]) answer : null;
        } catch (Refusal r) {
            status = r.status;
            body = message(r.getMessage());
        } catch (Exception e) {
            status = 500;
            body = message(String.valueOf(e));
        }
        byte[] bytes = raw != null ? raw : body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", raw != null ? "application/octet-stream"
                : body.startsWith("<") ? "text/html; charset=UTF-8" : "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, raw != null && unsizedDownloads ? 0 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String message(String msg) {
        return "{\"msg\":" + JSONObject.quote(msg) + "}";
    }

    private static void readForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }
}
