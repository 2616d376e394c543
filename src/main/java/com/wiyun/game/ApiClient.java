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
 * AuthHandler, ApiRequests, Api and MyApi are this class under the names the screens use.
 */
public class ApiClient {
    private static final AtomicLong lastRequestId = new AtomicLong();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** the session cookie that the server sets at login is kept for all later requests */
    private static final CookieStore cookies = new BasicCookieStore();

    /**
     * Queues a request. keyValues are the request's parameters as name, value pairs; a null value
     * is left out. GET answers are kept in RequestCache, and any other method clears it.
     */
    protected static long send(final int type, final String method, final String path, String... keyValues) {
        final long id = lastRequestId.incrementAndGet();
        final List<String> kv = new ArrayList<String>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                kv.add(keyValues[i]);
                kv.add(keyValues[i + 1]);
            }
        }
        kv.add("call_id");
        kv.add(String.valueOf(id));
        final String[] pairs = kv.toArray(new String[kv.size()]);
        final GameEvent event = new ApiEvent();
        event.type = type;
        event.requestId = id;
        for (int i = 0; i < pairs.length; i += 2) {
            event.params.put(pairs[i], pairs[i + 1]);
        }
        worker.execute(new Runnable() {
            public void run() {
                String body = "GET".equals(method) ? RequestCache.get(path, pairs) : null;
                if (body == null) {
                    try {
                        HttpResponse response = execute(newHttpClient(), path, method, pairs);
                        event.statusCode = response.getStatusLine().getStatusCode();
                        body = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                        if (event.statusCode < 300) {
                            if ("GET".equals(method)) {
                                RequestCache.put(body, path, pairs);
                            } else {
                                RequestCache.clear();
                            }
                        }
                    } catch (IOException e) {
                        // no answer: the parser marks the event failed with the server-error text
                        body = null;
                    }
                }
                ResponseParser.parseResponse(body, event);
                WiGame.getHandler().post(new Runnable() {
                    public void run() {
                        WiGame.handleEvent(event);
                        EventBus.getInstance().post(event);
                    }
                });
            }
        });
        return id;
    }

    /**
     * HTTP/1.0 without Expect: 100-continue, 10 s limits for connecting and reading, redirects
     * left to the caller, the session cookie, and the system proxy when not on Wi-Fi.
     */
    public static DefaultHttpClient newHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpClientParams.setRedirecting(params, false);
        DefaultHttpClient client = new DefaultHttpClient(params);
        client.setCookieStore(cookies);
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
        pairs.add(new BasicNameValuePair("device_id", WiGame.getDeviceId()));
        for (int i = 0; keyValues != null && i + 1 < keyValues.length; i += 2) {
            pairs.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
        }
        String url = WiGame.getServerUrl() + path;
        HttpUriRequest request;
        if ("GET".equals(method)) {
            request = new HttpGet(url + "?" + URLEncodedUtils.format(pairs, HTTP.UTF_8));
        } else {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
            request = post;
        }
        return client.execute(request);
    }

    // account and login

    /** Creates a profile (or a guest) on this device; event 1 carries its user id. */
    public static long login(String name, String gender, boolean guest) {
        return send(1, "POST", "/user/create", "username", name, "gender", gender, "guest", String.valueOf(guest));
    }

    /** Starts a session for the user; event 6. */
    public static long loginUser(String userId) {
        return send(6, "POST", "/user/login", "user_id", userId);
    }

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
        return setPortrait(Base64.encodeToString(data, Base64.NO_WRAP));
    }
}
