// Stand-in for the Lmmob ad network's engine: it only keeps the publisher key.
package com.lmmob.ad.sdk;

public class LmMobEngine {
    static String sKey;

    public static void init(String key) {
        sKey = key;
    }
}
