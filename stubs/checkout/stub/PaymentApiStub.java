/*
 * Runs a JDK HttpServer on a free loopback port whose one synchronized handler serves every
 * request. A GET of checkout/{id} returns a plain HTML page; any other request needs an
 * Authorization header starting with "Bearer " and is routed by method and path, with the order id
 * folded to {id}, to code that reads and changes the in-memory orders and sessions. One counter,
 * lastId, numbers orders, checkouts, captures, refunds and cancels alike. Orders move from new to
 * authorised to fully_captured, then to partially or fully refunded, while cancel checks no
 * status. Amounts are rounded to two decimals, and comparisons allow 0.001 of slack.
 */
package checkout.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the payment provider's HTTP API that the checkout module calls through
 * api.ApiService: a small server on a free localhost port that keeps orders and checkout sessions
 * in memory. Creating a session stores the order and gives it an order id, a checkout id and a
 * checkout URL; detail, authorise, capture, refund, cancel and reference update change and return
 * the stored order; payment options and the widgets follow from the amounts sent. Errors are
 * answered as {"message": ...} with an HTTP error status.
 */
public final class PaymentApiStub implements AutoCloseable {
    /** The countries this provider serves, with the currency each pays in. */
    private static final Map<String, String> CURRENCIES = Map.of("SA", "SAR", "AE", "AED", "KW", "KWD");
    /** The instalment plans this provider offers: instalment count, lowest and highest order value. */
    private static final double[][] PLANS = {{2, 50, 1000}, {3, 100, 3000}, {4, 200, 5000}};

    private final HttpServer server;
    private final Map<String, JsonObject> orders = new HashMap<>();
    private final Map<String, JsonObject> checkoutSessions = new HashMap<>();
    private int lastId;

    private PaymentApiStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PaymentApiStub start() throws IOException {
        return new PaymentApiStub();
    }

    /** The base URL to give initSdk as apiUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        if (exchange.getRequestMethod().equals("GET") && path[0].equals("checkout") && path.length == 2) {
            send(exchange, 200, "text/html", checkoutPage(path[1]));
            return;
        }
        int status = 200;
        JsonObject answer;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                throw new ApiError(401, "Missing merchant token");
            }
            answer = answer(exchange.getRequestMethod() + " " + String.join("/", path)
                    .replaceFirst("^orders/[^/]+", "orders/{id}"), path, body);
        } catch (ApiError error) {
            status = error.status;
            answer = new JsonObject();
            answer.addProperty("message", error.getMessage());
        }
        send(exchange, status, "application/json", answer.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The shopper's checkout page: the order's total, a link to pay and one to cancel, each back to the merchant. */
    private String checkoutPage(String checkoutId) {
        JsonObject session = checkoutSessions.get(checkoutId);
        if (session == null) {
            return "<html><body>Unknown checkout</body></html>";
        }
        JsonObject order = orders.get(string(session, "order_id"));
        JsonObject urls = order.getAsJsonObject("merchant_url");
        String query = "?order_id=" + string(order, "order_id");
        return "<html><body><p>" + string(order, "description") + ": " + amount(order, "total_amount") + " "
                + string(order.getAsJsonObject("total_amount"), "currency")
                + "</p><a id=\"pay\" href=\"" + string(urls, "success") + query + "&payment_status=approved\">Pay</a>"
                + " <a id=\"cancel\" href=\"" + string(urls, "cancel") + query + "&payment_status=canceled\">Cancel</a>"
                + "</body></html>";
    }

    private JsonObject answer(String route, String[] path, JsonObject body) throws ApiError {
        switch (route) {
            case "POST checkout":
                return createCheckoutSession(body);
            case "POST checkout/payment-options-pre-check":
                return paymentOptions(body);
            case "POST widgets/cart-page":
            case "POST widgets/product":
                return widget(body);
            default:
                break;
        }
        if (!route.contains("orders/{id}")) {
            throw new ApiError(404, "Not found");
        }
        JsonObject order = orders.get(path[1]);
        if (order == null) {
            throw new ApiError(404, "Order not found");
        }
        JsonObject reply = order.deepCopy();
        switch (route) {
            case "GET orders/{id}":
                return reply;
            case "POST orders/{id}/authorise":
                requireStatus(order, "new", "authorised");
                order.addProperty("status", "authorised");
                break;
            case "POST orders/{id}/capture":
                requireStatus(order, "authorised", "captured");
                order.add("captured_amount", order.get("total_amount").deepCopy());
                order.addProperty("status", "fully_captured");
                reply.addProperty("capture_id", "capture-" + ++lastId);
                break;
            case "POST orders/{id}/refunds": {
                double refund = amount(body, "total_amount");
                double refundable = amount(order, "captured_amount") - amount(order, "refunded_amount");
                if (refund <= 0 || refund > refundable + 0.001) {
                    throw new ApiError(400, "Refund must be between 0 and the refundable " + money(order, refundable));
                }
                double refunded = amount(order, "refunded_amount") + refund;
                order.add("refunded_amount", money(order, refunded));
                order.addProperty("status", refunded + 0.001 >= amount(order, "captured_amount")
                        ? "fully_refunded" : "partially_refunded");
                reply.addProperty("refund_id", "refund-" + ++lastId);
                reply.add("comment", body.get("comment"));
                break;
            }
            case "POST orders/{id}/cancel": {
                double canceled = amount(order, "canceled_amount") + amount(body, "total_amount");
                if (canceled > amount(order, "total_amount") + 0.001) {
                    throw new ApiError(400, "Cancel amount exceeds the order total " + order.get("total_amount"));
                }
                order.add("canceled_amount", money(order, canceled));
                order.addProperty("status", "canceled");
                reply.addProperty("cancel_id", "cancel-" + ++lastId);
                break;
            }
            case "PUT orders/{id}/reference-id":
                order.add("order_reference_id", body.get("order_reference_id"));
                break;
            default:
                throw new ApiError(404, "Not found");
        }
        // The reply is the order as it now stands, plus the id of the operation if it made one.
        for (Map.Entry<String, JsonElement> field : order.entrySet()) {
            reply.add(field.getKey(), field.getValue().deepCopy());
        }
        return reply;
    }

    private JsonObject createCheckoutSession(JsonObject order) throws ApiError {
        JsonArray items = order.getAsJsonArray("items");
        if (items == null || items.isEmpty()) {
            throw new ApiError(400, "Order has no items");
        }
        String country = string(order, "country_code");
        String currency = string(order.getAsJsonObject("total_amount"), "currency");
        if (!currency.equals(CURRENCIES.get(country))) {
            throw new ApiError(400, "Currency " + currency + " is not accepted in country " + country);
        }
        int id = ++lastId;
        String orderId = "order-" + id;
        String checkoutId = "checkout-" + id;
        JsonObject stored = order.deepCopy();
        stored.addProperty("order_id", orderId);
        stored.addProperty("checkout_id", checkoutId);
        stored.addProperty("status", "new");
        stored.add("captured_amount", money(stored, 0));
        stored.add("refunded_amount", money(stored, 0));
        stored.add("canceled_amount", money(stored, 0));
        orders.put(orderId, stored);
        JsonObject session = new JsonObject();
        session.addProperty("order_id", orderId);
        session.addProperty("checkout_id", checkoutId);
        session.addProperty("checkout_url", url() + "checkout/" + checkoutId);
        session.addProperty("status", "new");
        checkoutSessions.put(checkoutId, session);
        return session;
    }

    private JsonObject paymentOptions(JsonObject request) throws ApiError {
        String currency = currency(string(request, "country"));
        double value = amount(request, "order_value");
        JsonArray labels = new JsonArray();
        for (double[] plan : PLANS) {
            if (value >= plan[1] && value <= plan[2]) {
                JsonObject label = new JsonObject();
                label.addProperty("payment_type", "PAY_BY_INSTALMENTS");
                label.addProperty("instalment", (int) plan[0]);
                label.add("instalment_amount", money(currency, value / plan[0]));
                labels.add(label);
            }
        }
        JsonObject options = new JsonObject();
        options.addProperty("has_available_payment_options", !labels.isEmpty());
        options.add("available_payment_labels", labels);
        return options;
    }

    /** A promotion text for the widget: the longest plan that the amount allows, in the language asked. */
    private JsonObject widget(JsonObject properties) throws ApiError {
        String currency = currency(string(properties, "country"));
        if (string(properties, "publicKey").isEmpty()) {
            throw new ApiError(401, "Missing public key");
        }
        double value = properties.get("amount").getAsDouble();
        boolean arabic = "ar".equals(string(properties, "language"));
        JsonObject widget = new JsonObject();
        widget.addProperty("language", arabic ? "ar" : "en");
        widget.addProperty("instalments", 0);
        widget.addProperty("text", arabic ? "غير متاح لهذا المبلغ" : "Not available for this amount");
        for (double[] plan : PLANS) {
            if (value >= plan[1] && value <= plan[2]) {
                int count = (int) plan[0];
                double each = round(value / count);
                widget.addProperty("instalments", count);
                widget.add("instalment_amount", money(currency, each));
                widget.addProperty("text", String.format(Locale.ROOT, arabic
                        ? "قسّمها على %d دفعات بدون فوائد، كل دفعة %.2f %s"
                        : "Split into %d interest-free payments of %.2f %s", count, each, currency));
            }
        }
        return widget;
    }

    private static void requireStatus(JsonObject order, String expected, String action) throws ApiError {
        String status = string(order, "status");
        if (!status.equals(expected)) {
            throw new ApiError(409, "Order is " + status + " and cannot be " + action);
        }
    }

    private static String currency(String country) throws ApiError {
        String currency = CURRENCIES.get(country);
        if (currency == null) {
            throw new ApiError(400, "Country " + country + " is not supported");
        }
        return currency;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static double amount(JsonObject object, String name) {
        JsonObject amount = object.getAsJsonObject(name);
        return amount == null ? 0 : amount.get("amount").getAsDouble();
    }

    private static JsonObject money(JsonObject order, double value) {
        return money(string(order.getAsJsonObject("total_amount"), "currency"), value);
    }

    private static JsonObject money(String currency, double value) {
        JsonObject amount = new JsonObject();
        amount.addProperty("amount", round(value));
        amount.addProperty("currency", currency);
        return amount;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
