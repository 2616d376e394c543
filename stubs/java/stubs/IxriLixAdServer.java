// Stand-in for the IxriLix ad server (the banner engine's http://ads.example/a.htm, its report
// URLs and the hosts of its ad images and third-party tracks): a plain HTTP server on 127.0.0.1.
// The engine keeps its own URLs; the device or test names this server as its HTTP proxy
// (http.proxyHost=127.0.0.1, http.proxyPort=PORT), so every request arrives here and is answered
// by its path:
//   /a.htm: the ad put up with setAd, as the XML the engine's XmlEngine reads; its image
//     address and report base point back here. With no ad up, an empty ad element.
//   /img/N.TYPE: the creative of ad N.
//   anything else (reports, third-party tracks, links): 200 with an empty body.
// Every request URL is kept, in order, for tests to read.
// Start: java -cp target/classes stubs.IxriLixAdServer PORT IMAGE.png [CLICK_URL]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class IxriLixAdServer {

	private final HttpServer mServer;
	private final List<String> mRequests = new ArrayList<String>();
	private Map<String, String> mAd = null;
	private byte[] mCreative = null;
	private int mAdNumber = 0;

	/** Port 0 takes a free one (see getPort). */
	public IxriLixAdServer(int aPort) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
		mServer.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> ad = new LinkedHashMap<String, String>();
		ad.put("type", args[1].substring(args[1].lastIndexOf('.') + 1));
		if (args.length > 2) {
			ad.put("clickurl", args[2]);
			ad.put("smstype", "1");
		}
		IxriLixAdServer server = new IxriLixAdServer(Integer.parseInt(args[0]));
		server.setAd(ad, Files.readAllBytes(Paths.get(args[1])));
		server.start();
		System.out.println("Ad server on 127.0.0.1:" + server.getPort());
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/**
	 * Puts up the ad served from now on, or takes it down with null. aFields are named as the
	 * reply's elements (type, clickurl, thdimp, reftime, btntype...); "imgurl" and "reporturl" are
	 * added to point here unless given.
	 */
	public synchronized void setAd(Map<String, String> aFields, byte[] aCreative) {
		mAd = aFields;
		mCreative = aCreative;
		mAdNumber++;
	}

	/** The URLs of the requests received so far that contain aPart. */
	public synchronized List<String> getRequests(String aPart) {
		List<String> found = new ArrayList<String>();
		for (String url : mRequests) {
			if (url.contains(aPart)) {
				found.add(url);
			}
		}
		return found;
	}

	private void handle(HttpExchange aExchange) throws IOException {
		String path = aExchange.getRequestURI().getPath();
		String base = "http://" + aExchange.getRequestHeaders().getFirst("Host");
		byte[] body;
		synchronized (this) {
			mRequests.add(aExchange.getRequestURI().toString());
			if ("/a.htm".equals(path)) {
				body = adXml(base).getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/img/" + mAdNumber + ".") && null != mCreative) {
				body = mCreative;
			} else if (path.startsWith("/img/")) {
				body = null;
			} else {
				body = new byte[0];
			}
		}
		if (null == body) {
			aExchange.sendResponseHeaders(404, -1);
		} else {
			aExchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream os = aExchange.getResponseBody();
			os.write(body);
			os.close();
		}
		aExchange.close();
	}

	private String adXml(String aBase) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ad>");
		if (null != mAd) {
			Map<String, String> fields = new LinkedHashMap<String, String>(mAd);
			fields.putIfAbsent("ver", String.valueOf(mAdNumber));
			fields.putIfAbsent("reporturl", aBase + "/r.htm?ad=" + mAdNumber + "&e=");
			if (null != mCreative) {
				fields.putIfAbsent("imgurl", aBase + "/img/" + mAdNumber + "." + fields.get("type"));
			}
			for (Map.Entry<String, String> field : fields.entrySet()) {
				xml.append('<').append(field.getKey()).append('>').append(escape(field.getValue()))
						.append("</").append(field.getKey()).append('>');
			}
		}
		return xml.append("</ad>").toString();
	}

	private static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
