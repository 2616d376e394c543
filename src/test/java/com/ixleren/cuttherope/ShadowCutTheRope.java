package com.ixleren.cuttherope;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Counts the calls into the game's native code, which the host runs as no-ops. */
@Implements(CutTheRope.class)
public class ShadowCutTheRope extends ShadowActivity {
    /**
     * Static, so the counts persist across tests in one JVM. Callers compare against the value
     * before they act.
     */
    static int nativeStarts;
    static int storyScenes;

    /**
     * Counts instead of entering native code.
     */
    @Implementation
    protected void nativeStart() {
        nativeStarts++;
    }

    @Implementation
    protected void gotoStoryScene() {
        storyScenes++;
    }
}
