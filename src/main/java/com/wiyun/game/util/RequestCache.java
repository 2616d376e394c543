package com.wiyun.game.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stores the request body based on the request path and the specified parameters. 
 */
public class RequestCache {
	/**
	 * While false, get always returns null, but put still stores entries.
	 */
	private static boolean enabled = false;
	private static Map<String, String> cache = new HashMap<String, String>();
	
	/**
	 * Gets the cached body
	 * @param path request path
	 * @param keyValues The array of key-value pairs. <b>IMPORTANT</b>: Ensure cached call-ids are ignored!
	 * @return request body or null if not cached
	 */
	public static String get(String path, String... keyValues) {
		String ret = null;
    	if (enabled) {
    		// The key is the path followed by every key and value joined with no separator,
    		// leaving out "call_id" and the element after it. Example: ("/a", "x", "1", "call_id",
    		// "9") gives "/ax1".
    		StringBuffer buf = new StringBuffer(path);
    		if (keyValues != null) {
        		for (int i = 0; i < keyValues.length; i++) {
        			if ("call_id".equals(keyValues[i])) {
        				i++; // skip call-id
        			} else {
        				buf.append(keyValues[i]);
        			}
        		}
    		}
    		ret = cache.get(buf.toString());
    	}
        
		return ret;
	}
	
	/**
	 * Enables the cache.
	 */
	public static void enable() {
		enabled = true;
	}
	
	/**
	 * Removes the cached bodies whose keys start with the specified path
	 * @param path request path
	 */
	public static void removeByPrefix(String path) {
		// Keys are collected first because removing from the map while iterating its entry set
		// would throw ConcurrentModificationException.
		List<String> keys = new ArrayList<String>();
		for (Iterator<Map.Entry<String, String>> i = cache.entrySet().iterator(); i.hasNext();) {
			String key = i.next().getKey();
			if (key.startsWith(path)) {
				keys.add(key);
			}
		}
		for (Iterator<String> i = keys.iterator(); i.hasNext();) {
			cache.remove(i.next());
		}
	}
	
	/**
	 * Stores the request body for future use
	 * @param body request body
	 * @param path request path
	 * @param keyValues The array of key-value pairs. <b>IMPORTANT</b>: Ensure cached call-ids are ignored!
	 */
	public static void put(String body, String path, String... keyValues) {
    	// Must build keys exactly as get does, or stored bodies are never found.
    	StringBuffer buf = new StringBuffer(path);
    	if (keyValues != null) {
    		for (int i = 0; i < keyValues.length; i++) {
    			if ("call_id".equals(keyValues[i])) {
    				i++; // skip call-id
    			} else {
    				buf.append(keyValues[i]);
    			}
    		}
    	}
		cache.put(buf.toString(), body);
	}
	
	/**
	 * Clear all cached request bodies
	 */
	public static void clear() {
		// Leaves the enabled flag as it is.
		cache.clear();
	}
}
