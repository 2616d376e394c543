/*
 * Drives the recharge screens against the test server and its payment gateway. A card recharge is
 * submitted through the form and then followed by counting the screen's status-query answers on
 * the shared EventBus. The main looper is advanced five seconds at a time so that each next query
 * runs, and the gateway's pay or decline decides the outcome. Other tests follow a web recharge
 * into its redirect page and back to the purchase dialog, list past recharges, and feed a payment
 * app's reply to the Mironix screen.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.MironixApp;

/** Recharge, its payment page, the history and the Mironix payment, against the stand-in server and gateway. */
public class RechargeTest extends ServerTestBase {
    private String me;
    /**
     * A one-element array, so that the listener lambda can increment it. It counts the type-87
     * events raised since this test began, and afterAnswer reads that count as the number of
     * status-query answers.
     */
    private final int[] statusAnswers = { 0 };
    private final CompletionListener statusCounter = e -> statusAnswers[0] += e.type == 87 ? 1 : 0;

    @After
    public void removeCounter() {
        // The EventBus is a single shared instance, so without this removal this test's counter
        // would keep counting events raised in later tests.
        EventBus.getInstance().removeListener(statusCounter);
    }

    @Before
    public void addOffers() throws Exception {
        EventBus.getInstance().addListener(statusCounter);
        server.addRechargeOffer("c1", "Card", 10, "szf", "SZX");
        server.addRechargeOffer("a1", "Alipay", 10, "alipay_wap", "");
        // The user id is kept so that coin balances can be read back from the server at the end of
        // a test.
        me = createUser("Payer");
    }

    private Recharge openCardRecharge() throws Exception {
        final Recharge r = start(Recharge.class, intent(Recharge.class));
        // Waits until the offers have loaded, shown by the progress panel no longer being visible,
        // before the card item is picked.
        waitFor(() -> view(r, "wy_ll_progress_panel").getVisibility() != View.VISIBLE);
        r.onContextItemSelected(new RoboMenuItem(0));
        assertEquals(View.VISIBLE, view(r, "wy_ll_card_panel").getVisibility());

        // Submits with both fields empty, then with only the number filled in. Each missing field
        // must stop submission with its own toast before the next field is filled.
        view(r, "wy_b_submit").performClick();
        assertEquals(Res.getString("wy_toast_please_input_card_number"), ShadowToast.getTextOfLatestToast());
        ((EditText) view(r, "wy_et_card_number")).setText("1234");
        view(r, "wy_b_submit").performClick();
        assertEquals(Res.getString("wy_toast_please_input_card_password"), ShadowToast.getTextOfLatestToast());
        ((EditText) view(r, "wy_et_password")).setText("secret");
        // a value confirmed, cancelled and changed: the dialog asks about the new value
        r.onContextItemSelected(new RoboMenuItem(10020));
        // The first confirmation is answered with the negative button and the value is then
        // changed to 10050. The second dialog must name 50, which shows it reads the value chosen
        // last.
        view(r, "wy_b_submit").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        r.onContextItemSelected(new RoboMenuItem(10050));
        view(r, "wy_b_submit").performClick();
        assertEquals(String.format(Res.getString("wy_label_confirm_face_value_is_x"), 50),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The card order has now been sent, and the polling that follows is counted through
        // statusAnswers.
        return r;
    }

    /** Waits for the n-th answer to the screen's status query, then lets the 5 s to the next one pass. */
    private void afterAnswer(final int n, final Recharge r) throws Exception {
        waitFor(() -> statusAnswers[0] >= n || r.isFinishing());
        // Moving the clock on by five seconds lets the screen's next scheduled status query run,
        // so each call moves polling forward one step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void cardRechargeIsPolledUntilTheGatewayReportsItPaid() throws Exception {
        final Recharge r = openCardRecharge();
        afterAnswer(1, r);
        // After the first idle the second query runs. Waiting for its answer before paying makes
        // sure that answer still saw an unpaid order and left the screen open.
        waitFor(() -> statusAnswers[0] == 2);
        assertTrue(!r.isFinishing());
        server.gateway.pay(server.gateway.lastOrder());
        // The second answer is already counted, so this call only idles another five seconds. That
        // lets a third query see the paid order, close the screen and credit 500 coins.
        afterAnswer(2, r);
        waitFor(() -> r.isFinishing());
        assertEquals(Res.getString("wy_toast_recharging_is_successful"), ShadowToast.getTextOfLatestToast());
        assertEquals(500, server.getUser(me).getInt("coins"));
    }

    @Test
    public void declinedCardRechargeFailsWithoutCoins() throws Exception {
        final Recharge r = openCardRecharge();
        afterAnswer(1, r);
        // Declining right after the first answer means the second query reports the refusal.
        server.gateway.decline(server.gateway.lastOrder());
        afterAnswer(2, r);
        waitFor(() -> Res.getString("wy_toast_recharging_is_failed").equals(ShadowToast.getTextOfLatestToast()));
        // the form is given back for another try
        assertTrue(!r.isFinishing());
        assertTrue(view(r, "wy_b_submit").isEnabled());
        assertEquals(0, server.getUser(me).optInt("coins"));
    }

    @Test
    public void unpaidCardRechargeTimesOutWithoutCoins() throws Exception {
        final Recharge r = openCardRecharge();
        // Lets queries run, up to 19 answers, until the screen gives up and finishes by itself.
        // The order then keeps status 0 and no coins are added.
        for (int n = 1; n < 20 && !r.isFinishing(); n++) {
            afterAnswer(n, r);
        }
        waitFor(() -> r.isFinishing());
        assertEquals(Res.getString("wy_toast_recharging_is_submitted"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getUser(me).optInt("coins"));
        assertEquals(0, server.getOrder(server.gateway.lastOrder()).getInt("status"));
    }

    @Test
    public void webRechargeShowsThePaymentPageAndReturns() throws Exception {
        final Recharge r = start(Recharge.class, intent(Recharge.class));
        waitFor(() -> view(r, "wy_ll_progress_panel").getVisibility() != View.VISIBLE);
        // Item 1 picks the Alipay offer, and entering 2 shows an exchange of 20 coins.
        r.onContextItemSelected(new RoboMenuItem(1));
        ((EditText) view(r, "wy_et_alipay_recharge_value")).setText("2");
        assertEquals(String.format(Res.getString("wy_label_exchange_to_x"), 20), text(r, "wy_tv_total_coins"));
        view(r, "wy_b_submit").performClick();
        waitFor(() -> r.isFinishing());

        Intent page = started(RechargeRedirect.class);
        String url = page.getStringExtra("url");
        // The payment page's URL ends with the gateway's order id.
        assertTrue(url.endsWith("order_id=" + server.gateway.lastOrder()));
        // These extras make the redirect page act as if it had been opened from a purchase.
        // Closing it then starts PurchaseDialog with the alias taken from purchase_extra.
        page.putExtra("from_purchase", true).putExtra("purchase_extra", new Intent().putExtra("alias", "sword").getExtras());
        RechargeRedirect rr = start(RechargeRedirect.class, page);
        assertEquals(url, shadowOf((WebView) view(rr, "wy_wv_recharge")).getLastLoadedUrl());
        view(rr, "wy_b_close").performClick();
        assertTrue(rr.isFinishing());
        Intent back = started(PurchaseDialog.class);
        assertEquals("sword", back.getStringExtra("alias"));
    }

    @Test
    public void rechargeHistoryListsPastRecharges() throws Exception {
        ApiClient.rechargeByAlipayWap(2f);
        ApiClient.rechargeByAlipayWap(3f);
        // Waiting for order2 ensures both orders exist before order1 is paid, so the history holds
        // one fulfilled recharge and one that is still processing.
        waitFor(() -> "order2".equals(server.gateway.lastOrder()));
        server.gateway.pay("order1");

        final RechargeHistory h = start(RechargeHistory.class, intent(RechargeHistory.class));
        waitFor(() -> h.getDataCount() == 2);
        ListView list = h.getListView();
        // Row 0 is the newest recharge, order2, which is unpaid. Row 1 is order1, which was paid.
        View newest = h.getListAdapter().getView(0, null, list);
        View oldest = h.getListAdapter().getView(1, null, list);
        assertEquals(Res.getString("wy_label_recharge_request_processing"),
                ((TextView) newest.findViewById(Res.getId("wy_text5"))).getText().toString());
        assertEquals(Res.getString("wy_label_recharge_request_fulfilled"),
                ((TextView) oldest.findViewById(Res.getId("wy_text5"))).getText().toString());
    }

    @Test
    public void mironixReportsTheUnpaidAnswerAndAddsNoCoins() throws Exception {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.mironix.stand.in";
        app.activityInfo.name = "Pay";
        // Registers an app that answers ACTION_PICK for MironixApp.TYPE, so the Mironix screen
        // finds a payment app to start for a result.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType(MironixApp.TYPE), app);

        Mironix m = start(Mironix.class, intent(Mironix.class).putExtra("wicoins", "100").putExtra("button_id", "b1"));
        ShadowActivity.IntentForResult request = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(123, request.requestCode);
        assertEquals("100 WiCoins", request.intent.getStringExtra("productname"));
        // The reply built by MironixApp is turned by the screen into the failed toast with "not
        // paid". No coins are added, neither on the server nor on the local user.
        shadowOf(m).receiveResult(request.intent, MironixApp.RESULT_ANSWERED, new MironixApp().answer(request.intent));

        assertTrue(m.isFinishing());
        assertEquals(String.format(Res.getString("wy_toast_mironix_payment_failed"), "not paid"),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getUser(me).optInt("coins"));
        assertEquals(0, WiGame.getCurrentUser().getCoins());
    }
}
