// Stand-in for the MireRio ad mediation service's ration (one ad network's share of the footer).
package com.mirerio.sdk.obj;

public class Ration {
    public String name;
    public String key;

    public Ration(String name, String key) {
        this.name = name;
        this.key = key;
    }
}
