/*
 * Requests one ad from a remote server by HTTP POST and passes the response text to Ad.getAd.
 * fetchAd builds the URL and opens the connection through getConnection, which attaches a cookie
 * from getCookie. It then writes a form body from getPostString, which carries a hashed device id
 * and the network type. The device id and cookie are cached in static fields for the life of the
 * process, and the cookie is also kept in a private file. Any exception in fetchAd gives a null ad
 * instead of propagating.
 */
package com.evranex.adsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * AdFetcher 去远程拉取广告。
 */
public class AdFetcher {

	/**
	 * When true, fetchAd skips the network and builds the ad from null content.
	 */
	static boolean DEBUG = false;

	public static Ad fetchAd(Context context, CaseeAdView cav) {
		Ad ad = null;

		if (DEBUG) {
			ad = Ad.getAd(context, null);
			return ad;
		} else {
			HttpURLConnection conn = null;
			try {

				// The base URL ends in "m=", so in testing mode the query becomes
				// ...m=test&s=<site id>; otherwise m is left empty.
				StringBuilder strB = new StringBuilder();
				strB.append(CASEE_REQUESTURL);
				if(CaseeAdView.isTesting()) {
					strB.append("test");
				}
				strB.append("&s=");
				strB.append(CaseeAdView.getSiteId());
				conn = getConnection(context,strB.toString());

				BufferedWriter out = null;
				try {
					out = new BufferedWriter(
							new OutputStreamWriter(conn.getOutputStream()));
					// The body must be written and flushed before getInputStream, which sends the
					// request and waits for the reply.
					out.write(getPostString(context, cav));
					out.flush();
					BufferedReader in = null;
					try {
						in = new BufferedReader(new InputStreamReader(conn
								.getInputStream()));
						StringBuilder str = new StringBuilder();
						String line;
						// readLine drops line breaks, so a multi-line response reaches Ad.getAd
						// joined into one string.
						while ((line = in.readLine()) != null) {
							str.append(line);
						}
						ad = Ad.getAd(context, str.toString());
					} finally {
						if (in != null) {
							in.close();
						}
					}
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception ex) {
				Log.e("CASEE-AD", ex.getMessage(), ex);
				ad = null;
			} finally {
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception e) {
						Log.e("CASEE-AD", e.getMessage(), e);
						ad = null;
					}
				}
			}
			return ad;
		}
	}

	private static final String CASEE_REQUESTURL = "http://adserver.example/mo/SiteAd.ad?b=1&m=";

	public static HttpURLConnection getConnection(Context context,String url) {
		if (url == null) {
			return null;
		} else {
			HttpURLConnection result = null;
			try {
				URL casee = new URL(url);
				result = (HttpURLConnection) casee.openConnection();
				result.setRequestMethod("POST");
				result.setDoOutput(true);
				result.setRequestProperty("User-Agent",
						"Android-CASEE-ADSDK");
				result.setRequestProperty("Cookie", getCookie(context));
				// With both timeouts at 5000 ms, a stalled server makes fetchAd fail after about
				// five seconds per phase.
				result.setConnectTimeout(5000);
				result.setReadTimeout(5000);
			} catch (Exception e) {
				Log.e("CASEE-AD", e.getMessage(), e);
			}
			return result;
		}
	}

	static String getPostString(Context context, CaseeAdView cav) {
		StringBuilder str = new StringBuilder();
		str.append("did=");
		str.append(getDeviceId(context));

		str.append("&ll=");
		// Without a location provider, the ll key is sent with an empty value.
		if (CaseeAdView.locProvider != null) {
			str.append(CaseeAdView.locProvider.getLocation());
		}

		str.append("&v=");
		str.append("2.0");
		str.append("&osv=");
		str.append(CaseeAdView.getSysVersion());
		str.append("&ml=");
		str.append(CaseeAdView.getModel());
		str.append("&bid=");
		str.append(CaseeAdView.getBuildID());
		str.append("&nt=");
		str.append(getNetworkType(context));
		str.append("&pa=");
		str.append(context.getPackageName());
		
		// View orientation and size are sent only when a view is passed in.
		if(cav != null) {
			str.append("&ver=").append(cav.isVertical());
			str.append("&h=").append(cav.getAdViewHeight());
			str.append("&w=").append(cav.getAdViewWidth());
		}

		return str.toString();
	}

	/**
	 * Returns the active network's type name, such as "WIFI" or "MOBILE", or an empty string when
	 * the permission is missing, there is no connectivity service or no network is active.
	 */
	static String getNetworkType(Context context) {
		String result = "";
		if (context
				.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
			return result;
		}
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) {
			return result;
		}
		NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
		if (activeNetInfo == null) {
			return result;
		}
		result = activeNetInfo.getTypeName();
		return result;
	}

	private static String deviceId;

	public static String getDeviceId(Context context) {
		// The id is built once per process; later calls return the cached hash.
		if (deviceId == null || "".equals(deviceId)) {
			// The subscriber id is tried first when READ_PHONE_STATE is granted, then the
			// ANDROID_ID setting; the first non-empty value is kept.
			if (context
					.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getSubscriberId();
			}
			if (deviceId == null || "".equals(deviceId)) {
				// 如果为空 则通过android_id 获取
				deviceId = android.provider.Settings.System.getString(context
						.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			if (deviceId == null || "".equals(deviceId))
				deviceId = Settings.Secure.ANDROID_ID;
			if (deviceId == null) {
				deviceId = "";
			}
			if (deviceId == null || "".equals(deviceId)) {
				Log.i("CASEE-AD", "cannot get device id.");
			}
			// The raw id plus a fixed suffix is MD5-hashed and hex-encoded into 32 lowercase
			// characters; if hashing throws, a fixed 32-character value is used instead.
			try {
				MessageDigest md5 = MessageDigest
						.getInstance("MD5");
				StringBuffer deviceIDString = new StringBuffer(deviceId);
				deviceIDString.append("YOUR_DEVICE_ID_SALT");
				String cryptStr = deviceIDString.toString();
				deviceId = convertToHex(md5.digest(cryptStr.getBytes()));
			} catch (Exception e) {
				deviceId = "00000000000000000000000000000000";
			}
			Log.i("CASEE-AD", "create device id=" + deviceId);
		}
		return deviceId;
	}

	/**
	 * 将字节数组转换为小写十六进制字符串
	 */
	public static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		// Each byte gives two characters, high nibble first, because the do-while runs twice
		// through two_halfs; for example, byte 0xAF gives "af".
		for (int i = 0; i < data.length; ++i) {
			// The mask clears the sign-extension bits that a negative byte gets when widened to
			// int.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	private static String cookie;

	public static String getCookie(Context context) {
		// The cookie comes from the private file casee_cookie.txt when it exists, and a single
		// read takes at most 255 characters.
		if (cookie == null || "".equals(cookie)) {
			FileInputStream fis = null;
			InputStreamReader isr = null;
			String file = "casee_cookie.txt";
			char[] inputBuffer = new char[255];
			try {
				fis = context.openFileInput(file);
				isr = new InputStreamReader(fis);
				int charRead = isr.read(inputBuffer);
				cookie = new String(inputBuffer, 0, charRead);
			} catch (Exception ignored) {
			} finally {
				try {
					if (fis != null)
						fis.close();
					if (isr != null)
						isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			FileOutputStream fos = null;
			OutputStreamWriter osw = null;
			try {
				// A new cookie of the form caseeuid=<current millis>; Path=/ is written only when
				// none was loaded, so later runs reuse the same value.
				if (cookie == null || "".equals(cookie)) {
					cookie = "caseeuid=" + System.currentTimeMillis()
							+ "; Path=/";
					fos = context.openFileOutput(file, Context.MODE_PRIVATE);
					osw = new OutputStreamWriter(fos);
					osw.write(cookie);
					osw.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null)
						fos.close();
					if (osw != null)
						osw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return cookie;
	}
}
