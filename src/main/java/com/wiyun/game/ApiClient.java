package com.wiyun.game;

import android.util.Base64;

import com.wiyun.game.api.ApiEvent;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.response.ResponseParser;
import com.wiyun.game.util.NetworkState;
import com.wiyun.game.util.RequestCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * The client of the game server. Each request method returns its request id at once, sends the
 * request on one worker thread (so requests run in the order they were made), parses the answer
 * with ResponseParser by the operation's event type, and then, on the main thread, lets WiGame
 * update its state and posts the event with its request id and parameters on the EventBus.
 * ApiRequests, Api and MyApi are this class under the names the screens use.
 */
public class ApiClient {
    /**
     * Ids start at 1 and rise with each request in this process. Screens match answers to their
     * requests by them.
     */
    private static final AtomicLong lastRequestId = new AtomicLong();
    /**
     * A single thread runs requests one at a time in the order made, so a POST's cache clear lands
     * before any later GET runs.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** the session cookie that the server sets at login is kept for all later requests */
    private static final CookieStore cookies = new BasicCookieStore();

    static {
        // Runs on first use of ApiClient, so WiGame's context must be available before any request
        // is made.
        NetworkState.init(WiGame.getContext(), null);
        RequestCache.enable();
    }

    /**
     * Queues a request. keyValues are the request's parameters as name, value pairs; a null value
     * is left out, and this device's id and the request id are added. GET answers are kept in
     * RequestCache, which answers a GET that gets no answer; any other method clears it.
     */
    protected static long send(final int type, final String method, final String path, String... keyValues) {
        final long id = lastRequestId.incrementAndGet();
        final List<String> kv = new ArrayList<String>();
        // Pairs are read two at a time, and a pair with a null value is dropped, as is a trailing
        // name with no value. For example, ("a", "1", "b", null) sends only a=1.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                kv.add(keyValues[i]);
                kv.add(keyValues[i + 1]);
            }
        }
        // Added after the caller's pairs, so a caller's own device_id or call_id is still sent,
        // but in params it is replaced by these.
        kv.add("device_id");
        kv.add(WiGame.getDeviceId());
        kv.add("call_id");
        kv.add(String.valueOf(id));
        final String[] pairs = kv.toArray(new String[kv.size()]);
        final GameEvent event = new ApiEvent();
        event.type = type;
        event.requestId = id;
        // event.params holds exactly what is sent, so listeners can read a request's parameters
        // back from its event.
        for (int i = 0; i < pairs.length; i += 2) {
            event.params.put(pairs[i], pairs[i + 1]);
        }
        worker.execute(new Runnable() {
            public void run() {
                // This is the same URL that execute builds, and together with the pairs it is the
                // cache key.
                String url = WiGame.getServerUrl() + path;
                String body;
                try {
                    HttpResponse response = execute(newHttpClient(), path, method, pairs);
                    event.statusCode = response.getStatusLine().getStatusCode();
                    body = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    // Only answers under 300 touch the cache. A GET's body is stored, and any
                    // other method clears every cached answer. Error bodies still go to the
                    // parser, and failed is not set for them here.
                    if (event.statusCode < 300) {
                        if ("GET".equals(method)) {
                            RequestCache.put(body, url, pairs);
                        } else {
                            RequestCache.clear();
                        }
                    }
                } catch (IOException e) {
                    // no answer: a GET is answered from its last answer; else the event fails with
                    // the server-error text, also for the operations that the parser reads nothing of
                    body = "GET".equals(method) ? RequestCache.get(url, pairs) : null;
                    event.failed = body == null;
                }
                // Runs on the worker thread, so parsing never blocks the main thread. body may be
                // null here.
                ResponseParser.parseResponse(body, event);
                // WiGame.handleEvent runs before the bus post, so WiGame's state is already
                // updated when any screen sees the event.
                WiGame.getHandler().post(new Runnable() {
                    public void run() {
                        WiGame.handleEvent(event);
                        EventBus.getInstance().post(event);
                    }
                });
            }
        });
        // The id is returned before the request runs, and the answer arrives later on the main
        // thread, not within this call.
        return id;
    }

    /**
     * HTTP/1.0 without Expect: 100-continue, 10 s limits for connecting and reading, redirects
     * left to the caller, the session cookie, and the system proxy when not on Wi-Fi.
     */
    public static DefaultHttpClient newHttpClient() {
        HttpParams params = new BasicHttpParams();
        // Without Expect: 100-continue, a POST body goes out at once instead of waiting for the
        // server's go-ahead.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpProtocolParams.setUseExpectContinue(params, false);
        // Allows 10000 ms = 10 s to connect and 10 s without data on the socket.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        // Redirects are not followed, so a 3xx comes back as the answer and send never caches it.
        HttpClientParams.setRedirecting(params, false);
        // A new client is made per request, but all share the one static cookie store, so the
        // login session carries over.
        DefaultHttpClient client = new DefaultHttpClient(params);
        client.setCookieStore(cookies);
        // The proxy is set only when NetworkState.isConnected() is false and a proxy is enabled.
        if (!NetworkState.isConnected() && NetworkState.isProxyEnabled()) {
            HttpHost proxy = NetworkState.getProxyHost();
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        return client;
    }

    /**
     * Sends one request to the game server: path is under WiGame.getServerUrl(); GET puts the
     * parameters in the query, any other method in a form body.
     */
    public static HttpResponse execute(DefaultHttpClient client, String path, String method, String[] keyValues)
            throws IOException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // A null keyValues sends no parameters, and a trailing name without a value is dropped.
        for (int i = 0; keyValues != null && i + 1 < keyValues.length; i += 2) {
            pairs.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
        }
        String url = WiGame.getServerUrl() + path;
        HttpUriRequest request;
        if ("GET".equals(method)) {
            // Pairs are URL-encoded in UTF-8. For example, a value "a b" goes as "a+b".
            request = new HttpGet(url + "?" + URLEncodedUtils.format(pairs, HTTP.UTF_8));
        } else {
            HttpPost post = new HttpPost(url);
            // Any method other than "GET", whatever its name, is sent as a POST with a form body.
            post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
            request = post;
        }
        // The caller owns the response and must consume its entity, as send does with
        // EntityUtils.toString.
        return client.execute(request);
    }

    // account and login

    /** Creates a profile (or a guest) on this device; event 1 carries its user id. */
    public static long login(String name, String gender, boolean guest) {
        // guest is sent as "true" or "false".
        return send(1, "POST", "/user/create", "username", name, "gender", gender, "guest", String.valueOf(guest));
    }

    /** Starts a session for the user; event 6. */
    public static long loginUser(String userId) {
        return send(6, "POST", "/user/login", "user_id", userId);
    }

    /**
     * This sends the same request as loginUser.
     */
    public static long requestLogin(String userId) {
        return loginUser(userId);
    }

    /** The accounts bound to this device; event 3. */
    public static long requestBoundUsers() {
        return send(3, "GET", "/user/bound");
    }

    /** Checks an account's e-mail or name and password digest; event 5 carries the user. */
    public static long verifyAccount(String email, String username, String passwordDigest) {
        return send(5, "POST", "/user/verify", "email", email, "username", username, "password", passwordDigest);
    }

    /** Binds an e-mail and password to the logged-in account for account retrieval; event 97. */
    public static long bindAccount(String email, String passwordDigest) {
        return send(97, "POST", "/user/bind", "email", email, "password", passwordDigest);
    }

    /** Asks the server to let this device switch to the user; event 94, then WiGame logs in. */
    public static long switchUser(String userId) {
        return send(94, "POST", "/user/switch", "user_id", userId);
    }

    /** The sign-in services offered; event 95. */
    public static long requestSnsList() {
        return send(95, "GET", "/sns/list");
    }

    /** The address of a service's sign-in page; event 96. */
    public static long startAuth(String type, boolean login) {
        return send(96, "GET", "/sns/auth", "type", type, "login", String.valueOf(login));
    }

    // profile

    /** The profile of this device's user; event 19. */
    public static long fetchProfile() {
        // This sends no user_id, unlike getUserInfo. Both answer with event 19, so listeners tell
        // them apart by request id.
        return send(19, "GET", "/user/info");
    }

    /** A user's profile; event 19. */
    public static long getUserInfo(String userId) {
        return send(19, "GET", "/user/info", "user_id", userId);
    }

    /** Sets the logged-in user's name; event 22. */
    public static long saveNickname(String name) {
        return send(22, "POST", "/user/name", "username", name);
    }

    /** Sets the logged-in user's portrait from Base64 image data; event 23 carries its address. */
    public static long setPortrait(String base64) {
        return send(23, "POST", "/user/portrait", "portrait", base64);
    }

    public static long uploadPortrait(byte[] data) {
        // NO_WRAP gives one line of Base64, with no line breaks in the form value.
        return setPortrait(Base64.encodeToString(data, Base64.NO_WRAP));
    }

    // saved games, items, apps and recharge (shop)

    /** Saves a game's blob and image under a name in a new slot; event 81. */
    public static long uploadSave(String appId, String name, String description, byte[] blob, byte[] image) {
        // A null blob or image leaves that parameter out rather than sending an empty one.
        return send(81, "POST", "/slot/save", "app_id", appId, "name", name, "description", description, "blob",
                blob == null ? null : Base64.encodeToString(blob, Base64.NO_WRAP), "image",
                image == null ? null : Base64.encodeToString(image, Base64.NO_WRAP));
    }

    /** A page of the user's saved slots; event 79. */
    public static long getSlots(String appId, int offset, int count) {
        return send(79, "GET", "/slot/list", "app_id", appId, "offset", String.valueOf(offset), "count",
                String.valueOf(count));
    }

    /** Deletes a saved slot; event 80. */
    public static long deleteSlot(String slotId) {
        return send(80, "POST", "/slot/delete", "slot_id", slotId);
    }

    /** One item of the store by its alias; event 89. */
    public static long loadItem(String appId, String alias) {
        return send(89, "GET", "/shop/item", "app_id", appId, "alias", alias);
    }

    /** A page of the store's items; event 90. */
    public static long loadItems(String appId, int offset, int count) {
        return send(90, "GET", "/shop/items", "app_id", appId, "offset", String.valueOf(offset), "count",
                String.valueOf(count));
    }

    /** Buys items, key "alias:count:c" (coins) or "alias:count:h" (honor); event 92. */
    public static long purchaseItem(String key) {
        // For example, "alias:2:c" buys two of that item with coins.
        return send(92, "POST", "/shop/buy", "key", key);
    }

    /** The items the user owns (the bag); event 91. */
    public static long getMyItems() {
        return send(91, "GET", "/shop/bag");
    }

    /** A page of the store's apps in a catalogue; event 77. */
    public static long getApps(String catalog, int offset, int count) {
        return send(77, "GET", "/app/list", "catalog", catalog, "offset", String.valueOf(offset), "count",
                String.valueOf(count));
    }

    /** A page of a user's games (with my score in each when compare); event 36. */
    public static long getUserApps(String userId, boolean compare, int offset, int count) {
        return send(36, "GET", "/user/apps", "user_id", userId, "compare", String.valueOf(compare), "offset",
                String.valueOf(offset), "count", String.valueOf(count));
    }

    /** A page of the games shared with the user; event 38. */
    public static long getSharedGames(int offset, int count) {
        return send(38, "GET", "/app/shared", "offset", String.valueOf(offset), "count", String.valueOf(count));
    }

    /** Clears a game shared with the user, or all of them when id is null; event 40. */
    public static long clearSharedGame(String id) {
        return send(40, "POST", "/app/shared/clear", "id", id);
    }

    /** An app's details; event 37. */
    public static long getApp(String appId) {
        // Shares event 37 with checkFavoriteApp, so match answers by request id.
        return send(37, "GET", "/app/info", "app_id", appId);
    }

    /** The market apps a game can be got from; event 123. */
    public static long getMarketApps() {
        return send(123, "GET", "/app/markets");
    }

    /** The recharge offers; event 88. */
    public static long getRechargeMethods() {
        return send(88, "GET", "/recharge/methods");
    }

    /** Recharges with a prepaid card; event 82 carries the order id. */
    public static long rechargeByCard(String offerId, String cardNumber, String password, int faceValue) {
        return send(82, "POST", "/recharge/card", "offer_id", offerId, "card_number", cardNumber, "password",
                password, "face_value", String.valueOf(faceValue));
    }

    /** The payment pages: events 83 (Alipay WAP), 84 (Alipay e-bank), 85 (PayPal) carry their address. */
    public static long rechargeByAlipayWap(float amount) {
        // The amount goes as String.valueOf(float), so 10f is sent as "10.0".
        return send(83, "POST", "/recharge/web", "type", "alipay_wap", "amount", String.valueOf(amount));
    }

    public static long rechargeByAlipayEbank(float amount, String channel) {
        return send(84, "POST", "/recharge/web", "type", "alipay_ebank", "amount", String.valueOf(amount),
                "channel", channel);
    }

    public static long rechargeByPayPal(float amount) {
        return send(85, "POST", "/recharge/web", "type", "paypal_emc", "amount", String.valueOf(amount));
    }

    /** A recharge order's status; event 87. Sent as POST so that polling never reads a cached answer. */
    public static long queryRechargeStatus(String orderId) {
        // As a POST, each successful poll also clears RequestCache.
        return send(87, "POST", "/recharge/status", "order_id", orderId);
    }

    /** A page of the user's recharges; event 86. */
    public static long getRechargeHistory(int offset) {
        // The page size is fixed at 25.
        return send(86, "GET", "/recharge/history", "offset", String.valueOf(offset), "count", "25");
    }

    // users, friends and account settings

    /** Removes the e-mail and password bound to the account for retrieval; event 2 carries the user. */
    public static long unbindAccount(String userId) {
        return send(2, "POST", "/user/unbind", "user_id", userId);
    }

    /** Saves the logged-in user's sharing of location (privacy) and of status (other); event 20. */
    public static long updateUserSettings(boolean shareLocation, boolean shareStatus) {
        return send(20, "POST", "/user/settings", "share_location", String.valueOf(shareLocation),
                "share_status", String.valueOf(shareStatus));
    }

    /** Users whose name holds the keyword; event 69. */
    public static long searchUsers(String keyword) {
        return send(69, "GET", "/user/search", "keyword", keyword);
    }

    /** A page of the users near a position, nearest first; the position is kept as the caller's; event 26. */
    public static long getNearbyUsers(double lat, double lon, int offset, int count) {
        // lat and lon go as String.valueOf(double), so 39.9 is sent as "39.9".
        return send(26, "GET", "/user/nearby", "lat", String.valueOf(lat), "lon", String.valueOf(lon),
                "offset", String.valueOf(offset), "count", String.valueOf(count));
    }

    /** A user's friends; event 28. */
    public static long getFriends(String userId) {
        // Without offset and count. The paged overload below shares event 28.
        return send(28, "GET", "/friend/list", "user_id", userId);
    }

    /** A page of the friend invitations waiting for the user's answer; event 29. */
    public static long getFriendInvitations(String userId, int offset, int count) {
        return send(29, "GET", "/friend/invitations", "user_id", userId, "offset", String.valueOf(offset),
                "count", String.valueOf(count));
    }

    /** Asks the user to become a friend; event 30. */
    public static long sendFriendInvitation(String userId, String message) {
        return send(30, "POST", "/friend/invite", "user_id", userId, "message", message);
    }

    /** Ends a friendship; event 31 (param user_id). */
    public static long removeFriend(String userId) {
        return send(31, "POST", "/friend/remove", "user_id", userId);
    }

    /** Events 32 to 35 (param invitation_id for one). */
    public static long acceptFriendInvitation(String invitationId) {
        return send(32, "POST", "/friend/accept", "invitation_id", invitationId);
    }

    public static long acceptAllFriendInvitations() {
        // Accept and decline share their paths with the single forms. "all" = "true" acts on every
        // invitation, and events 33 and 35 tell these calls apart.
        return send(33, "POST", "/friend/accept", "all", "true");
    }

    public static long declineFriendInvitation(String invitationId) {
        return send(34, "POST", "/friend/decline", "invitation_id", invitationId);
    }

    public static long declineAllFriendInvitations() {
        return send(35, "POST", "/friend/decline", "all", "true");
    }

    /** A page of the players of a game, all or the user's friends; event 68. */
    public static long getPlayers(String appId, boolean friendsOnly, int offset, int count) {
        return send(68, "GET", "/app/players", "app_id", appId, "friends", String.valueOf(friendsOnly),
                "offset", String.valueOf(offset), "count", String.valueOf(count));
    }

    /** Whether the game is one of the user's favourites; event 37 carries the App. */
    public static long checkFavoriteApp(String appId) {
        return send(37, "GET", "/app/favorite", "app_id", appId);
    }

    /** Events 41 and 42 (param favorite_app_id). */
    public static long addFavoriteApp(String appId, String message) {
        return send(41, "POST", "/app/favorite/add", "favorite_app_id", appId, "message", message);
    }

    public static long removeFavoriteApp(String appId) {
        return send(42, "POST", "/app/favorite/remove", "favorite_app_id", appId);
    }

    /** Recommends a game to friends, userIds comma-separated; event 39. */
    public static long sendAppInvitation(String appId, String message, String userIds) {
        return send(39, "POST", "/app/share", "app_id", appId, "message", message, "user_ids", userIds);
    }

    // forum, messages and notices

    /** A page of a game's topics; event 62. */
    public static long getTopics(String appId, int offset, int count) {
        return send(62, "GET", "/topic/list", "app_id", appId, "offset", String.valueOf(offset), "count",
                String.valueOf(count));
    }

    /** Posts a new topic in a game's forum; event 63 carries the topic. */
    public static long postTopic(String appId, String title, String content) {
        return send(63, "POST", "/topic/create", "app_id", appId, "title", title, "content", content);
    }

    /** A page of a topic's replies, the topic first; event 64. */
    public static long getPosts(String appId, String topicId, int offset, int count) {
        return send(64, "GET", "/topic/posts", "app_id", appId, "topic_id", topicId, "offset",
                String.valueOf(offset), "count", String.valueOf(count));
    }

    /** Replies to a topic; event 65 carries the reply. */
    public static long replyTopic(String appId, String topicId, String content) {
        return send(65, "POST", "/topic/reply", "app_id", appId, "topic_id", topicId, "content", content);
    }

    /** Follows a topic; event 66. */
    public static long focusTopic(String topicId) {
        return send(66, "POST", "/topic/focus", "topic_id", topicId);
    }

    /** Stops following a topic; event 67. */
    public static long unfocusTopic(String topicId) {
        return send(67, "POST", "/topic/unfocus", "topic_id", topicId);
    }

    /** A page of the user's conversations, newest first; event 70. */
    public static long requestThreads(int offset, int count) {
        return send(70, "GET", "/message/threads", "offset", String.valueOf(offset), "count", String.valueOf(count));
    }

    /** A page of the messages with a user, newest first; event 71. */
    public static long requestMessages(String userId, int offset, int count) {
        return send(71, "GET", "/message/list", "user_id", userId, "offset", String.valueOf(offset), "count",
                String.valueOf(count));
    }

    /** Marks the messages from a user read; event 72. */
    public static long markMessagesRead(String userId) {
        return send(72, "POST", "/message/read", "user_id", userId);
    }

    /** Sends a message to a user; event 73 carries it. */
    public static long sendMessage(String userId, String text) {
        return send(73, "POST", "/message/send", "user_id", userId, "body", text);
    }

    /** A page of the user's notices, newest first; event 74. */
    public static long getNotices(int offset, int count) {
        return send(74, "GET", "/notice/list", "offset", String.valueOf(offset), "count", String.valueOf(count));
    }

    /** Deletes notices by their comma-separated ids; event 75. */
    public static long deleteNotices(String ids) {
        return send(75, "POST", "/notice/delete", "ids", ids);
    }

    // leaderboards, scores, achievements and challenges

    /** A game's settings: its dashboard cells, leaderboards and achievements; event 8 (param app_id). */
    public static long queryAppInfo(String appId) {
        return send(8, "GET", "/app/settings", "app_id", appId);
    }

    /** A game's leaderboards; event 9. */
    public static long requestLeaderboards(String appId) {
        return send(9, "GET", "/leaderboard/list", "app_id", appId);
    }

    /**
     * A page of a board's best scores in a period ("A", "D", "W", "M") of everyone, of the user's
     * friends, or of the players near a position; event 10.
     */
    public static long getScores(String appId, String leaderboardId, String period, int offset, int count) {
        // All three score lists post event 10 and differ only in scope and position, so match
        // answers by request id.
        return scores(10, "/score/list", appId, leaderboardId, period, "all", null, offset, count);
    }

    public static long getFriendScores(String appId, String leaderboardId, String period, int offset, int count) {
        return scores(10, "/score/list", appId, leaderboardId, period, "friends", null, offset, count);
    }

    public static long getNearbyScores(String appId, String leaderboardId, String period, double lat, double lon,
            int offset, int count) {
        return scores(10, "/score/list", appId, leaderboardId, period, "nearby", new double[] { lat, lon }, offset,
                count);
    }

    /** The user's own best score in the same scopes, with its rank; event 13. */
    public static long getMyScore(String appId, String leaderboardId, String period) {
        // The own-score calls send offset and count as 0.
        return scores(13, "/score/mine", appId, leaderboardId, period, "all", null, 0, 0);
    }

    public static long getMyScoreAmongFriends(String appId, String leaderboardId, String period) {
        return scores(13, "/score/mine", appId, leaderboardId, period, "friends", null, 0, 0);
    }

    public static long getMyScoreNearby(String appId, String leaderboardId, String period, double lat, double lon) {
        return scores(13, "/score/mine", appId, leaderboardId, period, "nearby", new double[] { lat, lon }, 0, 0);
    }

    private static long scores(int type, String path, String appId, String leaderboardId, String period,
            String scope, double[] at, int offset, int count) {
        // When at is null, lat and lon are null and send drops them, so only the "nearby" scope
        // carries a position.
        return send(type, "GET", path, "app_id", appId, "leaderboard_id", leaderboardId, "period", period, "scope",
                scope, "lat", at == null ? null : String.valueOf(at[0]), "lon", at == null ? null : String.valueOf(at[1]),
                "offset", String.valueOf(offset), "count", String.valueOf(count));
    }

    /** Submits a score; event 17 carries today's rank (params leaderboard_id, score). */
    public static long submitScore(String leaderboardId, int score, String payload, String detail, byte[] attachment,
            String attachmentName) {
        // A null payload, detail, attachment or attachment name is left out.
        return send(17, "POST", "/score/submit", "leaderboard_id", leaderboardId, "score", String.valueOf(score),
                "payload", payload, "detail", detail, "attachment",
                attachment == null ? null : Base64.encodeToString(attachment, Base64.NO_WRAP), "attachment_name",
                attachmentName);
    }

    /** The players whose best scores on the board are nearest to the score; event 27. */
    public static long getCompetitors(String leaderboardId, int score) {
        return send(27, "GET", "/score/competitors", "leaderboard_id", leaderboardId, "score", String.valueOf(score));
    }

    /** A page of the achievements the user has (event 43) or of a game's (event 44), unlocks marked. */
    public static long listAchievements(int offset, int count) {
        // Both overloads use the same path, and only app_id and the event number differ.
        return send(43, "GET", "/achievement/list", "offset", String.valueOf(offset), "count", String.valueOf(count));
    }

    public static long listAchievements(String appId, int offset, int count) {
        return send(44, "GET", "/achievement/list", "app_id", appId, "offset", String.valueOf(offset), "count",
                String.valueOf(count));
    }

    /** A page of the players who have the achievement, all or the user's friends; event 45. */
    public static long listAccomplishers(String appId, String achievementId, boolean friendsOnly, int offset,
            int count) {
        return send(45, "GET", "/achievement/accomplishers", "app_id", appId, "achievement_id", achievementId,
                "friends", String.valueOf(friendsOnly), "offset", String.valueOf(offset), "count", String.valueOf(count));
    }

    /** A page of a user's friends; event 28. */
    public static long getFriends(String userId, int offset, int count) {
        return send(28, "GET", "/friend/list", "user_id", userId, "offset", String.valueOf(offset), "count",
                String.valueOf(count));
    }

    /** A challenge definition; event 55. */
    public static long getChallengeDefinition(String defId) {
        return send(55, "GET", "/challenge/definition", "def_id", defId);
    }

    /** Sends a challenge to the users (ids joined by commas) with a bet; event 56. */
    public static long createChallenge(String defId, String message, String userIds, int score, int bet, byte[] blob) {
        // userIds are joined by commas, for example "12,34". A null blob is left out.
        return send(56, "POST", "/challenge/create", "def_id", defId, "message", message, "user_ids", userIds, "score",
                String.valueOf(score), "bet", String.valueOf(bet), "blob",
                blob == null ? null : Base64.encodeToString(blob, Base64.NO_WRAP));
    }

    /** A page of the challenges sent to the user, not yet played (event 48), and its results by definition (event 50, param app_id). */
    public static long getPendingChallenges(String appId, int offset, int count) {
        return send(48, "GET", "/challenge/pending", "app_id", appId, "offset", String.valueOf(offset), "count",
                String.valueOf(count));
    }

    public static long getChallengeResults(String appId, int offset, int count) {
        return send(50, "GET", "/challenge/results", "app_id", appId, "offset", String.valueOf(offset), "count",
                String.valueOf(count));
    }

    /** A page of a definition's challenges sent to the user (event 52) or sent by the user (event 53). */
    public static long getChallengeHistory(String appId, String defId, int offset, int count) {
        return send(52, "GET", "/challenge/history", "app_id", appId, "def_id", defId, "offset",
                String.valueOf(offset), "count", String.valueOf(count));
    }

    public static long getMyChallengeHistory(String appId, String defId, int offset, int count) {
        return send(53, "GET", "/challenge/history/mine", "app_id", appId, "def_id", defId, "offset",
                String.valueOf(offset), "count", String.valueOf(count));
    }

    /** A challenge with the users challenged; event 54. */
    public static long getChallenge(String appId, String challengeId) {
        return send(54, "GET", "/challenge/info", "app_id", appId, "challenge_id", challengeId);
    }

    /** The user rejects the challenge sent to them; event 51. */
    public static long rejectChallenge(String participantId) {
        return send(51, "POST", "/challenge/reject", "participant_id", participantId);
    }

    /** The sender closes the challenge; event 46. */
    public static long closeChallenge(String challengeId) {
        return send(46, "POST", "/challenge/close", "challenge_id", challengeId);
    }
}
