/*
 * Hosts child activities inside one window as a stack of embedded views, each started through the
 * LocalActivityManager under a random uuid. pushActivity starts a child, adds its decor view to
 * the container and hides the one below; popToIndex destroys entries from the top down and reveals
 * the new top. After every change, refreshHomeViews recomputes the Home bar visibilities and title
 * from the stack depth and top entry. The stack's classes and extras, plus one pending forwarded
 * result request, are saved and replayed by pushing again on restore. initStack must run before
 * the stack is used, and it registers a receiver that onDestroy unregisters.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.wiyun.game.widget.RoundRectFrameLayout;

import java.util.Stack;
import java.util.UUID;

/**
 * An ActivityStack allows you to launch activities into a stack.
 */
abstract class ActivityStack extends ActivityGroup implements ActivityHost {
    /**
     * The bottom entry is the root activity; entries leave only through popToIndex or the clear in
     * onDestroy.
     */
    private Stack<StackEntry> stack;
    private ViewGroup container;
    /**
     * Only one forwarded result request is held, and a newer launchForResult replaces it.
     */
    private ForwardRequest pendingRequest;
    /**
     * Cached so that onResume can reapply them to the shared Home bars without recomputing.
     */
    private int homeTopVisibility;
    private int homeBottomVisibility;
    private BroadcastReceiver clearStackReceiver = new ClearStackReceiver(this);

    public ActivityStack() {
        // Passing true runs the group in single-activity mode, so only one embedded activity is
        // resumed at a time.
        super(true);
    }

    private static final class StackEntry {
        String uuid;
        Class<?> activityClass;
        Intent extra;
        View view;
        CharSequence title;
    }

    private static final class ForwardRequest {
        ActivityResultListener forwarder;
        Intent intent;
        int requestCode;
    }

    /**
     * One or zero entries count as root. At root the top bar shows and the bottom bar hides; above
     * root it is the reverse.
     */
    protected boolean isAtRoot() {
        return stack.size() <= 1;
    }

    protected int topVisibility() {
        return isAtRoot() ? View.VISIBLE : View.GONE;
    }

    protected int bottomVisibility() {
        return isAtRoot() ? View.GONE : View.VISIBLE;
    }

    protected boolean allowsBackStack() {
        return false;
    }

    protected CharSequence getTopTitle() {
        StackEntry entry = stack.isEmpty() ? null : stack.peek();
        return entry == null ? null : entry.title;
    }

    /**
     * Applies the cached visibility to the home top bar.
     */
    private void updateHomeTop() {
        if (Home.homeTop != null) {
            Home.homeTop.setVisibility(homeTopVisibility);
        }
    }

    private void updateHomeBottom() {
        if (Home.homeBottom != null) {
            Home.homeBottom.setVisibility(homeBottomVisibility);
        }
    }

    private void updateHomeTitle() {
        if (Home.homeTitle != null) {
            Home.homeTitle.setText(getTopTitle());
        }
    }

    private void refreshHomeViews() {
        this.homeTopVisibility = topVisibility();
        updateHomeTop();
        this.homeBottomVisibility = bottomVisibility();
        updateHomeBottom();
        updateHomeTitle();

        // The corner shape is applied to whatever createContainer returns at this point.
        updateRoundRectCorners(createContainer());
    }

    protected abstract ViewGroup createContainer();

    protected void popToIndex(int index) {
        // Pops from the top down to and including index, destroying each embedded activity by its
        // uuid and removing its view. For example, with 4 entries and index 1, entries 3, 2 and 1
        // go and entry 0 shows again. An index at or above the size pops nothing but still
        // refreshes.
        for (int i = stack.size() - 1; i >= index; --i) {
            StackEntry entry = stack.pop();
            getLocalActivityManager().destroyActivity(entry.uuid, true);
            container.removeView(entry.view);
        }

        StackEntry top = stack.isEmpty() ? null : stack.peek();
        if (top != null) {
            top.view.setVisibility(View.VISIBLE);
            top.view.requestFocus();
        }

        refreshHomeViews();
    }

    protected void updateRoundRectCorners(ViewGroup container) {
        StackEntry top = stack.isEmpty() ? null : stack.peek();
        if (container instanceof RoundRectFrameLayout) {
            ((RoundRectFrameLayout)container).setRoundCorners(top == null || top.activityClass != UserDashboard.class);
        }
    }

    /**
     * Starts an activity for a result and forwards that result to the given listener.
     * 
     * @param forwarder The listener that receives the result
     * @param intent The Intent to pass to startActivity
     * @param requestCode Request code for this activity
     */
    @Override
    public void launchForResult(final ActivityResultListener forwarder, final Intent intent, final int requestCode) {
        // Stored before starting, so onActivityResult can route the result and onSaveInstanceState
        // can keep it across recreation.
        ForwardRequest req = new ForwardRequest();
        req.forwarder = forwarder;
        req.intent = intent;
        req.requestCode = requestCode;
        pendingRequest = req;
        startActivityForResult(intent, requestCode);
    }

    /**
     * Push an activity onto the stack.
     * 
     * @param activityClass The activity class to launch
     * @param extra The Intent carrying the activity's extras, may be null
     */
    @Override
    public void pushActivity(Class<?> activityClass, Intent extra) {
        // A non-null extra is changed in place: it receives the class and the uuid, and the same
        // object is kept as entry.extra for saving.
        Intent i = extra == null ? new Intent() : extra;
        i.setClass(this, activityClass);

        // The uuid names the child in the LocalActivityManager and is needed later to destroy it.
        String uuid = UUID.randomUUID().toString();
        i.putExtra("uuid", uuid);

        Window window = getLocalActivityManager().startActivity(uuid, i);
        View decorView = window != null ? window.getDecorView() : null;

        // Without a decor view or content frame, nothing is pushed and the stack stays as it was.
        if (decorView == null)
            return;

        FrameLayout content = (FrameLayout)decorView.findViewById(android.R.id.content);

        if (content == null)
            return;

        // Clears any foreground drawable that the child's window puts over its content.
        content.setForeground(null);

        Context context = window != null ? window.getContext() : null;
        CharSequence title = context instanceof Activity ? ((Activity)context).getTitle() : null;

        StackEntry top = stack.isEmpty() ? null : stack.peek();
        StackEntry entry = new StackEntry();
        entry.uuid = uuid;
        entry.activityClass = activityClass;
        entry.extra = extra;
        entry.view = decorView;
        entry.title = title;
        stack.push(entry);

        if (entry.view != null) {
            entry.view.setVisibility(View.VISIBLE);
            entry.view.setFocusableInTouchMode(true);
            ((ViewGroup)entry.view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        // The previous top stays alive but hidden, so popping back to it shows it with its state
        // intact.
        if (top != null) {
            top.view.setVisibility(View.GONE);
        }

        // The container is created lazily on the first push.
        if (container == null) {
            container = createContainer();
        }
        container.addView(entry.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT));
        entry.view.requestFocus();

        refreshHomeViews();
    }

    /**
     * Return to the root activity, popping all others in the stack.
     */
    @Override
    public void popToRoot() {
        // Index 1 keeps only the bottom entry.
        popToIndex(1);
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Go back one window in the ActivityStack.
     */
    @Override
    public void popTop() {
        int size = stack.size();
        // The root is never popped here; with one or zero entries nothing happens.
        if (size > 1) {
            popToIndex(size - 1);
        }
    }

    protected void initStack() {
        stack = new Stack<StackEntry>();
        homeTopVisibility = topVisibility();
        homeBottomVisibility = bottomVisibility();

        IntentFilter filter = new IntentFilter("com.wiyun.game.CLEAR_STACK");
        registerReceiver(clearStackReceiver, filter);
    }

    @Override
    public void finishFromChild(Activity child) {
        int index = -1;
        // Searches from the top for the nearest entry of the child's class. Finishing the root
        // closes the whole group; finishing any other entry pops it and all entries above it. For
        // example, with stack A, B, C and B finishing, only A remains. A class not in the stack is
        // ignored.
        for (int i = stack.size() - 1; i >= 0; --i) {
            if (stack.get(i).activityClass == child.getClass()) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            if (index == 0) {
                finish();
            } else {
                popToIndex(index);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pending request is cleared before forwarding, so each request delivers one result;
        // results with no pending request are dropped.
        if (pendingRequest != null) {
            ActivityResultListener forwarder = pendingRequest.forwarder;
            pendingRequest = null;

            forwarder.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initStack();
    }

    @Override
    protected void onDestroy() {
        stack.clear();
        pendingRequest = null;
        unregisterReceiver(clearStackReceiver);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Entries are re-pushed bottom to top from their saved class and extra. Each gets a new
        // uuid, which overwrites the saved one in the extra.
        int size = savedInstanceState.getInt("stack_depth");
        for (int i = 0; i < size; ++i) {
            String key = "_" + i + "_";
            Class<?> clazz = (Class<?>)savedInstanceState.getSerializable(key + "class");
            Intent extra = savedInstanceState.getParcelable(key + "extra");
            pushActivity(clazz, extra);
        }

        if (size > 0) {
            // The pending request is restored only if the new top activity can receive results,
            // and that activity becomes the forwarder.
            Activity activity = getCurrentActivity();
            if (activity instanceof ActivityResultListener) {
                Intent intent = savedInstanceState.getParcelable("pri");
                if (intent != null) {
                    int code = savedInstanceState.getInt("prc");
                    pendingRequest = new ForwardRequest();
                    pendingRequest.intent = intent;
                    pendingRequest.requestCode = code;
                    pendingRequest.forwarder = (ActivityResultListener)activity;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies the cached bar state and the current title each time this group returns to the
        // front.
        updateHomeTop();
        updateHomeBottom();
        updateHomeTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        int size = stack.size();
        // Keys are _i_class and _i_extra per index i, matching the keys read in
        // onRestoreInstanceState.
        outState.putInt("stack_depth", stack.size());
        for (int i = 0; i < size; ++i) {
            String key = "_" + i + "_";
            StackEntry entry = stack.get(i);
            outState.putSerializable(key + "class", entry.activityClass);
            outState.putParcelable(key + "extra", entry.extra);
        }

        // Only the code and intent are saved; the listener is rebuilt from the top activity on
        // restore.
        if (pendingRequest != null) {
            outState.putInt("prc", pendingRequest.requestCode);
            outState.putParcelable("pri", pendingRequest.intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the group's own content foreground, as pushActivity does for each child.
        FrameLayout content = (FrameLayout)findViewById(android.R.id.content);
        if (content != null) {
            content.setForeground(null);
        }
    }
}
