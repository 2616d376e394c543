package com.wiyun.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.wiyun.game.model.ItemAttachment;
import com.wiyun.game.model.payload.AuthInfo;
import com.wiyun.game.model.payload.ChallengeInfo;
import com.wiyun.game.model.payload.ChallengeResult;
import com.wiyun.game.model.payload.GameSettings;
import com.wiyun.game.model.payload.Leaderboard;
import com.wiyun.game.model.payload.StoreItem;
import com.wiyun.game.model.payload.UserProfile;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The SDK's state: its context, this device's user and login state, the lists the login screens
 * share, and the flags and device facts that screens read.
 */
public class WiGame {
    /**
     * SingleListActivity screens apply this in onCreate, so a change reaches only screens started
     * afterwards.
     */
    public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /** the user id of this device's profile; empty until the server has given one */
    public static String profileId;
    /** the accounts bound to this device (event 3) */
    public static ArrayList<UserProfile> boundUsers;
    /** the sign-in services offered (event 95); screens index it by button id - 10000 */
    public static List<AuthInfo> authInfos;

    // Navigation: one navigator (open/launch/start/pushActivity), also named launcher and
    // activityStarter; it pushes on the running Home, else starts the screen as an activity.
    public static final Navigator navigator = new Navigator();
    /**
     * The same object as navigator under other names, not a copy.
     */
    public static final Navigator launcher = navigator;
    public static final Navigator activityStarter = navigator;
    /** true while no Home runs: screens are activities of their own and handle their menus */
    public static boolean standalone = true;

    private static Context context;
    private static Handler handler;
    private static UserProfile currentUser;
    private static boolean loggedIn;
    private static boolean loggingIn;
    private static boolean guestMode;
    private static Activity gameActivity;
    private static double latitude;
    private static double longitude;

    /**
     * The SDK's context: the one given to init, else the application, so it is there before any
     * SDK screen has started.
     */
    public static Context getContext() {
        if (context != null) {
            return context;
        }
        try {
            // Without init, the application is reached through the platform's ActivityThread by
            // reflection; any failure there becomes IllegalStateException.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }

    public static void init(Context ctx) {
        // The application context is kept, not the Activity, so the SDK does not hold a screen
        // alive; the game's Activity is kept apart in gameActivity.
        context = ctx.getApplicationContext();
    }

    public static synchronized Handler getHandler() {
        if (handler == null) {
            // Bound to the main looper, so its messages run on the UI thread; synchronized so only
            // one is made.
            handler = new Handler(Looper.getMainLooper(), WiGame::handleMessage);
        }
        return handler;
    }

    /**
     * The game server's base address: the system property wigame.server when set, else the
     * application meta-data of the same name in the manifest.
     */
    public static String getServerUrl() {
        String url = System.getProperty("wigame.server");
        // Only a missing property falls back; a set but empty one is used as it is.
        return url != null ? url : getMetaData("wigame.server");
    }

    /** An application meta-data value from the manifest; "" if there is none. */
    private static String getMetaData(String name) {
        try {
            Context ctx = getContext();
            Bundle meta = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // A meta-data value the manifest gives as a number is not a String, and comes back as
            // "" like a missing one.
            return meta == null ? "" : meta.getString(name, "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** A random id kept in this app's preferences, by which the server knows this device. */
    public static synchronized String getDeviceId() {
        // synchronized so two first calls cannot make two ids; commit writes at once, so the id
        // survives even if the process dies next.
        SharedPreferences prefs = getContext().getSharedPreferences("wigame", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }

    /**
     * Opens the login flow from the game: SwitchAccount with the accounts known to be bound,
     * which goes on to Login when there are none.
     */
    public static void startLogin(Activity game, boolean force, boolean noGuest, boolean promptBinding) {
        init(game);
        gameActivity = game;
        // Set before the screen starts; only finishLogin and cancelLogin clear it.
        loggingIn = true;
        Intent intent = new Intent(game, SwitchAccount.class);
        intent.putExtra("enable_force", force);
        intent.putExtra("no_guest", noGuest);
        intent.putExtra("prompt_binding", promptBinding);
        // Passed only once event 3 has filled the list; without it SwitchAccount gets no
        // bound_users extra.
        if (boundUsers != null) {
            intent.putParcelableArrayListExtra("bound_users", boundUsers);
        }
        game.startActivity(intent);
    }

    /**
     * Keeps the SDK's state in step with the server's answers. It runs for every event before the
     * listeners get it, so a listener that stops an event does not stop this.
     */
    @SuppressWarnings("unchecked")
    static void handleEvent(GameEvent e) {
        // Both run on failed events too (a failed save is reported, a failed bag sync is told);
        // the switch below sees only successes.
        handleShopEvent(e);
        handleScoreEvent(e);
        if (e.failed) {
            return;
        }
        switch (e.type) {
        case 1:
            // a new profile or guest: log in as it
            guestMode = "true".equals(e.getParam("guest"));
            if (guestMode) {
                // the guest's Login has closed: its answer ends the login flow
                finishLogin();
            }
            profileId = (String) e.result;
            ApiClient.loginUser(profileId);
            break;
        case 3:
            if (e.result instanceof List) {
                // Copied, so later changes to the event's list do not reach boundUsers; a result
                // that is not a List keeps the old one.
                boundUsers = new ArrayList<UserProfile>((List<UserProfile>) e.result);
            }
            break;
        case 6:
            loggedIn = true;
            // The id comes from the request's parameter, not the result; the profile and items are
            // then requested for it.
            profileId = e.getParam("user_id");
            ApiClient.getUserInfo(profileId);
            ApiClient.getMyItems();
            break;
        case 2:
        case 19:
        case 97:
            // the profile of this device's user, not of another user
            String userId = e.getParam("user_id");
            // An answer without user_id counts as this device's user; another user's profile
            // leaves currentUser alone.
            if (userId == null || userId.equals(profileId)) {
                currentUser = (UserProfile) e.result;
                profileId = currentUser.getId();
            }
            break;
        case 94:
            ApiClient.loginUser(e.getParam("user_id"));
            break;
        case 95:
            authInfos = (List<AuthInfo>) e.result;
            break;
        }
    }

    public static UserProfile getCurrentUser() {
        return currentUser;
    }

    public static String getMyId() {
        // Never null: "" before a profile id is known.
        return profileId == null ? "" : profileId;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static boolean isLoggingIn() {
        return loggingIn;
    }

    public static boolean isGuestMode() {
        return guestMode;
    }

    public static boolean isUserInfoLoaded() {
        return currentUser != null;
    }

    /** The login flow has ended with a logged-in user. */
    public static void finishLogin() {
        // Only loggingIn changes; loggedIn is set by event 6 alone and neither method clears it.
        loggingIn = false;
    }

    public static void cancelLogin() {
        loggingIn = false;
    }

    /** Closes the game that opened the login flow. */
    public static void exitGame() {
        if (gameActivity != null) {
            gameActivity.finish();
            // Cleared so a second call does nothing and the finished Activity is not held.
            gameActivity = null;
        }
    }

    /** The distribution channel, from the application meta-data wigame.channel. */
    public static String getChannel() {
        return getMetaData("wigame.channel");
    }

    public static int getDpi() {
        return getContext().getResources().getDisplayMetrics().densityDpi;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static double getLatitude() {
        // Refreshes from the last known position; when none is known the previous value stays, 0
        // before any.
        isLocationEnabled();
        return latitude;
    }

    public static double getLongitude() {
        isLocationEnabled();
        return longitude;
    }

    // leaderboards, scores, achievements and challenges (scores)

    /** the game runs full screen: the SDK's dialogs follow it */
    public static boolean fullScreen;
    /** the name of the game whose dashboard is open, "" if none */
    private static String currentAppName = "";

    /** A score the game submits, handed to SubmitScore. */
    public static class ScoreRecord implements java.io.Serializable {
        public String leaderboardId;
        public int score;
        public String payload;
        public String detail;
        public byte[] attachment;
        public String attachmentName;
    }

    /**
     * Submits a score of the game: it is kept on this device, and with a user logged in
     * SubmitScore sends it to the server.
     */
    public static void submitScore(String leaderboardId, int score, String payload, String detail, byte[] attachment,
            String attachmentName) {
        // Kept on this device in every case; the server gets it only with a user logged in.
        LocalScoreStore.saveScore(leaderboardId, score);
        if (isLoggedIn()) {
            ScoreRecord r = new ScoreRecord();
            r.leaderboardId = leaderboardId;
            r.score = score;
            r.payload = payload;
            r.detail = detail;
            r.attachment = attachment;
            r.attachmentName = attachmentName;
            Intent intent = new Intent(getContext(), SubmitScore.class);
            intent.putExtra("pending_score", r);
            // Needed because the context may be the application, not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }

    /** The game unlocks an achievement: it is kept on this device. */
    public static void unlockAchievement(String achievementId) {
        LocalScoreStore.saveUnlockedAchievement(achievementId);
    }

    /** Opens the scores of the leaderboard. */
    public static void openLeaderboard(String leaderboardId) {
        Leaderboard lb = LeaderboardCache.getLeaderboard(leaderboardId);
        Intent intent = new Intent();
        intent.putExtra("leaderboard_id", leaderboardId);
        // "" when the board is not known yet, that is, before the game's settings (event 8)
        // arrived.
        intent.putExtra("leaderboard_name", lb == null ? "" : lb.getName());
        navigator.open(ScoreList.class, intent);
    }

    /** A score as its board shows it: a time board's milliseconds as m:s.ms, else the number. */
    public static String formatScore(String leaderboardId, int score) {
        Leaderboard lb = LeaderboardCache.getLeaderboard(leaderboardId);
        if (lb == null || !lb.isTime()) {
            return String.valueOf(score);
        }
        // No zero padding: 125034 ms gives 125034 / 60000 = 2, 125 % 60 = 5 and 34, so "2:5.34",
        // not "2:05.034".
        return String.format("%d:%d.%d", score / 60000, score / 1000 % 60, score % 1000);
    }

    /** Hands the challenge that the user accepted to the game to play. */
    public static void playChallenge(String definitionId, ChallengeResult me, ChallengeInfo challenge, byte[] blob) {
        for (WiGameClient c : clients()) {
            c.onPlayChallenge(definitionId, me.getChallengeId(), challenge.getScore(), blob);
        }
    }

    public static String getMyName() {
        return currentUser == null ? "" : currentUser.getName();
    }

    /** The user lets others see their position. */
    public static boolean isLocationShared() {
        return currentUser != null && currentUser.isShareLocation();
    }

    /** Whether this device's position is known: the last one the network or GPS gave. */
    public static boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Network first, then GPS; the first provider with any position wins, even if the other's
        // is newer.
        for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null) {
                    latitude = l.getLatitude();
                    longitude = l.getLongitude();
                    return true;
                }
            } catch (RuntimeException e) {
                // no such provider, or no permission
            }
        }
        return false;
    }

    public static void setCurrentAppName(String name) {
        currentAppName = name;
    }

    public static void onDashboardDestroyed() {
        currentAppName = "";
    }

    /** A game-facing SDK dialog (SendChallenge) closed; the SDK keeps nothing for it. */
    public static void onActivityDestroyed() {
    }

    /** A game's settings (event 8): its leaderboards and achievements become the known ones. */
    private static void handleScoreEvent(GameEvent e) {
        if (e.type == 8 && !e.failed) {
            GameSettings settings = (GameSettings) e.result;
            // Each successful event 8 replaces both lists with this game's.
            LeaderboardCache.leaderboards = settings.getLeaderboards();
            DashboardMenu.cachedAchievements = settings.getAchievements();
        }
    }

    // users, friends and account settings (users)

    /** the game forbids switching to another account from the SDK's settings */
    public static boolean switchAccountForbidden;

    public static boolean isSwitchAccountForbidden() {
        return switchAccountForbidden;
    }

    /** This game's id on the game server: the application meta-data wigame.app_id ("" if none). */
    public static String getAppId() {
        return getMetaData("wigame.app_id");
    }

    /** This game's name: the application's label. */
    public static String getAppName() {
        Context ctx = getContext();
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    // saved games, the bag, items and recharge (shop)

    /** the orientation of the SDK's dialogs (store, recharge from a purchase) */
    public static int dialogOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /** switches the game sets to hide the recharge button or payment methods */
    public static boolean hideRecharge, hideCarrierCard, hideAlipay, hidePayPal;
    /**
     * A plain list: the same client added twice is told twice, and remove drops one entry at a
     * time.
     */
    private static final List<WiGameClient> clients = new ArrayList<WiGameClient>();

    public static boolean isHideRecharge() {
        return hideRecharge;
    }

    public static boolean isHideCarrierCard() {
        return hideCarrierCard;
    }

    public static boolean isHideAlipay() {
        return hideAlipay;
    }

    public static boolean isHidePayPal() {
        return hidePayPal;
    }

    public static void addWiGameClient(WiGameClient client) {
        clients.add(client);
    }

    public static void removeWiGameClient(WiGameClient client) {
        clients.remove(client);
    }

    /** The clients at this moment, so that one may remove itself while it is told. */
    private static WiGameClient[] clients() {
        return clients.toArray(new WiGameClient[clients.size()]);
    }

    /** Opens the recharge screen. */
    public static void openRecharge() {
        Intent intent = new Intent(getContext(), Recharge.class);
        // setFlags replaces any flags; NEW_TASK is needed since the context may be the
        // application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /** Tells the game that the player uses the bag's item with that alias. */
    public static void useItem(String alias) {
        // An alias that AliasUtil does not know is ignored and no client is told.
        if (AliasUtil.exists(alias)) {
            useItem(AliasUtil.getName(alias), alias, StoreItem.parseProperties(AliasUtil.getProperties(alias)));
        }
    }

    public static void useItem(String name, String alias, HashMap<String, String> properties) {
        for (WiGameClient c : clients()) {
            c.onItemUsed(name, alias, properties);
        }
    }

    /** Tells the game that a saved game was loaded. */
    static void gameLoaded(byte[] blob) {
        for (WiGameClient c : clients()) {
            c.onGameLoaded(blob);
        }
    }

    /** Message 1015 (DLCDownloader): the content of bought items was downloaded. */
    @SuppressWarnings("unchecked")
    private static boolean handleMessage(Message m) {
        if (m.what != 1015) {
            // Not handled here, so Handler goes on to its own handleMessage.
            return false;
        }
        for (WiGameClient c : clients()) {
            c.onItemsDownloaded((List<ItemAttachment>) m.obj);
        }
        return true;
    }

    /** Keeps the bag in step with the server and tells the clients of saves and bag syncs. */
    @SuppressWarnings("unchecked")
    private static void handleShopEvent(GameEvent e) {
        switch (e.type) {
        case 81:
            for (WiGameClient c : clients()) {
                if (e.failed) {
                    // message is the error text from the event's result; SaveGameClient shows it
                    // as a toast.
                    c.onGameSaveFailed((String) e.result);
                } else {
                    c.onGameSaved(e.getParam("name"));
                }
            }
            break;
        case 91:
            // The bag is replaced only on success, but clients are told either way, with the
            // outcome.
            if (!e.failed) {
                ItemStore.replaceItems((List<StoreItem>) e.result);
            }
            for (WiGameClient c : clients()) {
                c.onBagSynced(!e.failed);
            }
            break;
        }
    }
}
