// Stand-in for the WiEngine director (the game engine's native render loop), which is not rebuilt here:
// it only keeps the state that the game activity's life cycle sets.
package com.wiyun.engine.nodes;

public class Director {
    private static Director sInstance;

    private boolean mPaused;
    private boolean mEnded;

    public static synchronized Director getInstance() {
        if (sInstance == null || sInstance.mEnded) {
            sInstance = new Director();
        }
        return sInstance;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public void end() {
        mEnded = true;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isEnded() {
        return mEnded;
    }
}
