/*
 * A single shared registry of completion and result listeners, with one list for each kind. Adding
 * and removing are synchronized and ignore duplicates. post copies both lists under the lock and
 * then calls the listeners outside it. A listener may therefore add or remove listeners while an
 * event is being delivered, and the change takes effect from the next post.
 */
package com.wiyun.game.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers each GameEvent, on the main thread, first to the CompletionListeners and then to the
 * ResultListeners, in the order they were added, until one sets event.propagate to false.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    private final List<CompletionListener> completionListeners = new ArrayList<CompletionListener>();
    private final List<ResultListener> resultListeners = new ArrayList<ResultListener>();

    public static EventBus getInstance() {
        return instance;
    }

    public synchronized void addListener(CompletionListener l) {
        // contains uses equals, so a listener already in the list is not added again and is called
        // once per event.
        if (!completionListeners.contains(l)) {
            completionListeners.add(l);
        }
    }

    public synchronized void addListener(ResultListener l) {
        if (!resultListeners.contains(l)) {
            resultListeners.add(l);
        }
    }

    public synchronized void removeListener(CompletionListener l) {
        completionListeners.remove(l);
    }

    public synchronized void removeListener(ResultListener l) {
        resultListeners.remove(l);
    }

    public void post(GameEvent event) {
        List<CompletionListener> completions;
        List<ResultListener> results;
        // The snapshots keep a listener that removes itself inside onComplete or onResult from
        // changing the list being iterated.
        synchronized (this) {
            completions = new ArrayList<CompletionListener>(completionListeners);
            results = new ArrayList<ResultListener>(resultListeners);
        }
        for (CompletionListener l : completions) {
            // Checked before each call, so a completion listener that clears propagate also keeps
            // every result listener from seeing the event.
            if (!event.propagate) {
                return;
            }
            l.onComplete(event);
        }
        for (ResultListener l : results) {
            if (!event.propagate) {
                return;
            }
            l.onResult(event);
        }
    }
}
