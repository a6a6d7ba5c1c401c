/*
 * PayApi: the store and orders server of com.cyvaro.kmm.pay.TCMPay (TCMPay.ENV: {base}pay/v1 and
 * {base}giving/v1; QA under {base}qa/), kept in memory. Each organization's store starts with the
 * same small catalogue; orders are the caller's, named by its THub bearer token ("Bearer
 * thub.<userId>.<n>"; 401 without one). Prices are in cents.
 *
 *   GET   /pay/v1/organizations/{org}/categories        {"data": [{id, name}]}
 *   GET   /pay/v1/organizations/{org}/products          {"data": [{id, name, unit_price, location_id, categories}]}
 *   GET   /pay/v1/organizations/{org}/locations         {"data": [{id, name}]}
 *   GET   /pay/v1/organizations/{org}/orders            {"data": [{id, location_id, items: [{product_id, quantity, name}], status}]}
 *   POST  /pay/v1/organizations/{org}/orders            body {"order": {location_id, items}}: a "pending" order and the
 *                                                       client secret of its card payment, {"data": {id, client_secret, status, amount}};
 *                                                       400 for an unknown location or product, or no items
 *   PATCH /pay/v1/organizations/{org}/orders/{order}    capture: the pending order becomes "completed"; 404 unknown, 409 not pending
 *   GET   /giving/v1/donors                             {"data": {id}}, the caller as a donor
 *
 * The card payment itself is StripeApi's; this server does not ask it.
 */
package com.vallenor.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PayApi {

    private static final String[][] CATEGORIES = {{"cat-books", "Books"}, {"cat-gifts", "Gifts"}};
    /** id, name, unit price, category ids */
    private static final String[][] PRODUCTS = {
            {"prod-bible", "Study Bible", "2500", "cat-books"},
            {"prod-devotional", "Daily Devotional", "1200", "cat-books"},
            {"prod-mug", "Church Mug", "800", "cat-gifts"},
            {"prod-tshirt", "Church T-Shirt", "1500", "cat-gifts"}};

    private static final class Order {
        final String id;
        final String userId;
        final String locationId;
        final List<String> itemsJson = new ArrayList<>();
        String status = "pending";

        Order(String id, String userId, String locationId) {
            this.id = id;
            this.userId = userId;
            this.locationId = locationId;
        }

        String json() {
            return "{\"id\":" + q(id) + ",\"location_id\":" + q(locationId) + ",\"items\":[" + String.join(",", itemsJson) + "],\"status\":" + q(status) + "}";
        }
    }

    /** Orders by organization, in placing order. */
    private final Map<String, Map<String, Order>> orders = new HashMap<>();
    private int nextId = 1;

    private PayApi() {
    }

    static void register(StubServer s) {
        for (String env : new String[]{"", "/qa"}) {
            PayApi api = new PayApi();
            String base = env + "/pay/v1/organizations/{org}";
            s.route("GET", base + "/categories", req -> api.categories());
            s.route("GET", base + "/products", req -> api.products(req.params.get("org")));
            s.route("GET", base + "/locations", req -> api.locations(req.params.get("org")));
            s.route("GET", base + "/orders", req -> api.withCaller(req, user -> api.listOrders(req.params.get("org"), user)));
            s.route("POST", base + "/orders", req -> api.withCaller(req, user -> api.placeOrder(req.params.get("org"), user, req.body)));
            s.route("PATCH", base + "/orders/{order}", req -> api.withCaller(req, user -> api.capture(req.params.get("org"), user, req.params.get("order"))));
            s.route("GET", env + "/giving/v1/donors", req -> api.withCaller(req, user -> data("{\"id\":" + q(user) + "}")));
        }
    }

    private interface CallerHandler {
        StubServer.Response handle(String userId);
    }

    private StubServer.Response withCaller(StubServer.Request req, CallerHandler handler) {
        String[] parts = (req.authorization == null ? "" : req.authorization).replaceFirst("^Bearer ", "").split("\\.");
        if (parts.length != 3 || !parts[0].equals("thub")) {
            return error(401, "a THub bearer token is needed");
        }
        synchronized (this) {
            return handler.handle(parts[1]);
        }
    }

    private StubServer.Response categories() {
        List<String> data = new ArrayList<>();
        for (String[] c : CATEGORIES) {
            data.add(categoryJson(c[0]));
        }
        return data("[" + String.join(",", data) + "]");
    }

    private StubServer.Response products(String org) {
        List<String> data = new ArrayList<>();
        for (String[] p : PRODUCTS) {
            data.add("{\"id\":" + q(p[0]) + ",\"name\":" + q(p[1]) + ",\"unit_price\":" + p[2] + ",\"location_id\":" + q(location(org))
                    + ",\"categories\":[" + categoryJson(p[3]) + "]}");
        }
        return data("[" + String.join(",", data) + "]");
    }

    private StubServer.Response locations(String org) {
        return data("[{\"id\":" + q(location(org)) + ",\"name\":\"Church store\"}]");
    }

    private StubServer.Response listOrders(String org, String user) {
        List<String> data = new ArrayList<>();
        for (Order o : orders.getOrDefault(org, Map.of()).values()) {
            if (o.userId.equals(user)) {
                data.add(o.json());
            }
        }
        return data("[" + String.join(",", data) + "]");
    }

    private StubServer.Response placeOrder(String org, String user, String body) {
        Matcher location = Pattern.compile("\"location_id\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        Matcher items = Pattern.compile("\"items\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(body);
        if (!location.find() || !location.group(1).equals(location(org)) || !items.find()) {
            return error(400, "unknown store location or no items");
        }
        Order order = new Order("ord-" + nextId, user, location.group(1));
        int amount = 0;
        Matcher item = Pattern.compile("\\{[^{}]*\\}").matcher(items.group(1));
        while (item.find()) {
            String[] product = product(field(item.group(), "product_id"));
            String quantity = number(item.group(), "quantity");
            if (product == null || quantity == null || Integer.parseInt(quantity) < 1) {
                return error(400, "unknown product or quantity");
            }
            amount += Integer.parseInt(product[2]) * Integer.parseInt(quantity);
            order.itemsJson.add("{\"product_id\":" + q(product[0]) + ",\"quantity\":" + quantity + ",\"name\":" + q(product[1]) + "}");
        }
        if (order.itemsJson.isEmpty()) {
            return error(400, "no items");
        }
        nextId++;
        orders.computeIfAbsent(org, k -> new LinkedHashMap<>()).put(order.id, order);
        String secret = "pi_" + order.id.replace("-", "") + "_secret_" + Integer.toHexString(order.id.hashCode());
        return data("{\"id\":" + q(order.id) + ",\"client_secret\":" + q(secret) + ",\"status\":" + q(order.status) + ",\"amount\":" + amount + "}");
    }

    private StubServer.Response capture(String org, String user, String orderId) {
        Order order = orders.getOrDefault(org, Map.of()).get(orderId);
        if (order == null || !order.userId.equals(user)) {
            return error(404, "no such order");
        }
        if (!order.status.equals("pending")) {
            return error(409, "the order is " + order.status);
        }
        order.status = "completed";
        return data("{\"id\":" + q(order.id) + ",\"client_secret\":\"\",\"status\":" + q(order.status) + "}");
    }

    private static String location(String org) {
        return "loc-" + org;
    }

    private static String[] product(String id) {
        for (String[] p : PRODUCTS) {
            if (p[0].equals(id)) {
                return p;
            }
        }
        return null;
    }

    private static String categoryJson(String id) {
        for (String[] c : CATEGORIES) {
            if (c[0].equals(id)) {
                return "{\"id\":" + q(c[0]) + ",\"name\":" + q(c[1]) + "}";
            }
        }
        throw new IllegalArgumentException(id);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String number(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static StubServer.Response data(String json) {
        return StubServer.Response.json(200, "{\"data\":" + json + "}");
    }

    private static StubServer.Response error(int status, String message) {
        return StubServer.Response.json(status, "{\"error\":{\"message\":" + q(message) + "}}");
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
