/*
 * Walks each login and account screen through its form against the test server. These include
 * creating a profile, a guest login, picking a bound account in SwitchAccount, and signing in by
 * email and password. They also include signing in through an SNS service in the OAuth web view
 * and binding an email in AccountRetrieval. Two tests start from WiGame.startLogin on a plain
 * activity, which sets the logging-in state that a finished login must clear. Each test checks the
 * outcome on the server's user records and in WiGame's current user.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.util.Codec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Logging in and switching accounts, each through its screen, against the stand-in game server. */
public class LoginTest extends ServerTestBase {
    @Test
    public void createProfileStoresTheUserAndRefusesAnEmptyNickname() throws Exception {
        final Login login = start(Login.class, intent(Login.class));
        // Submitting with no nickname is refused with a toast before any request is sent.
        view(login, "wy_b_submit").performClick();
        assertEquals(login.getString(Res.getStringId("wy_toast_nickname_cannot_be_empty")),
                ShadowToast.getTextOfLatestToast());

        ((EditText) view(login, "wy_et_username")).setText(" Daisy ");
        // Choosing female makes the stored gender "F" and the portrait buttons use the female
        // pictures.
        view(login, "wy_b_female").performClick();
        view(login, "wy_ib_portrait_3").performClick();
        view(login, "wy_b_submit").performClick();
        waitFor(() -> login.isFinishing() && server.findUser("Daisy").has("portrait"));

        JSONObject user = server.findUser("Daisy");
        assertEquals("F", user.getString("gender"));
        // The uploaded portrait is the base64 of wy_portrait_female_3, the picture behind button 3
        // once female is chosen.
        assertEquals(UiHelper.encodeBase64(UiHelper.loadDrawable(login, Res.getDrawableId("wy_portrait_female_3"))),
                user.getString("portrait"));
        assertEquals(user.getString("user_id"), WiGame.getCurrentUser().getId());
        assertTrue(WiGame.isLoggedIn());
    }

    @Test
    public void guestLogin() throws Exception {
        Login login = start(Login.class, intent(Login.class));
        view(login, "wy_b_guest").performClick();
        // The guest button finishes Login at once; the guest user appears on the server later, so
        // the test waits for it.
        assertTrue(login.isFinishing());
        waitFor(() -> WiGame.isGuestMode() && WiGame.getCurrentUser() != null
                && server.getUser(WiGame.getMyId()) != null && server.getUser(WiGame.getMyId()).optBoolean("guest"));
    }

    @Test
    public void switchToAnAccountBoundToThisDevice() throws Exception {
        String ann = createUser("Ann");
        createUser("Bob");
        // A bare activity plays the game that asks for login.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        WiGame.startLogin(game, false, false, false);
        assertTrue(WiGame.isLoggingIn());

        // The first screen that startLogin opens is SwitchAccount.
        final SwitchAccount screen = start(SwitchAccount.class, nextStarted());
        final ListView list = screen.getListView();
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is Ann, the account created first.
        assertEquals("Ann", ((TextView) row.findViewById(Res.getId("wy_tv_name"))).getText().toString());
        shadowOf(list).performItemClick(0);
        waitFor(() -> screen.isFinishing());

        assertEquals(ann, WiGame.getCurrentUser().getId());
        // Choosing an account ends the logging-in state.
        assertFalse(WiGame.isLoggingIn());
    }

    @Test
    public void withNoBoundAccountSwitchAccountGoesOnToLogin() throws Exception {
        final SwitchAccount screen = start(SwitchAccount.class, intent(SwitchAccount.class));
        waitFor(() -> screen.isFinishing());
        // Asserts that Login is the next activity started.
        started(Login.class);
    }

    @Test
    public void signInWithAnotherAccountByEmailAndPassword() throws Exception {
        String cara = createUser("Cara");
        ApiClient.bindAccount("cara@mail.example", Codec.encode(UiHelper.digest("secret")));
        waitFor(() -> WiGame.getCurrentUser().isBound());
        // A guest login with the empty name switches the current user away from Cara, so the form
        // below must sign her back in.
        ApiClient.login("", "M", true);
        waitFor(() -> WiGame.isGuestMode() && !cara.equals(WiGame.getCurrentUser().getId()));

        Intent intent = intent(UseAnotherAccount.class).putExtra("prompt_binding", true);
        final UseAnotherAccount screen = start(UseAnotherAccount.class, intent);
        EditText name = (EditText) view(screen, "wy_et_username");
        EditText password = (EditText) view(screen, "wy_et_password");
        // Each row holds a name, a password and the expected toast key. A name with no dot after
        // the @ counts as an invalid email. A password of one space counts as empty.
        String[][] refused = { { "", "secret", "wy_toast_please_input_bound_info" },
                { "cara@mail", "secret", "wy_toast_email_is_invalid" },
                { "cara@mail.example", " ", "wy_toast_password_cannot_be_empty" } };
        for (String[] r : refused) {
            name.setText(r[0]);
            password.setText(r[1]);
            view(screen, "wy_b_submit").performClick();
            assertEquals(screen.getString(Res.getStringId(r[2])), ShadowToast.getTextOfLatestToast());
        }
        password.setText("secret");
        view(screen, "wy_b_submit").performClick();
        waitFor(() -> screen.isFinishing());

        assertEquals(cara, WiGame.getCurrentUser().getId());
        // the account is bound, so no AccountRetrieval although binding was asked for
        assertEquals(null, nextStarted());
    }

    @Test
    public void snsListFillsTheButtonsAndOAuthSignsIn() throws Exception {
        server.addSnsService("sina", "Sina Weibo");
        // Services are added as sina and then qq, so index 1 is qq and button 0 is sina.
        server.addSnsService("qq", "QQ");
        final UseAnotherAccount screen = start(UseAnotherAccount.class, intent(UseAnotherAccount.class));
        final LinearLayout sns = (LinearLayout) view(screen, "wy_ll_sns_panel");
        ApiClient.requestSnsList();
        waitFor(() -> sns.getChildCount() == 2);
        assertEquals("qq", WiGame.authInfos.get(1).getType());
        // The hint is hidden once the service list has arrived.
        assertEquals(View.GONE, view(screen, "wy_tv_hint").getVisibility());

        sns.getChildAt(0).performClick();
        Intent next = nextStarted();
        assertEquals("sina", next.getStringExtra("type"));
        final OAuth oauth = start(OAuth.class, next);
        final WebView web = (WebView) view(oauth, "wy_webview");
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page;
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            // Reads the whole page the web view loaded; the \A delimiter makes next() return
            // everything.
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // Group 1 is the callback path and group 2 the data argument of the page's wigame.ajax
        // call.
        Matcher done = Pattern.compile("wigame\\.ajax\\('(/doneauth)', '', '([^']*)'").matcher(page);
        assertTrue(done.find());
        // the page gets only the callback, and a page from elsewhere is not heard
        Object bridge = shadowOf(web).getJavascriptInterface("wigame");
        assertFalse(bridge instanceof Activity);
        Method ajax = bridge.getClass().getMethod("ajax", String.class, String.class, String.class, String.class);
        // Reporting a page from another host first means the /autherror call that follows is
        // ignored, and OAuth keeps running.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://elsewhere.example/", null);
        ajax.invoke(bridge, "/autherror", "", "", "");
        assertFalse(oauth.isFinishing());
        // Back on the loaded URL, the captured /doneauth call with its data finishes OAuth.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        ajax.invoke(bridge, done.group(1), "", done.group(2), "");
        waitFor(() -> oauth.isFinishing());

        assertEquals("sina user", WiGame.getCurrentUser().getName());
        // The captured data is "user_id=" followed by the id the sign-in produced.
        assertEquals(done.group(2), "user_id=" + WiGame.getMyId());
    }

    @Test
    public void unboundLoginWithBindingAskedForOpensAccountRetrieval() throws Exception {
        // A new user is unbound, so with prompt_binding set, Login goes on to AccountRetrieval
        // when it finishes.
        Login login = start(Login.class, intent(Login.class).putExtra("prompt_binding", true));
        ((EditText) view(login, "wy_et_username")).setText("Eve");
        view(login, "wy_b_submit").performClick();
        waitFor(() -> login.isFinishing());
        Intent next = started(AccountRetrieval.class);

        final AccountRetrieval retrieval = start(AccountRetrieval.class, next);
        ((EditText) view(retrieval, "wy_et_username")).setText("eve@mail.example");
        ((EditText) view(retrieval, "wy_et_password")).setText("pw");
        ((EditText) view(retrieval, "wy_et_confirm_password")).setText("pw");
        view(retrieval, "wy_b_submit").performClick();
        waitFor(() -> retrieval.isFinishing());

        // The server stores the email on Eve's record as bound_email.
        assertEquals("eve@mail.example", server.findUser("Eve").getString("bound_email"));
        assertTrue(WiGame.getCurrentUser().isBound());
        assertNotNull(WiGame.getCurrentUser());
    }

    @Test
    public void guestLoginEndsTheGamesLoginFlow() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        WiGame.startLogin(game, false, false, false);
        final SwitchAccount screen = start(SwitchAccount.class, nextStarted());
        waitFor(() -> screen.isFinishing());
        // With no bound account, SwitchAccount goes on to Login, where the guest button is used.
        Login login = start(Login.class, started(Login.class));
        view(login, "wy_b_guest").performClick();
        waitFor(() -> WiGame.isLoggedIn() && server.getUser(WiGame.getMyId()) != null
                && server.getUser(WiGame.getMyId()).optBoolean("guest"));
        // The guest login clears the logging-in state that startLogin set.
        assertFalse(WiGame.isLoggingIn());
    }
}
