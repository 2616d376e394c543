package com.ixrilix.android.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The engine's HTTP GET client: the ad request, the ad material and the track reports. It uses
 * HttpURLConnection, so it follows the system's proxy settings (http.proxyHost / http.proxyPort).
 */
final class HttpEngine {

	private static final int TIMEOUT_MS = 20000;

	private final Context mContext;

	HttpEngine(Context aContext) {
		mContext = aContext;
	}

	/** The ad request; the ad space id also goes in the "adspaceid" header. */
	InputStream requestGet(String aUrl, String aAdspaceId) throws IOException {
		HttpURLConnection conn = open(aUrl);
		conn.setRequestProperty("adspaceid", aAdspaceId);
		return read(conn);
	}

	InputStream requestGet(String aUrl) throws IOException {
		return read(open(aUrl));
	}

	/** A report: the reply is read and dropped. */
	void requestSend(String aUrl) throws IOException {
		InputStream is = requestGet(aUrl);
		// Reads the reply to its end before closing, so the whole reply has arrived when this
		// returns.
		while (-1 != is.read()) {
		}
		closeStream(is);
	}

	void closeStream(InputStream aStream) {
		if (null != aStream) {
			try {
				aStream.close();
			} catch (IOException ex) {
			}
		}
	}

	private HttpURLConnection open(String aUrl) throws IOException {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = (null == cm) ? null : cm.getActiveNetworkInfo();
		// Fails at once without a network instead of waiting out TIMEOUT_MS. A missing
		// ConnectivityManager counts as no network.
		if (null == net || !net.isConnected()) {
			throw new IOException("No network");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(aUrl).openConnection();
		// Allows 20 s to connect and 20 s for each blocking read, so a stalled server cannot hold
		// the caller indefinitely.
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		return conn;
	}

	private InputStream read(HttpURLConnection aConn) throws IOException {
		int code = aConn.getResponseCode();
		// Only 200 counts as success. Any other code, 204 included, disconnects and throws, so
		// callers only ever get the body of a 200 reply.
		if (HttpURLConnection.HTTP_OK != code) {
			aConn.disconnect();
			throw new IOException("HTTP " + code + " from " + aConn.getURL());
		}
		// The caller owns this stream and must close it, for example with closeStream.
		return aConn.getInputStream();
	}
}
