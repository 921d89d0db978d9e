// Stand-in of the SDK's server (sign-in, billing, ad and stats service) for tests and the example.
// Plain JDK HttpServer on 127.0.0.1; keeps just the state the SDK's branches need.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SdkServer {
    private static final String JSON = "application/json; charset=utf-8";

    private static final class User {
        final String id, name, pwd;
        User(String id, String name, String pwd) { this.id = id; this.name = name; this.pwd = pwd; }
    }

    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> log = new HashMap<>();
    private final Map<String, User> quickByDevice = new HashMap<>();
    private final Map<String, User> byEmail = new HashMap<>();
    private User facebookUser;
    private int userSeq, oidSeq, orderSeq;
    private boolean paid, exchangeOffer;
    private String payUrl;

    private SdkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                try { send(ex, 500, JSON, json(obj("code", 500, "msg", String.valueOf(e)))); } catch (IOException ignored) { }
            } finally {
                ex.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sdk-server");
            t.setDaemon(true);
            return t;
        }));
    }

    public static SdkServer start() throws IOException {
        SdkServer s = new SdkServer();
        s.server.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + port(); }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    public synchronized List<Map<String, String>> requests(String path) {
        return new ArrayList<>(log.getOrDefault(path, new ArrayList<>()));
    }

    public synchronized Map<String, String> last(String path) {
        List<Map<String, String>> l = log.get(path);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }

    public synchronized void setPaid(boolean paid) { this.paid = paid; }
    public synchronized void setPayUrl(String url) { this.payUrl = url; }
    public synchronized void setExchangeOffer(boolean offer) { this.exchangeOffer = offer; }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        synchronized (this) {
            log.computeIfAbsent(path, k -> new ArrayList<>()).add(p);
        }
        System.out.println("[server] " + path + " " + p);
        if (path.equals("/exchange.png")) { send(ex, 200, "image/png", png()); return; }
        if (path.equals("/facebook2/login.do")) {
            send(ex, 200, "text/html; charset=utf-8", facebookPage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object answer = answer(path, p);
        if (answer == null) send(ex, 404, JSON, json(obj("code", 404, "msg", "no such path: " + path)));
        else send(ex, 200, JSON, json(answer));
    }

    private synchronized Object answer(String path, Map<String, String> p) {
        switch (path) {
            case "/ping":
            case "/v1/record_active.do":
                return obj("code", 100000);
            case "/v1/pay/gp.do":
                return obj("code", 100000, "msg", "verified");
            case "/v1/pay/appExchange.do":
                return exchangeOffer
                        ? obj("code", 100000, "data", obj("app", obj("picUrl", url() + "/exchange.png",
                                "downloadUrl", url() + "/download?app=demo")))
                        : obj("code", 100001, "msg", "no offer");
            case "/quick/reg.do": {
                User u = newUser("guest" + (userSeq + 1), UUID.randomUUID().toString().substring(0, 8));
                quickByDevice.put(p.get("deviceId"), u);
                return userAnswer(u);
            }
            case "/quick/login.do": {
                User u = quickByDevice.get(p.get("deviceId"));
                return u != null && u.pwd.equals(p.get("passwd")) ? userAnswer(u) : obj("code", 100010, "msg", "wrong password");
            }
            case "/gump/reg.do": {
                String email = p.get("email");
                if (email == null || byEmail.containsKey(email)) return obj("code", 100011, "msg", "exists");
                User u = newUser(email, p.getOrDefault("passwd", ""));
                byEmail.put(email, u);
                return userAnswer(u);
            }
            case "/gump/login.do": {
                User u = byEmail.get(p.get("email"));
                if (u == null) return obj("code", 100012, "msg", "no such user");
                return u.pwd.equals(p.get("passwd")) ? userAnswer(u) : obj("code", 100010, "msg", "wrong password");
            }
            case "/v1/pay/payments.do":
                return obj("code", 100000, "data", obj("payments", payments()));
            case "/p/pay.do": {
                if (!paid) return obj("code", 100002, "msg", "unpaid");
                Map<String, Object> r = obj("code", 100000, "msg", "paid", "oid", ++oidSeq, "extraInfo", p.get("extraInfo"));
                if (payUrl != null) r.put("url", payUrl);
                return r;
            }
            case "/v1/pay/mycard_billing_info.do": {
                String f = p.get("FactoryServiceID");
                if (f == null) return obj("code", 100000, "Table", Arrays.asList(
                        obj("FactoryServiceID", "F1", "FactoryName", "Telecom Billing"),
                        obj("FactoryServiceID", "F2", "FactoryName", "Mobile Billing"),
                        obj("FactoryServiceID", "F3", "FactoryName", "Prepaid Billing")));
                List<Object> t = new ArrayList<>();
                int[] prices = f.equals("F1") ? new int[]{150, 300, 450} : f.equals("F2") ? new int[]{50, 100} : new int[0];
                for (int i = 0; i < prices.length; i++)
                    t.add(obj("StoreProductServiceId", f + "-P" + (i + 1), "GameProductName", prices[i] + " gems (" + f + ")", "Price", prices[i]));
                return obj("code", 100000, "Table", t);
            }
            case "/v1/order/generate.do":
                return obj("code", 100000, "data", obj("orderId", p.get("payType") + "-" + (++orderSeq)));
            default:
                return null;
        }
    }

    private User newUser(String name, String pwd) {
        return new User(String.valueOf(100000 + ++userSeq), name, pwd);
    }

    private static Map<String, Object> userAnswer(User u) {
        return obj("code", 100000, "msg", "ok", "data", obj("userId", u.id, "userName", u.name,
                "password", u.pwd, "sessionKey", UUID.randomUUID().toString()));
    }

    private synchronized String facebookPage() {
        if (facebookUser == null) facebookUser = newUser("fb_user" + (userSeq + 1), UUID.randomUUID().toString());
        String args = q(facebookUser.id) + "," + q(facebookUser.name) + "," + q(UUID.randomUUID().toString());
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Facebook login</title></head>\n"
                + "<body><p>Signing in with Facebook&hellip;</p>\n"
                + "<script>sdk.closeWin(" + args + ");</script></body></html>\n";
    }

    // ---- payment catalogue ----

    private static List<Object> payments() {
        List<Object> l = new ArrayList<>();
        l.add(pay(1010005, "AltPayFragment", "USD", 4));
        l.add(pay(1010001, "AltPayFragment", "USD", 4));
        l.add(pay(1030000, "BillingFragment", "USD", 3));
        l.add(pay(1040000, "CashPayFragment", "USD", 4));
        l.add(pay(1050000, "DirectPaymentFragment", "USD", 4));
        l.add(pay(1060000, "BoaPaymentFragment", "USD", 3));
        l.add(pay(1070000, "IndomogAccountFragment", "IDR", 4));
        l.add(with(pay(1071000, "IndomogVoucherFragment", "IDR", 4), "linkedPayment", pay(1070001, "IndomogAccountFragment", "IDR", 4)));
        l.add(pay(1080000, "MolWalletFragment", "MYR", 4));
        l.add(with(pay(1081000, "MolPointFragment", "MYR", 4), "linkedPayment", pay(1080001, "MolWalletFragment", "MYR", 4)));
        l.add(pay(1090000, "MycardMemberFragment", "TWD", 4));
        l.add(with(with(pay(1091000, "MycardCardFragment", "TWD", 4),
                "memberPayment", pay(1090001, "MycardMemberFragment", "TWD", 4)),
                "billingPayment", pay(1092000, "MycardBillingFragment", "TWD", 3)));
        l.add(pay(1100000, "NganFragment", "VND", 4));
        l.add(pay(1110000, "PayProcessor", "USD", 3));
        l.add(with(with(pay(1120000, "YandexPayFragment", "RUB", 4),
                "bankPayment", pay(1120001, "YandexPayFragment", "RUB", 4)),
                "cashPayment", pay(1120002, "YandexPayFragment", "RUB", 4)));
        Map<String, Object> gp = pay(1130000, "GooglePayFragment", "USD", 6);
        gp.put("publicKey", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAstandin");
        l.add(gp);
        l.add(pay(1020000, "CodaPayFragment", "USD", 4));
        l.add(pay(1019000, "CodaPayFragment", "USD", 4));
        Map<String, Object> e2p = pay(1006000, "Easy2PayFragment", "THB", 4);
        e2p.put("merchantId", "E2P-MERCHANT-1");
        e2p.put("merchantKey", "e2p-key-0123456789");
        l.add(e2p);
        return l;
    }

    private static final int[] AMOUNTS = {10, 20, 50, 100, 200, 500};

    private static Map<String, Object> pay(int id, String ui, String currency, int nRatios) {
        List<Object> ratios = new ArrayList<>();
        for (int i = 0; i < nRatios; i++)
            ratios.add(obj("amount", AMOUNTS[i], "unit", currency, "quantity", AMOUNTS[i] * 10,
                    "name", " gems", "productId", "gem_" + (i + 1)));
        return obj("id", id, "ui", ui, "title", ui.replace("Fragment", "") + " " + id,
                "summary", "Pay with " + ui.replace("Fragment", ""), "currency", currency,
                "publicKey", "", "merchantId", "", "merchantKey", "", "ratios", ratios);
    }

    private static Map<String, Object> with(Map<String, Object> m, String key, Object value) {
        m.put(key, value);
        return m;
    }

    // ---- helpers: params, JSON, PNG, sending ----

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static byte[] json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void write(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep).append(q(String.valueOf(e.getKey()))).append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object e : (List<?>) o) { sb.append(sep); write(sb, e); sep = ","; }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o == null) {
            sb.append("null");
        } else {
            sb.append(q(o.toString()));
        }
    }

    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static byte[] png() throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) img.setRGB(x, y, 0x3399ff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
