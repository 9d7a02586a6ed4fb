// A stand-in for the app's own server (https://api.example/): the premium and order part (UserApi's
// api/p/pr, api/p/discount and api/o/*), and for the Google Play Developer API acknowledge call
// (PurchaseApi). No payment service is reached: Alipay, WeChat Pay and Google Play are plain
// stand-ins, so an order stays unpaid unless a test's own call marks it paid
// (StubServer.markPaid), and no purchase token is ever known.
package stubs.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import stubs.server.Accounts.User;
import stubs.server.Http.ApiError;
import stubs.server.Http.Call;
import stubs.server.Http.Reply;

final class Orders {
    /** Days the unit price buys, as the app counts a month. */
    static final int UNIT_DAYS = 31;

    static final class Order {
        String orderId;
        long userId;
        float amount;
        String payType;
        int duration;
        boolean forever;
        boolean paid;
        boolean cancelled;
        long createTime;
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    final Map<String, Order> orders = new LinkedHashMap<>();
    String title = "Premium";
    float unitPrice = 6.0f;
    /** Percent of the unit price charged, 100 = no discount. */
    int discount = 100;
    private long sequence = 1;

    Orders(StubServer server) {
        this.server = server;
    }

    Reply route(Call c) {
        String[] p;
        if ((p = c.match("GET", "api/p/discount")) != null) return server.ok(discount);
        if ((p = c.match("GET", "api/p/pr")) != null) {
            return server.ok(premium(server.accounts.optionalUser(c)));
        }
        if ((p = c.match("GET", "api/o/p/*/*/*/*")) != null) {
            User user = server.accounts.requireUser(c);
            Order order = create(user, p[0], p[1], Http.parseInt(p[2], "duration_error"),
                    Http.parseInt(p[3], "forever_error") != 0);
            JsonObject o = new JsonObject();
            o.addProperty("url", server.baseUrl() + "pay/qr/" + order.orderId);
            o.addProperty("orderId", order.orderId);
            o.addProperty("orderInfo", orderInfo(order));
            return server.ok(o);
        }
        if ((p = c.match("POST", "api/o/n/*/*")) != null) {
            User user = server.accounts.requireUser(c);
            return server.ok(create(user, p[0], p[1], 0, false).orderId);
        }
        if ((p = c.match("GET", "api/o/paid/*")) != null) {
            return server.ok(ownOrder(c, p[0]).paid);
        }
        if ((p = c.match("PUT", "api/o/cancel/*")) != null) {
            Order order = ownOrder(c, p[0]);
            // A paid order cannot be cancelled; an unpaid one can, once.
            if (order.paid) return server.ok(false);
            order.cancelled = true;
            return server.ok(true);
        }
        if ((p = c.match("GET", "pay/qr/*")) != null) return payPage(p[0]);
        // Every acknowledge call fails here with a 400 error body, without reading the package,
        // product or token in the path. The Google Play Developer API instead acknowledges a known
        // purchase token and answers with an empty body.
        if (c.method.equals("POST") && c.path.startsWith("androidpublisher/v3/applications/")
                && c.path.endsWith(":acknowledge")) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 400);
            error.addProperty("message", "The purchase token is not known.");
            JsonObject body = new JsonObject();
            body.add("error", error);
            return Reply.json(400, body);
        }
        return null;
    }

    /** The Premium the app reads for a user (or for no user: the price alone). */
    JsonObject premium(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("expireTime", user == null ? null : user.expireTime);
        o.addProperty("unitPrice", price());
        o.addProperty("duration", UNIT_DAYS);
        o.addProperty("v3Forever", user != null && user.forever);
        o.addProperty("remark", discount < 100 ? discount + "%" : null);
        o.addProperty("isSubscribed", false);
        return o;
    }

    float price() {
        return Math.round(unitPrice * discount) / 100f;
    }

    /** Marks the order paid and gives its user the premium it bought. */
    void markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) throw new IllegalArgumentException("no order " + orderId);
        if (order.cancelled) throw new IllegalStateException("order " + orderId + " was cancelled");
        if (order.paid) return;
        order.paid = true;
        User user = server.accounts.users.get(order.userId);
        if (user == null) return;
        if (order.forever) {
            server.accounts.grantForever(user);
        } else if (order.duration > 0) {
            server.accounts.grantDays(user, order.duration);
        }
    }

    private Order create(User user, String amountText, String payType, int duration, boolean forever) {
        float amount;
        try {
            amount = Float.parseFloat(amountText);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "amount_error");
        }
        if (!(amount > 0)) throw new ApiError(400, "amount_error");
        // The pay types of app.pay.PayManager and app.pay.PayTypeFormatter.
        if (!payType.equals("alipay_native") && !payType.equals("alipay_web") && !payType.equals("weixin")) {
            throw new ApiError(400, "pay_type_error");
        }
        if (duration < 0) throw new ApiError(400, "duration_error");
        Order order = new Order();
        order.orderId = String.format(Locale.ROOT, "%d%04d", System.currentTimeMillis(), sequence++);
        order.userId = user.id;
        order.amount = amount;
        order.payType = payType;
        order.duration = duration;
        order.forever = forever;
        order.createTime = System.currentTimeMillis();
        orders.put(order.orderId, order);
        return order;
    }

    private Order ownOrder(Call c, String orderId) {
        User user = server.accounts.requireUser(c);
        Order order = orders.get(orderId);
        if (order == null || order.userId != user.id) throw new ApiError(404, "order_not_found");
        return order;
    }

    /** What the pay SDK is handed: an Alipay order string or WeChat Pay's request fields. */
    private String orderInfo(Order order) {
        String amount = String.format(Locale.ROOT, "%.2f", order.amount);
        switch (order.payType) {
            case "alipay_native":
                // The string carries no app_id, method or sign, so it is not a signed Alipay order
                // string. A real Alipay SDK would reject it.
                return "out_trade_no=" + order.orderId + "&total_amount=" + amount
                        + "&subject=" + title + "&timestamp=" + order.createTime;
            case "weixin": {
                String nonce = Accounts.hex(nonceBytes());
                String timeStamp = String.valueOf(order.createTime / 1000);
                String prepayId = "prepay_" + order.orderId;
                JsonObject o = new JsonObject();
                // No merchant stands behind this server, so appid and partnerid are left out.
                o.addProperty("prepayid", prepayId);
                o.addProperty("timeStamp", timeStamp);
                o.addProperty("nonceStr", nonce);
                // This sign is a SHA-256 hex of the joined fields and uses no API key. It is not
                // the signature WeChat Pay computes over its sorted key=value pairs, so only this
                // server's own code could check it.
                o.addProperty("sign", Accounts.sha256Hex(prepayId + nonce + timeStamp + amount));
                return o.toString();
            }
            default:
                return null;
        }
    }

    private byte[] nonceBytes() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return b;
    }

    /** The page the QR payment screen shows for an order. */
    private Reply payPage(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) return Reply.text(404, "text/plain; charset=utf-8", "no such order");
        String state = order.paid ? "paid" : order.cancelled ? "cancelled" : "waiting for payment";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>Order " + order.orderId + "</p><p>"
                + String.format(Locale.ROOT, "%.2f", order.amount) + "</p><p>" + state
                + "</p></body></html>";
        return Reply.text(200, "text/html; charset=utf-8", html);
    }
}
