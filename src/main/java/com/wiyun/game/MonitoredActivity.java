/*
 * Activity base class that forwards its create, start, stop and destroy callbacks to registered
 * ActivityLifecycleListener objects. Each callback runs the superclass method first and then
 * notifies listeners in the order they were added. EmptyLifecycleListener gives no-op versions of
 * all four methods, for listeners that need only some of them.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class MonitoredActivity extends Activity {
    private final ArrayList<ActivityLifecycleListener> listeners = new ArrayList<ActivityLifecycleListener>();

    public void addListener(ActivityLifecycleListener listener) {
        // A listener already in the list is not added again, so each one is notified at most once
        // per callback.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ActivityLifecycleListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners added after onCreate never see the create callback. Callbacks must not add or
        // remove listeners, since the for-each loop over the live ArrayList would then throw
        // ConcurrentModificationException.
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityCreate(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityDestroy(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStop(this);
        }
    }

    public interface ActivityLifecycleListener {
        public void onActivityCreate(MonitoredActivity activity);

        public void onActivityDestroy(MonitoredActivity activity);

        public void onActivityStart(MonitoredActivity activity);

        public void onActivityStop(MonitoredActivity activity);
    }

    public static class EmptyLifecycleListener implements ActivityLifecycleListener {
        @Override
        public void onActivityCreate(MonitoredActivity activity) {
        }

        @Override
        public void onActivityDestroy(MonitoredActivity activity) {
        }

        @Override
        public void onActivityStart(MonitoredActivity activity) {
        }

        @Override
        public void onActivityStop(MonitoredActivity activity) {
        }
    }
}
