// Stand-in for the payment side of a WiCoin recharge, which is not rebuilt here: the prepaid-card,
// Alipay and PayPal gateways and their payment web pages. Every order stays unpaid; only a test's
// own call to pay(orderId) marks one paid, and decline(orderId) marks one failed. GameServer asks it whether an order is paid before it
// fulfils the order, and serves its payment page at /recharge/page.
package stubs;

import java.util.HashSet;
import java.util.Set;

public class RechargeGateway {
    private final Set<String> orders = new HashSet<String>();
    private final Set<String> paid = new HashSet<String>();
    private final Set<String> declined = new HashSet<String>();
    private int lastOrder;

    public synchronized String newOrder() {
        String id = "order" + ++lastOrder;
        orders.add(id);
        return id;
    }

    /** Marks an order paid, as a payment made through the gateway would; for tests. */
    public synchronized void pay(String orderId) {
        if (!orders.contains(orderId)) {
            throw new IllegalArgumentException("no such order " + orderId);
        }
        paid.add(orderId);
    }

    /** Marks an order failed, as a card or payment the gateway refuses; for tests. */
    public synchronized void decline(String orderId) {
        declined.add(orderId);
    }

    public synchronized boolean isDeclined(String orderId) {
        return declined.contains(orderId);
    }

    public synchronized boolean isPaid(String orderId) {
        return paid.contains(orderId);
    }

    /** The id of the last order made, or null. */
    public synchronized String lastOrder() {
        return lastOrder == 0 ? null : "order" + lastOrder;
    }

    public String pageUrl(String serverUrl, String orderId) {
        return serverUrl + "/recharge/page?order_id=" + orderId;
    }

    /** The payment page: it shows the order and that it is not paid; no payment can be made on it. */
    public synchronized String page(String orderId) {
        return "<html><body><p>Order " + orderId + ": " + (isPaid(orderId) ? "paid" : "not paid")
                + "</p></body></html>";
    }
}
