/*
 * Static helpers for lenient number parsing, byte decoding, trimming, version comparison, HTML
 * entity decoding, file and asset copying, URL path escaping and adding device details to a URL.
 * The parsing and decoding helpers return a default, 0 or "" on null or malformed input instead of
 * throwing. copyFile backs up an existing destination, copies through internalCopyFile or by
 * recursing into directories, and restores the backup on failure. escapeUrl walks the path
 * segments and passes each run of text between '%' escapes to appendNonPercentPart, which uses
 * URLEncoder. getUserId caches the device ID and an emulator flag in static fields that
 * appendUserInfo reads.
 */
package com.ixleren.cuttherope;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utilities {
	/**
	 * Cached device ID; it stays null until getUserId reads it with READ_PHONE_STATE granted, so
	 * each call retries until then.
	 */
	private static String sUserId = null;
	
	/**
	 * Parses as a long and then casts to int, so 32-bit unsigned hex values wrap: "FFFFFFFF" in
	 * radix 16 gives 4294967295, which becomes -1. Text outside the long range, or text that is
	 * not a number, returns defaultValue.
	 */
	public static int getInt(int radix, String s, int defaultValue) {
		int value = defaultValue;
		if (s != null) {
			try {
				value = (int) Long.parseLong(s.trim(), radix);
			} catch (NumberFormatException e) {
				// Ignore
			}
		}
		
		return value;
	}
	
	public static int getInt(int radix, String s) {
		return getInt(radix, s, 0);
	}
	
	public static int getInt(String s, int defaultValue) {
		return getInt(10, s, defaultValue);
	}
	
	/**
	 * Returns 0 for null or unparsable input; surrounding whitespace is ignored.
	 */
	public static float getFloat(String s) {
		float value = 0;
		if (s != null) {
			try {
				value = Float.parseFloat(s.trim());
			} catch (NumberFormatException e) {
				// Ignore
			}
		}
		
		return value;
	}
	
	public static int getInt(String s) {
		return getInt(10, s);
	}
	
	/**
	 * Parses base 10; null, unparsable or out-of-range input gives 0.
	 */
	public static long getLong(String s) {
		long value = 0;
		if (s != null) {
			try {
				value = Long.parseLong(s.trim());
			} catch (NumberFormatException e) {
				// Ignore
			}
		}
		
		return value;
	}
	
	/**
	 * A null array gives "" rather than null.
	 */
	public static String getUTF8String(byte[] data) {
		String s;
		if (data == null) {
			s = "";
		} else {
			s = getUTF8String(data, 0, data.length);
		}
		
		return s;
	}
	
	/**
	 * offset and length select the bytes to decode; a null array gives "".
	 */
	public static String getUTF8String(byte[] data, int offset, int length) {
		String s = "";
		try {
			if (data != null) {
				s = new String(data, offset, length, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		
		return s;
	}
	
	/**
	 * The string is only copied when its first or last character is whitespace; otherwise the same
	 * instance comes back. For "   ", start reaches 3 and end stays at 2, so substring(3, 3) gives
	 * "".
	 */
	public static String trim(String s) {
		if (s == null) {
			s = "";
		} else {
			final int len = s.length();
			if (len != 0) {
				if (Character.isWhitespace(s.charAt(0)) || Character.isWhitespace(s.charAt(len - 1))) {
					int start = 0;
					while (start < len) {
						if (!Character.isWhitespace(s.charAt(start))) {
							break;
						}
						start++;
					}

					int end = len - 1;
					// Stopping at end > start keeps end from crossing start, so the substring is
					// never negative in length.
					while (end > start) {
						if (!Character.isWhitespace(s.charAt(end))) {
							break;
						}
						end--;
					}

					s = s.substring(start, end + 1);
				}
			}
		}

		return s;
	}
	
	/**
	 * Works like trim(String), but strips only trimChar. For "xxaxx" with 'x', start stops at 2
	 * and end stops at 2, giving "a".
	 */
	public static String trim(String s, char trimChar) {
		if (s == null) {
			s = "";
		} else {
			final int len = s.length();
			if (len != 0) {
				if (s.charAt(0) == trimChar || s.charAt(len - 1) == trimChar) {
					int start = 0;
					while (start < len) {
						if (s.charAt(start) != trimChar) {
							break;
						}
						start++;
					}

					int end = len - 1;
					while (end > start) {
						if (s.charAt(end) != trimChar) {
							break;
						}
						end--;
					}

					s = s.substring(start, end + 1);
				}
			}
		}

		return s;
	}
	
	/**
	 * An unsupported charsetName gives "" instead of throwing.
	 */
	public static String getString(byte[] data, String charsetName) {
		String s = "";
		try {
			if (data != null) {
				s = new String(data, charsetName);
			}
		} catch (UnsupportedEncodingException e) {
			// Ignore
		}
		
		return s;
	}
	
	/**
	 * Compares dot-separated numeric parts from the left and returns the first difference, not
	 * just its sign: "1.2.10" vs "1.2.9" gives 1. If all shared parts match, the longer version is
	 * greater, so "1.2" vs "1.2.0" gives -1. Non-numeric parts count as 0, and null arguments
	 * throw.
	 */
	public static int compareVersion(String v1, String v2) {
		String[] strs1 = v1.split("\\.");
		String[] strs2 = v2.split("\\.");

		int len1 = strs1.length;
		int len2 = strs2.length;
		for (int i = 0; i < len1 && i < len2; i++) {
			final int ret = getInt(strs1[i]) - getInt(strs2[i]);
			if (ret != 0) {
				return ret;
			}
		}

		return len1 - len2;
	}
	
	public static String htmlUnescape(String str) {
		// Order matters. Because "&amp;" is decoded after "&lt;" and "&gt;", "&amp;lt;" becomes
		// "&lt;" rather than "<".
		return str.replaceAll("&nbsp;", " ")
				.replaceAll("&lt;", "<")
				.replaceAll("&gt;", ">")
				.replaceAll("&amp;", "&")
				.replaceAll("&quot;", "\"");
	}
	
	/**
	 * Returns false on any IOException. Missing parent directories and the destination file are
	 * created first, and an existing file is overwritten.
	 */
	public static boolean copyAssetFile(Context ctxt, String assetFile, File dstFile) {
		boolean ret = false;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			if (!dstFile.exists()) {
				dstFile.getParentFile().mkdirs();
				dstFile.createNewFile();
			}

			fos = new FileOutputStream(dstFile);

			AssetManager am = ctxt.getAssets();
			is = am.open(assetFile);

			byte[] buf = new byte[1024];
			for (int readLen = 0; readLen != -1; readLen = is.read(buf)) {
				fos.write(buf, 0, readLen);
			}

			ret = true;
		} catch (IOException e) {
			
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Ignore
				}
			}
			
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}

		return ret;
	}
	
	/**
	 * If dst exists and overwrite is set, dst is first renamed to a ".bak" sibling, so "a/b.txt"
	 * becomes "a/b.txt.bak". On success the backup is deleted. On failure the partial dst is
	 * deleted and the backup is renamed back. When dst exists and overwrite is false, nothing is
	 * done and false is returned.
	 */
	public static boolean copyFile(File src, File dst, boolean overwrite) {
		boolean ret = false;
		if (!dst.exists() || overwrite) {
			File oldFile = null;
			if (dst.exists()) {
				oldFile = new File(dst.getParentFile(), dst.getName() + ".bak");
				if (!dst.renameTo(oldFile)) {
					// Can't prepare the destination file.
					return false;
				}
			}
			
			ret = true;
			
			if (src.isFile()) {
				ret = internalCopyFile(src, dst);
			} else if (!dst.mkdirs()) {
				ret = false;
			} else {
				File[] srcFiles = src.listFiles();
				if (srcFiles != null) {
					for (File f : srcFiles) {
						// The overwrite flag passes down to each child. The first failing child
						// stops the loop, so the outer call rolls back the whole directory.
						ret = copyFile(f, new File(dst, f.getName()), overwrite);
						if (!ret) {
							break;
						}
					}
				}
			}

			if (ret) {
				deleteFileRecursively(oldFile);
			} else {
				deleteFileRecursively(dst);
				if (oldFile != null) {
					oldFile.renameTo(dst);
				}
			}
		}

		return ret;
	}

	/**
	 * On failure, any dst file left behind is deleted, so copyFile's rollback never sees a
	 * half-written file.
	 */
	private static boolean internalCopyFile(File src, File dst) {
		boolean ret = false;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			if (!dst.exists()) {
				dst.getParentFile().mkdirs();
				dst.createNewFile();
			}

			fis = new FileInputStream(src);
			fos = new FileOutputStream(dst);

			byte[] buf = new byte[65535];
			for (int readLen = 0; readLen != -1; readLen = fis.read(buf)) {
				fos.write(buf, 0, readLen);
			}
			
			fos.flush();

			ret = true;
		} catch (IOException e) {
			
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// Ignore
				}
			}
			
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		
		try {
			if (!ret && dst.exists()) {
				dst.delete();
			}
		} catch (RuntimeException e) {
			// Ignore
		}

		return ret;
	}
	
	/**
	 * Deletes children depth-first and returns false at the first child that cannot be deleted,
	 * leaving the directory in place. A null file returns false.
	 */
	public static boolean deleteFileRecursively(File file) {
		boolean ret = false;
		if (file != null) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files) {
					if (!deleteFileRecursively(f)) {
						return false;
					}
				}

				ret = file.delete();
			} else {
				ret = file.delete();
			}
		}
		
		return ret;
	}
	
	public static String escapeUrl(String urlStr) {
		return escapeUrl(urlStr, "utf-8");
	}

	/**
	 * Keeps the scheme and host (paths[0]) verbatim and escapes each later path segment on its
	 * own, keeping the '/' separators. An unsupported charset returns the input unchanged.
	 */
	public static String escapeUrl(String urlStr, String charset) {
		if (urlStr == null) {
			return null;
		}

		try {
			// To avoid escaping twice, well-formed percent-encoded
			// characters are not escaped.
			int idx = urlStr.indexOf("://");
			String[] paths = urlStr.substring(idx + 3).split("/", -1);
			StringBuilder sb = new StringBuilder(urlStr.substring(0, idx + 3));
			sb.append(paths[0]).append('/');

			for (int i = 1; i < paths.length; i++) {
				String path = paths[i];
				idx = path.indexOf('%');
				if (idx != -1) {
					int pos = 0;
					while (idx != -1) {
						String str = path.substring(pos, idx);
						appendNonPercentPart(sb, str, charset);

						// A '%' that ends the segment has no room for two hex digits, so it is
						// written as "%25".
						if (idx == path.length() - 1) {
							sb.append("%25");
							pos = path.length();
							break;
						}

						if (idx >= path.length() - 2) {
							sb.append("%25");
							pos = idx + 1;
							idx = path.indexOf('%', pos);
							continue;
						}

						char ch = path.charAt(idx + 1);
						// A '%%' pair is written as one "%25", and scanning resumes after both
						// characters.
						if (ch == '%') {
							sb.append("%25");
							pos = idx + 2;
							idx = path.indexOf('%', pos);
							continue;
						}

						if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'F' || ch >= 'a' && ch <= 'f') {
							ch = path.charAt(idx + 2);
							if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'F' || ch >= 'a' && ch <= 'f') {
								// A '%' followed by two hex digits is copied as-is, so
								// escaping an already escaped URL does not turn "%20" into
								// "%2520".
								sb.append(path.substring(idx, idx + 3));
								pos = idx + 3;
								idx = path.indexOf('%', pos);
							} else {
								// invalid escaped character
								sb.append("%25");
								pos = idx + 1;
								idx = path.indexOf('%', pos);
							}
						} else {
							// invalid escaped character
							sb.append("%25");
							pos = idx + 1;
							idx = path.indexOf('%', pos);
						}
					}

					// Text after the last '%' sequence still has to be encoded.
					appendNonPercentPart(sb, path.substring(pos), charset);
				} else {
					appendNonPercentPart(sb, path, charset);
				}

				if (i < paths.length - 1) {
					sb.append('/');
				}
			}

			urlStr = sb.toString();
		} catch (UnsupportedEncodingException e) {
			// Unsupported charset; the URL is returned unchanged
		}

		return urlStr;
	}
	
	/**
	 * Returns the smallest index at or after fromIndex of any character in chars, or -1 if none
	 * occurs. Integer.MAX_VALUE marks "not found yet".
	 */
	private static int indexOf(String src, String chars, int fromIndex) {
		int index = Integer.MAX_VALUE;
		
		final int len = chars.length();
		for (int i = 0; i < len; i++) {
			char c = chars.charAt(i);
			int idx = src.indexOf(c, fromIndex);
			if (idx != -1) {
				index = Math.min(index, idx);
			}
		}
		
		if (index == Integer.MAX_VALUE) {
			index = -1;
		}
		
		return index;
	}
	
	/**
	 * Characters in LEGAL_CHARS are kept as they are, except space, which becomes "%20" instead of
	 * the '+' URLEncoder would produce. All other runs go through URLEncoder, so "a b?c=d" becomes
	 * "a%20b?c=d".
	 */
	private static void appendNonPercentPart(StringBuilder sb, String str, String charset)
			throws UnsupportedEncodingException {
		final String LEGAL_CHARS = "?&=:,()+ ";
		
		int idx = indexOf(str, LEGAL_CHARS, 0);
		if (idx != -1) {
			int pos = 0;
			while (idx != -1) {
				String str2 = str.substring(pos, idx);
				sb.append(URLEncoder.encode(str2, charset));
				char ch = str.charAt(idx);
				if (ch == ' ') {
					sb.append("%20");
				} else {
					sb.append(ch);
				}

				pos = idx + 1;
				idx = indexOf(str, LEGAL_CHARS, pos);
			}

			sb.append(URLEncoder.encode(str.substring(pos), charset));
		} else {
			sb.append(URLEncoder.encode(str, charset));
		}
	}
	
	/**
	 * Drops one trailing '/' and returns the text after the last separator: "/a/b/" gives "b", and
	 * "" or "/" gives "".
	 */
	public static String lastPathComponent(String path) {
		if (path.length() < 1 || "/".equals(path)) {
			path = "";
		} else {
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			
			int idx = path.lastIndexOf(File.separatorChar);
			if (idx != -1) {
				path = path.substring(idx + 1);
			}
		}
		
		return path;
	}
	
	/**
	 * Counts as connected only when the Wi-Fi supplicant state is COMPLETED. A missing WifiManager
	 * or missing connection info gives false.
	 */
	public static boolean isWifiConnected(Context ctxt) {
		boolean connected = false;
		WifiManager wm = (WifiManager) ctxt.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo wifiInfo = wm.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
				connected = true;
			}
		}

		return connected;
	}
	
	/**
	 * Set by getUserId; appendUserInfo reports the OS as "Android Emulator" when it is true.
	 */
	private static boolean sEmulator;
	public static String getUserId(Context ctxt) {
		if (sUserId == null && ctxt.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) ctxt.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				sUserId = tm.getDeviceId();
				// Only an ID equal to this fixed string marks the device as an emulator.
				sEmulator = "000000000000000".equals(sUserId);
				
				Log.i(DevConfig.LOG_TAG, "The user ID was read.");
			} else {
				// Without a TelephonyManager, the ID is cached as "", so later calls do not query
				// again.
				sEmulator = true;
				sUserId = "";
				Log.w(DevConfig.LOG_TAG, "No user ID because the telephony manager was not available.");
			}
		}
		
		return sUserId;
	}
	
	/**
	 * Starts the query with '?', so the URL must not already carry one. Null or empty values are
	 * skipped.
	 */
	private static void appendFirstParams(StringBuilder sb, String name, String value)
			throws UnsupportedEncodingException {
		if (value != null && value.length() > 0) {
			sb.append("?").append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));
		}
	}
	
	/**
	 * Adds "&name=value" with the value UTF-8 encoded; null or empty values are skipped.
	 */
	private static void appendParams(StringBuilder sb, String name, String value)
			throws UnsupportedEncodingException {
		if (value != null && value.length() > 0) {
			sb.append("&").append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));
		}
	}
	
	private static final String CP_OS = "o";
	private static final String CP_OS_VERSION = "v";
	private static final String CP_BRAND = "b";
	private static final String CP_MODEL = "m";
	private static final String CP_USER_ID = "u";
	public static String appendUserInfo(Context ctxt, String url) {
		try {
			StringBuilder sb = new StringBuilder(url);
			// getUserId sets sEmulator, so it runs first
			String userId = Utilities.getUserId(ctxt);
			appendFirstParams(sb, CP_OS, sEmulator ? "Android Emulator" : "Android");
			appendParams(sb, CP_OS_VERSION, Build.VERSION.RELEASE);
			appendParams(sb, CP_BRAND, Build.BRAND);
			appendParams(sb, CP_MODEL, Build.MODEL);
			appendParams(sb, CP_USER_ID, userId);
			
			url = sb.toString();
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		
		return url;
	}
}
