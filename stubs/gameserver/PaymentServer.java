// Stand-in for the game's payment server, which this plug-in only talks to: a small HTTP server on
// 127.0.0.1. It issues game order ids (r=pay/google/getorderid) and accepts a delivery
// (r=pay/google/deliver) when it carries an order id issued for the purchased product.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentServer {
    // Error codes as the plug-in knows them.
    static final int ERROR_DELIVER_VERIFY_FAILED = 2;
    static final int ERROR_CAN_NOT_MAKE_ORDER = 4;

    private final HttpServer server;
    private final Map<String, String> orderItems = new ConcurrentHashMap<String, String>();
    private final AtomicInteger lastOrder = new AtomicInteger(1000);

    public PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address for UnityChatPlugin.HttpHost. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/index.php";
    }

    public void stop() {
        server.stop(0);
    }

    /** Issues a new game order id for the item. */
    public String newOrder(String item) {
        String orderId = "GO" + lastOrder.incrementAndGet();
        orderItems.put(orderId, item);
        return orderId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("r=")) {
                route = URLDecoder.decode(pair.substring(2), "utf-8");
            }
        }
        int status = 200;
        JSONObject reply = new JSONObject();
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), "utf-8"));
            if (route.equals("pay/google/getorderid")) {
                String item = request.optString("item");
                if (item.isEmpty()) {
                    reply.put("error_code", ERROR_CAN_NOT_MAKE_ORDER);
                } else {
                    reply.put("error_code", 0).put("orderId", newOrder(item)).put("item", item);
                }
            } else if (route.equals("pay/google/deliver")) {
                String productId = new JSONObject(request.getString("purchaseData")).optString("productId");
                String orderId = request.optString("obfuscatedAccountId");
                if (!productId.isEmpty() && productId.equals(orderItems.get(orderId))) {
                    reply.put("error_code", 0).put("remark", orderId);
                } else {
                    reply.put("error_code", ERROR_DELIVER_VERIFY_FAILED);
                }
            } else {
                status = 404;
            }
        } catch (JSONException e) {
            status = 400;
        }
        System.out.println("PaymentServer: r=" + route + " answers " + status + " " + reply);
        byte[] body = reply.toString().getBytes("utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
