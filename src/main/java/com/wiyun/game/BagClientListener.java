package com.wiyun.game;

/**
 * MyBagDialog's client: shows the bag again once it is synced with the server.
 */
public class BagClientListener extends WiGameClient {
    private final MyBagDialog dialog;

    public BagClientListener(MyBagDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onBagSynced(boolean ok) {
        // Only a successful sync rebinds, and only while the alias is empty; a failed sync leaves
        // the grid as it is.
        if (ok && android.text.TextUtils.isEmpty(dialog.alias)) {
            dialog.bindGridAdapter();
        }
    }
}
