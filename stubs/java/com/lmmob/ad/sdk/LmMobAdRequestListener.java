// Stand-in for the Lmmob ad network's listener type (its spelling is the network's).
package com.lmmob.ad.sdk;

public interface LmMobAdRequestListener {
    void adRecieveFailure();

    void adRecieveSuccess();
}
