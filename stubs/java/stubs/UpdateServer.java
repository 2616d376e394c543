// Stand-in for the game's update server, on loopback. UpdateChecker reaches it as its proxy (the system
// properties http.proxyHost/http.proxyPort), so the update URL in the code stays. It answers the update
// JSON (version, desc or desc_<language>, link) from the values it is given and counts the requests.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class UpdateServer {
    private final HttpServer mServer;
    private final Map<String, String> mValues = new LinkedHashMap<String, String>();
    private final AtomicInteger mRequests = new AtomicInteger();

    public UpdateServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::answer);
        mServer.start();
    }

    /** Sets one key of the answer: version, desc, desc_<language> or link. */
    public synchronized UpdateServer set(String key, String value) {
        mValues.put(key, value);
        return this;
    }

    /** Points the system proxy at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public int getRequestCount() {
        return mRequests.get();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
        int status = 404;
        byte[] body = new byte[0];
        if (ex.getRequestURI().getPath().endsWith("/android_update.json")) {
            mRequests.incrementAndGet();
            synchronized (this) {
                body = new JSONObject(mValues).toString().getBytes("UTF-8");
            }
            status = 200;
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
