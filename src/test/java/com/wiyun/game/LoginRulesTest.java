/*
 * Covers the error paths and rules behind the login screens. These are: failed requests toast
 * their reason and restore the form, and a failed sign-in page request loads no page. A picked
 * portrait image is uploaded, and a pick without an image still logs in. SwitchAccount asks for
 * the bound list again, and Login restores the device's profile id. Repeated notice requests reach
 * the server each time and fall back on the last answer when it cannot be reached. Tests share the
 * server from ServerTestBase and the EventBus singleton, which is why the listener is removed in
 * finally.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.util.Codec;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths that the login screens rest on. */
public class LoginRulesTest extends ServerTestBase {
    @Test
    public void failedRequestsRestoreTheScreenAndToastTheReason() throws Exception {
        // an error status: the server's "msg" is the reason
        createUser("Fay");
        // Binds Fay with the encoded digest of "right", so the password "wrong" typed below is
        // refused by the server.
        ApiClient.bindAccount("fay@mail.example", Codec.encode(UiHelper.digest("right")));
        waitFor(() -> WiGame.getCurrentUser().isBound());
        final UseAnotherAccount other = start(UseAnotherAccount.class, intent(UseAnotherAccount.class));
        ((EditText) view(other, "wy_et_username")).setText("Fay");
        ((EditText) view(other, "wy_et_password")).setText("wrong");
        view(other, "wy_b_submit").performClick();
        // The toast text is the server's "msg" value.
        waitFor(() -> "wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the progress panel is hidden again and submit is enabled again.
        assertEquals(View.INVISIBLE, view(other, "wy_ll_progress_panel").getVisibility());
        assertTrue(view(other, "wy_b_submit").isEnabled());

        // a failed sign-in page request is toasted, and no page is loaded
        final OAuth oauth = start(OAuth.class, intent(OAuth.class).putExtra("type", "nosuch"));
        waitFor(() -> "no such service".equals(ShadowToast.getTextOfLatestToast()));
        // A null last URL means loadUrl was never called on the web view.
        assertNull(shadowOf((WebView) view(oauth, "wy_webview")).getLastLoadedUrl());

        // no answer at all: the server-error text
        server.stop();
        final Login login = start(Login.class, intent(Login.class));
        ((EditText) view(login, "wy_et_username")).setText("Gus");
        view(login, "wy_b_submit").performClick();
        final String serverError = login.getString(Res.getStringId("wy_toast_server_error"));
        waitFor(() -> serverError.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, view(login, "wy_ll_progress_panel").getVisibility());
        // The username field is enabled again after the failed request.
        assertTrue(view(login, "wy_et_username").isEnabled());
    }

    @Test
    public void aPickedImageIsUploadedAsThePortrait() throws Exception {
        final Login login = start(Login.class, intent(Login.class));
        // Portrait slot 5 opens a picker for a result instead of choosing a built-in portrait.
        view(login, "wy_ib_portrait_5").performClick();
        Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
        Bitmap picked = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        // The picked 20x30 bitmap comes back in the "data" extra.
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", picked));
        ((EditText) view(login, "wy_et_username")).setText("Hal");
        view(login, "wy_b_submit").performClick();
        waitFor(() -> login.isFinishing() && server.findUser("Hal").has("portrait"));

        byte[] png = Base64.decode(server.findUser("Hal").getString("portrait"), Base64.DEFAULT);
        // Decoding the uploaded portrait gives width 20, so the picked bitmap was sent, not a
        // built-in picture.
        assertEquals(20, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void aPickThatGivesNoImageStillLogsIn() throws Exception {
        final Login login = start(Login.class, intent(Login.class));
        view(login, "wy_ib_portrait_5").performClick();
        Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
        // An empty "filePath" and no "data" bitmap mean the pick gives no image.
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("filePath", ""));
        ((EditText) view(login, "wy_et_username")).setText("Ivy");
        view(login, "wy_b_submit").performClick();
        waitFor(() -> login.isFinishing());
        assertEquals("Ivy", WiGame.getCurrentUser().getName());
    }

    @Test
    public void theBoundListIsAskedAgainAfterAnAccountIsCreated() throws Exception {
        final SwitchAccount none = start(SwitchAccount.class, intent(SwitchAccount.class));
        // With no bound account, this first SwitchAccount finishes.
        waitFor(() -> none.isFinishing());
        createUser("Ida");

        final SwitchAccount one = start(SwitchAccount.class, intent(SwitchAccount.class));
        final ListView list = one.getListView();
        // A second screen, opened after an account exists, lists one row, so the first screen's
        // empty answer was not reused.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(!one.isFinishing());
    }

    @Test
    public void loginRestoresThisDevicesProfileWhenNoIdIsKnown() throws Exception {
        final String jo = createUser("Jo");
        // With the profile id cleared, Login must set it back to Jo's id.
        WiGame.profileId = null;
        start(Login.class, intent(Login.class));
        waitFor(() -> jo.equals(WiGame.profileId));
    }

    @Test
    public void aGetAsksTheServerEachTimeAndFallsBackOnItsLastAnswer() throws Exception {
        String joy = createUser("Joy");
        final List<GameEvent> pages = new ArrayList<GameEvent>();
        CompletionListener listener = e -> {
            // Only events of type 74 are counted, and each getNotices call below is awaited by
            // that count growing by one.
            if (e.type == 74) {
                pages.add(e);
            }
        };
        EventBus.getInstance().addListener(listener);
        try {
            ApiClient.getNotices(0, 25);
            waitFor(() -> pages.size() == 1);
            server.addNotice(joy, "messages_received", new JSONObject());
            ApiClient.getNotices(0, 25);
            waitFor(() -> pages.size() == 2);
            int fresh = ((List<?>) pages.get(1).result).size();
            // The second answer is one longer, so the call reached the server again rather than
            // reusing the first answer.
            assertEquals(((List<?>) pages.get(0).result).size() + 1, fresh);

            server.stop();
            ApiClient.getNotices(0, 25);
            waitFor(() -> pages.size() == 3);
            // With the server stopped, the answer is not marked failed and has the same size as
            // the last fresh answer.
            assertTrue(!pages.get(2).failed);
            assertEquals(fresh, ((List<?>) pages.get(2).result).size());
        } finally {
            // Removed in finally so the shared EventBus keeps no listener from this test.
            EventBus.getInstance().removeListener(listener);
        }
    }
}
