/*
 * Stand-in for the game's server, for tests and the example host. The SDK's API server is not part
 * of this project, so this small HTTP server on 127.0.0.1 answers the account, config and storage
 * endpoints that the SDK calls, from accounts, tokens, SMS codes and stored values kept in memory.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the SDK's API paths (see com.renralix.gamesdk.net.AccountApi, app.cps.ShieldConfigManager,
 * app.advert.AdvertApi and app.bamboo.BambooApi). Answers use the SDK envelope
 * {"code":0,"message":...,"data":...}; a refused request gets HTTP 200 with the envelope
 * holding a non-zero code and the reason, so it reaches the callers' onFail. Parameters are read
 * from the URL query and the form body.
 */
public final class GameServerStub {

    /** Refusal codes, sent in the envelope's "code". */
    public static final int ERROR_BAD_REQUEST = 1000;
    public static final int ERROR_WRONG_PASSWORD = 1001;
    public static final int ERROR_WRONG_CODE = 1002;
    public static final int ERROR_BAD_TOKEN = 100001;
    public static final int ERROR_BAD_ID_CARD = 1004;
    public static final int ERROR_REGISTER_CLOSED = 1005;
    public static final int ERROR_NOT_FOUND = 1404;

    private static final DateTimeFormatter BIRTH_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** One user of the game. */
    private static final class Account {
        final int userId;
        String username = "";
        String password = "";
        String mobile = "";
        String deviceId = "";
        boolean visitor;
        String realName = "";
        int age = -1;

        Account(int userId) {
            this.userId = userId;
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 10001;
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Map<String, String>> saved = new HashMap<>();
    private final Map<String, Object> appConfig = new LinkedHashMap<>();
    private final Set<String> shieldCodes = new LinkedHashSet<>();

    private GameServerStub(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port (see {@link #port()}). */
    public static GameServerStub start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        GameServerStub stub = new GameServerStub(http);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a password account, as the game's own sign-up would. */
    public synchronized void addAccount(String username, String password) {
        Account account = newAccount();
        account.username = username;
        account.password = password;
    }

    /** The last SMS code sent to this phone, or null; what the phone's inbox would show. */
    public synchronized String lastCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Sets a value that /appConfig/get returns under "data". */
    public synchronized void putAppConfig(String key, Object value) {
        appConfig.put(key, value);
    }

    /** Adds a code to the list that /lvmeng/shield/sdk returns. */
    public synchronized void addShieldCode(String code) {
        shieldCodes.add(code);
    }

    /** The key/values last stored through /tg/save for this device id (did), or null. */
    public synchronized Map<String, String> savedValues(String deviceId) {
        Map<String, String> values = saved.get(deviceId);
        return values == null ? null : new LinkedHashMap<>(values);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            Map<String, String> params = readParams(exchange);
            synchronized (this) {
                answer = route(exchange.getRequestURI().getPath(), params);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = envelope(refusal.code, refusal.getMessage(), null);
        } catch (JSONException | RuntimeException e) {
            status = 500;
            answer = envelope(500, String.valueOf(e), null);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/appConfig/get":
                return ok(new JSONObject(appConfig));
            case "/api/douyin/v1/client_event/upload_event/": { // the open SDK's event packs
                received.computeIfAbsent(path, k -> new java.util.ArrayList<>()).add(new LinkedHashMap<>(p));
                boolean hasEvents = new JSONArray(p.getOrDefault("events", "[]")).length() > 0;
                return new JSONObject().put("status_code", hasEvents ? 0 : 1)
                        .put("status_message", hasEvents ? "success" : "no events");
            }
            case "/lvmeng/shield/sdk": {
                JSONArray list = new JSONArray();
                for (String code : shieldCodes) {
                    list.put(new JSONObject().put("shield_code", code));
                }
                return ok(list);
            }
            case "/login":
                // A channel's login record carries "gaid" and the channel login as "data".
                return p.containsKey("gaid") ? loginRecord(p) : passwordLogin(p);
            case "/login/visitor":
                return visitorLogin(p);
            case "/code/send":
            case "/code/bind":
                return sendCode(p);
            case "/lvmeng/mobile/login":
                return mobileLogin(p);
            case "/lvmeng/login/validate":
                return ok(userJson(tokenAccount(p), p.get("token")));
            case "/user/realauth":
                return realNameAuth(p);
            case "/bind/mobile":
                return bindMobile(p);
            case "/tg/save": {
                Map<String, String> values = saved.computeIfAbsent(p.getOrDefault("did", ""),
                        k -> new LinkedHashMap<>());
                values.putAll(p);
                return ok(new JSONObject());
            }
            case "/lvmeng/login/rapidAuth":
            case "/login/weixin":
            case "/login/qq":
                return otherLogin(path, p);
            case "/sns/oauth2/access_token":
                return weixinToken(p);
            case "/order/create":
            case "/storage/set":
            case "/storage/get":
            case "/user/erase":
            case "/user/inherit":
            case "/lvmeng/third/bind/list":
            case "/customer/complaint/home":
            case "/sns/oauth2/refresh_token":
                return gameRoute(path, p);
            case "/user/playLog/get":
            case "/user/playLog/add":
                return playLog(path, p);
            case "/qrcode/get":
            case "/qrcode/save":
                return qrRoute(path, p);
            case "/lvmeng/pay/channel/list":
            case "/pay/order/query":
            case "/order/query":
                return payRoute(path, p);
            case "/analytics/event/report":
            case "/ks/event":
            case "/device/active":
            case "/log/error":
            case "/douyin/order/check":
            case "/gdt/order/check":
                return advertRoute(path, p);
            default:
                if (path.startsWith("/lvmeng/pay/order/create/")) {
                    return payRoute(path, p);
                }
                throw new Refusal(404, ERROR_NOT_FOUND, "no such path: " + path);
        }
    }

    // ---- One-key carrier login and third-party logins ----

    /** Code of a login refused because the account is in its cooling-off period. */
    public static final int ERROR_COOLING_OFF = 1201;
    private final Map<String, String> carrierTokens = new HashMap<>();
    private final Set<String> coolingOff = new LinkedHashSet<>();
    private final Map<String, Account> openIdUsers = new HashMap<>();

    /** The number the carrier confirms for a one-key token (what the carrier's server would tell). */
    public synchronized void addCarrierToken(String token, String mobile) {
        carrierTokens.put(token, mobile);
    }

    /** Puts the phone's account into cooling-off: one-key logins get 1201 until one reactivates. */
    public synchronized void setCoolingOff(String mobile) {
        coolingOff.add(mobile);
    }

    /**
     * rapidAuth: the carrier token gives the number, then as /lvmeng/mobile/login (reactivate=true
     * ends a cooling-off). weixin and qq: one account per open_id, given an access_token.
     */
    private JSONObject otherLogin(String path, Map<String, String> p) throws JSONException {
        Account user = null;
        if (path.equals("/lvmeng/login/rapidAuth")) {
            String mobile = carrierTokens.get(p.getOrDefault("token", ""));
            if (mobile == null || p.getOrDefault("rapid_app_id", "").isEmpty()) {
                throw new Refusal(200, ERROR_BAD_TOKEN, "carrier token is invalid");
            }
            if (coolingOff.contains(mobile) && !Boolean.parseBoolean(p.get("reactivate"))) {
                throw new Refusal(200, ERROR_COOLING_OFF, "account is in its cooling-off period");
            }
            coolingOff.remove(mobile);
            for (Account account : accounts.values()) {
                if (mobile.equals(account.mobile)) {
                    user = account;
                }
            }
            if (user == null) {
                if (Boolean.parseBoolean(p.get("is_close_register"))) {
                    throw new Refusal(200, ERROR_REGISTER_CLOSED, "registration is closed");
                }
                user = newAccount();
                user.mobile = mobile;
            }
        } else {
            String openId = p.getOrDefault("open_id", "");
            if (openId.isEmpty() || p.getOrDefault("access_token", "").isEmpty()) {
                throw new Refusal(200, ERROR_BAD_REQUEST, "access_token or open_id is missing");
            }
            user = openIdUsers.computeIfAbsent(path + ":" + openId, k -> newAccount());
        }
        return ok(userJson(user, newToken(user)));
    }

    private final Map<String, String> weixinCodes = new HashMap<>();

    /** The WeChat user behind an auth code that WeChat hands the app (what WeChat's server knows). */
    public synchronized void addWeixinCode(String code, String openId) {
        weixinCodes.put(code, openId);
    }

    /**
     * WeChat's code-for-token exchange (wx_api_url): answers as WeChat does, without the envelope:
     * {access_token, expires_in, refresh_token, openid, scope}, or {errcode, errmsg}. A code works
     * once; appid and secret must be sent.
     */
    private JSONObject weixinToken(Map<String, String> p) throws JSONException {
        // A code here is taken once but has no time limit, and any non-empty appid and secret
        // pass; WeChat also lets a code lapse after ten minutes and checks that the appid and
        // secret belong together.
        String openId = weixinCodes.remove(p.getOrDefault("code", ""));
        // A missing secret gets 41002 here, the same as a missing appid; WeChat answers 41004 for
        // a missing secret.
        if (p.getOrDefault("appid", "").isEmpty() || p.getOrDefault("secret", "").isEmpty()) {
            return new JSONObject().put("errcode", 41002).put("errmsg", "appid or secret missing");
        }
        if (openId == null || !"authorization_code".equals(p.get("grant_type"))) {
            return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
        }
        // The access_token made here is not stored, so no path checks it later or lets it lapse
        // after the 7200 seconds it reports, as WeChat's token does.
        return new JSONObject().put("access_token", "wx-access-" + random.nextInt(1_000_000))
                .put("expires_in", 7200).put("refresh_token", newWeixinRefresh(openId))
                .put("openid", openId).put("scope", "snsapi_userinfo");
    }

    // ---- Pre-order, storage, erase, inherit, bindings, complaints, WeChat refresh ----

    private final Map<String, String> storage = new HashMap<>();
    private final Map<String, Account> inheritCodes = new HashMap<>();
    private final Set<Integer> complaintReplies = new LinkedHashSet<>();
    private final Map<String, String> weixinRefresh = new HashMap<>();

    /** Gives the account an inherit code, as the game shows its owner; the code works once. */
    public synchronized String addInheritCode(int userId) {
        String code = Long.toHexString(random.nextLong()).toUpperCase();
        inheritCodes.put(code, accounts.get(userId));
        return code;
    }

    /** Customer service answers the user's complaint: the complaint home then has a new reply. */
    public synchronized void replyToComplaint(int userId) {
        complaintReplies.add(userId);
    }

    private static int intParam(Map<String, String> p, String name) {
        try {
            return Integer.parseInt(p.getOrDefault(name, ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String newWeixinRefresh(String openId) {
        String refresh = "wx-refresh-" + Long.toHexString(random.nextLong());
        weixinRefresh.put(refresh, openId);
        return refresh;
    }

    /**
     * order/create: the Bamboo order of the logged-in user (user_id), answered as the fields of
     * the Renralix payment {cp_order_id (the Bamboo order id), item_id, item, money, num, custom,
     * notify_url, ts, sign, server_id, role_id, role_name}. storage: values per app_id and key.
     * erase: removes the account of user_id and channel_user_id. inherit: takes a code of
     * addInheritCode. bind/list and complaint/home: the token's user's third-party logins
     * {third_plat, open_id} and whether a reply is new. refresh_token: answers as WeChat,
     * without the envelope.
     */
    private JSONObject gameRoute(String path, Map<String, String> p) throws JSONException {
        Account user = accounts.get(intParam(p, "user_id"));
        String key = p.getOrDefault("app_id", "") + ":" + p.getOrDefault("key", "");
        switch (path) {
            case "/order/create": {
                if (user == null) {
                    throw new Refusal(200, ERROR_BAD_TOKEN, "user is not logged in");
                }
                int money = intParam(p, "money");
                if (p.getOrDefault("cp_order_id", "").isEmpty() || money <= 0) {
                    throw new Refusal(200, ERROR_BAD_REQUEST, "cp_order_id or money is missing");
                }
                String orderId = String.format("B%08d", nextOrderId++);
                return ok(new JSONObject().put("cp_order_id", orderId).put("item_id", p.get("item_id"))
                        .put("item", p.getOrDefault("item_name", "")).put("money", money).put("num", 1)
                        .put("custom", p.getOrDefault("extra", "")).put("notify_url", p.get("notify_url"))
                        .put("ts", System.currentTimeMillis() / 1000L).put("sign", Long.toHexString(random.nextLong()))
                        .put("server_id", p.get("server_id")).put("role_id", p.get("role_id"))
                        .put("role_name", p.getOrDefault("role_name", "")));
            }
            case "/storage/set":
            case "/storage/get":
                if (p.getOrDefault("key", "").isEmpty()) {
                    throw new Refusal(200, ERROR_BAD_REQUEST, "key is missing");
                }
                if (path.endsWith("/set")) {
                    storage.put(key, p.getOrDefault("value", ""));
                    return ok(new JSONObject());
                }
                if (!storage.containsKey(key)) {
                    throw new Refusal(200, ERROR_NOT_FOUND, "nothing stored under " + p.get("key"));
                }
                return ok(new JSONObject().put("key", p.get("key")).put("value", storage.get(key)));
            case "/user/erase":
                if (user == null || !String.valueOf(user.userId).equals(p.get("channel_user_id"))) {
                    throw new Refusal(200, ERROR_BAD_REQUEST, "no such user");
                }
                accounts.remove(user.userId);
                tokens.values().removeIf(account -> account == user);
                openIdUsers.values().removeIf(account -> account == user);
                return ok(new JSONObject());
            case "/user/inherit":
                if (inheritCodes.remove(p.getOrDefault("inherit_id", "")) == null) {
                    throw new Refusal(200, ERROR_WRONG_CODE, "no such inherit code");
                }
                return ok(new JSONObject());
            case "/lvmeng/third/bind/list": {
                Account owner = tokenAccount(p);
                if (owner != user) {
                    throw new Refusal(200, ERROR_BAD_TOKEN, "token is not the user's");
                }
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Account> login : openIdUsers.entrySet()) {
                    if (login.getValue() == owner) {
                        String[] platAndId = login.getKey().substring("/login/".length()).split(":", 2);
                        list.put(new JSONObject().put("third_plat", platAndId[0]).put("open_id", platAndId[1]));
                    }
                }
                return ok(list);
            }
            case "/customer/complaint/home":
                return ok(new JSONObject().put("has_new_reply", complaintReplies.contains(tokenAccount(p).userId)));
            default: {
                // A refresh_token stored by newWeixinRefresh never lapses here, whereas WeChat
                // ends a refresh_token after 30 days.
                String openId = weixinRefresh.get(p.getOrDefault("refresh_token", ""));
                if (p.getOrDefault("appid", "").isEmpty()) {
                    return new JSONObject().put("errcode", 41002).put("errmsg", "appid missing");
                }
                if (openId == null || !"refresh_token".equals(p.get("grant_type"))) {
                    return new JSONObject().put("errcode", 40030).put("errmsg", "invalid refresh_token");
                }
                return new JSONObject().put("access_token", "wx-access-" + random.nextInt(1_000_000))
                        .put("expires_in", 7200).put("refresh_token", p.get("refresh_token"))
                        .put("openid", openId).put("scope", "snsapi_userinfo");
            }
        }
    }

    // ---- QR code login of another device ----

    /** Code of a QR code that was already used to log in. */
    public static final int ERROR_QR_USED = 100015;
    /** Code of a QR code that has expired. */
    public static final int ERROR_QR_EXPIRED = 100016;

    /** One QR code shown by a device that waits to be logged in. */
    private static final class QrCode {
        final String deviceId;
        final String deviceMode;
        final String ts = String.valueOf(System.currentTimeMillis() / 1000L);
        final String nonce;
        boolean scanned;
        boolean expired;
        Account user;

        QrCode(String deviceId, String deviceMode, String nonce) {
            this.deviceId = deviceId;
            this.deviceMode = deviceMode;
            this.nonce = nonce;
        }
    }

    private final Map<String, QrCode> qrCodes = new LinkedHashMap<>();

    /** Shows a QR code on a device (deviceMode names it); returns the text of the code. */
    public synchronized String addQrCode(String deviceMode) {
        String key = "qr-" + Long.toHexString(random.nextLong());
        qrCodes.put(key, new QrCode("dev-" + qrCodes.size(), deviceMode, Long.toHexString(random.nextLong())));
        return key;
    }

    /** Lets the QR code expire: get and save answer 100016. */
    public synchronized void expireQrCode(String key) {
        qrCodes.get(key).expired = true;
    }

    /** The user id the QR code's device was logged in as, or -1. */
    public synchronized int qrCodeUser(String key) {
        QrCode code = qrCodes.get(key);
        return code == null || code.user == null ? -1 : code.user.userId;
    }

    /**
     * get (key): data {device_id, device_mode, ts, nonce}. save (device_id, ts, nonce): marks the
     * code scanned; with a token it logs the device in as the token's user, once.
     */
    private JSONObject qrRoute(String path, Map<String, String> p) throws JSONException {
        QrCode code = null;
        if (path.equals("/qrcode/get")) {
            code = qrCodes.get(p.getOrDefault("key", ""));
        } else {
            for (QrCode candidate : qrCodes.values()) {
                if (candidate.deviceId.equals(p.get("device_id")) && candidate.nonce.equals(p.get("nonce"))
                        && candidate.ts.equals(p.get("ts"))) {
                    code = candidate;
                }
            }
        }
        if (code == null) {
            throw new Refusal(200, ERROR_NOT_FOUND, "no such QR code");
        }
        if (code.user != null) {
            throw new Refusal(200, ERROR_QR_USED, "QR code already used");
        }
        if (code.expired) {
            throw new Refusal(200, ERROR_QR_EXPIRED, "QR code expired");
        }
        if (path.equals("/qrcode/get")) {
            return ok(new JSONObject().put("device_id", code.deviceId).put("device_mode", code.deviceMode)
                    .put("ts", code.ts).put("nonce", code.nonce));
        }
        if (p.containsKey("token")) {
            if (!code.scanned) {
                throw new Refusal(200, ERROR_BAD_REQUEST, "QR code not scanned");
            }
            code.user = tokenAccount(p);
        } else {
            code.scanned = true;
        }
        return ok(new JSONObject());
    }

    // ---- Payment: channel list, order create and order query ----

    /** One order made through /lvmeng/pay/order/create. */
    private static final class Order {
        final String orderId;
        final String cpOrderId;
        final String channel;
        final int money;
        boolean paid;

        Order(String orderId, String cpOrderId, String channel, int money) {
            this.orderId = orderId;
            this.cpOrderId = cpOrderId;
            this.channel = channel;
            this.money = money;
        }
    }

    private final Map<String, String> payChannels = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Set<String> paidCpOrders = new LinkedHashSet<>();
    private int nextOrderId = 1;

    {
        payChannels.put("alipay", "支付宝");
        payChannels.put("wxpay", "微信支付");
    }

    /** Replaces the channels /lvmeng/pay/channel/list offers (names such as alipay_app, wxpay). */
    public synchronized void setPayChannels(String... names) {
        payChannels.clear();
        for (String name : names) {
            payChannels.put(name, name);
        }
    }

    /** Marks a game order as paid (as the payment provider would): create then answers "success". */
    public synchronized void markPaid(String cpOrderId) {
        paidCpOrders.add(cpOrderId);
        for (Order order : orders.values()) {
            if (order.cpOrderId.equals(cpOrderId)) {
                order.paid = true;
            }
        }
    }

    /** The last order created, as {order_id, cp_order_id, channel, money}, or null. */
    public synchronized Map<String, String> lastOrder() {
        Order last = null;
        for (Order order : orders.values()) {
            last = order;
        }
        if (last == null) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("order_id", last.orderId);
        map.put("cp_order_id", last.cpOrderId);
        map.put("channel", last.channel);
        map.put("money", String.valueOf(last.money));
        return map;
    }

    /**
     * Channel list: data.list of {name, title, icon}. Create: data {order_id, rsp}, where rsp is
     * "success" for a paid order, the WeChat PayReq JSON for wxpay_app, the Alipay order string for
     * alipay_app, and the H5 page URL otherwise. Query (/pay/order/query and the bamboo
     * /order/query): data {order_id, is_pay, status, state} (state 2 paid, 1 waiting).
     */
    private JSONObject payRoute(String path, Map<String, String> p) throws JSONException {
        if (path.equals("/lvmeng/pay/channel/list")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> channel : payChannels.entrySet()) {
                list.put(new JSONObject().put("name", channel.getKey()).put("title", channel.getValue())
                        .put("icon", channel.getKey()));
            }
            return ok(new JSONObject().put("list", list));
        }
        if (path.startsWith("/lvmeng/pay/order/create/")) {
            String channel = path.substring("/lvmeng/pay/order/create/".length());
            String cpOrderId = p.getOrDefault("cp_order_id", "");
            int money;
            try {
                money = Integer.parseInt(p.getOrDefault("money", ""));
            } catch (NumberFormatException e) {
                money = 0;
            }
            if (!payChannels.containsKey(channel) || !channel.equals(p.get("pay_channel"))) {
                throw new Refusal(200, ERROR_BAD_REQUEST, "unknown pay channel: " + channel);
            }
            if (cpOrderId.isEmpty() || money <= 0) {
                throw new Refusal(200, ERROR_BAD_REQUEST, "cp_order_id or money is missing");
            }
            Order order = new Order(String.format("P%08d", nextOrderId++), cpOrderId, channel, money);
            order.paid = paidCpOrders.contains(cpOrderId);
            orders.put(order.orderId, order);
            String rsp;
            if (order.paid) {
                rsp = "success";
            } else if (channel.equals("wxpay_app")) {
                // The prepayid and sign are made up here, so WeChat Pay would not accept this
                // PayReq; WeChat Pay issues the prepay id and checks the signature over these
                // fields.
                rsp = new JSONObject().put("appid", "wx_test_app").put("partnerid", "1900000109")
                        .put("prepayid", "wx" + order.orderId).put("package", "Sign=WXPay")
                        .put("noncestr", Long.toHexString(random.nextLong()))
                        .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L))
                        .put("sign", Long.toHexString(random.nextLong())).toString();
            } else if (channel.equals("alipay_app")) {
                // The sign is random hex, so Alipay would refuse this order string, since it
                // checks the signature of what it is given.
                rsp = "app_id=test_alipay_app&out_trade_no=" + order.orderId + "&total_amount="
                        + String.format("%d.%02d", money / 100, money % 100) + "&sign=" + Long.toHexString(random.nextLong());
            } else {
                rsp = "http://127.0.0.1:" + port() + "/pay/h5?order_id=" + order.orderId;
            }
            return ok(new JSONObject().put("order_id", order.orderId).put("rsp", rsp));
        }
        // The bamboo /order/query is sent the game's order id (PaymentLauncher), the H5 query ours.
        String id = p.getOrDefault("order_id", "");
        Order order = orders.get(id);
        for (Order each : orders.values()) {
            if (order == null && each.cpOrderId.equals(id)) {
                order = each;
            }
        }
        if (order == null) {
            throw new Refusal(200, ERROR_NOT_FOUND, "no such order");
        }
        return ok(new JSONObject().put("order_id", order.orderId).put("cp_order_id", order.cpOrderId)
                .put("is_pay", order.paid ? 1 : 0).put("status", order.paid ? 2 : 0)
                .put("state", order.paid ? 2 : 1));
    }

    // ---- Play log for the anti-addiction check ----

    /** Minutes a minor may play a day, sent as "play_limit". */
    private static final int PLAY_LIMIT_MINUTES = 60;
    private LocalDateTime playClock;
    private boolean holiday;
    private int playAgeLimit;
    private final Map<Integer, Map<LocalDate, Integer>> playMinutes = new HashMap<>();

    /** Fixes the server's clock and whether that day is a public holiday; null clock = real time. */
    public synchronized void setPlayClock(LocalDateTime clock, boolean isHoliday) {
        playClock = clock;
        holiday = isHoliday;
    }

    /** The game's minimum age ("play_age_limit"); 0 = no minimum. */
    public synchronized void setPlayAgeLimit(int age) {
        playAgeLimit = age;
    }

    /**
     * get: the user's play status; add: one more minute played, then the status. "weekDay" is
     * 1 (Monday) to 7, "now" the hour, "sum"/"num" the minutes played today / this month. A get
     * without a token (app.bamboo.BambooApi's) answers the clock part only.
     */
    private JSONObject playLog(String path, Map<String, String> p) throws JSONException {
        LocalDateTime now = playClock == null ? LocalDateTime.now() : playClock;
        if (path.endsWith("/get") && !p.containsKey("token")) {
            return ok(new JSONObject()
                    .put("now", now.getHour())
                    .put("weekDay", now.getDayOfWeek().getValue())
                    .put("is_holiday", holiday));
        }
        Account user = tokenAccount(p);
        Map<LocalDate, Integer> days = playMinutes.computeIfAbsent(user.userId, k -> new HashMap<>());
        if (path.endsWith("/add")) {
            days.merge(now.toLocalDate(), 1, Integer::sum);
        }
        int month = 0;
        for (Map.Entry<LocalDate, Integer> day : days.entrySet()) {
            if (day.getKey().getYear() == now.getYear() && day.getKey().getMonth() == now.getMonth()) {
                month += day.getValue();
            }
        }
        return ok(new JSONObject()
                .put("user_id", user.userId)
                .put("age", Math.max(user.age, 0))
                .put("is_real_auth", user.age >= 0 ? 1 : 0)
                .put("sum", days.getOrDefault(now.toLocalDate(), 0))
                .put("num", month)
                .put("play_limit", PLAY_LIMIT_MINUTES)
                .put("now", now.getHour())
                .put("weekDay", now.getDayOfWeek().getValue())
                .put("is_holiday", holiday)
                .put("play_age_limit", playAgeLimit));
    }

    // ---- Advert reports, order check, device activation and error logs ----

    private final Map<String, java.util.List<Map<String, String>>> received = new HashMap<>();
    private final Map<String, JSONObject> orderChecks = new HashMap<>();
    private final Map<String, Long> activatedDevices = new HashMap<>();
    private Long serverTimeMs;

    /** The parameters of each request received on this path, oldest first. */
    public synchronized java.util.List<Map<String, String>> received(String path) {
        return new java.util.ArrayList<>(received.getOrDefault(path, new java.util.ArrayList<>()));
    }

    /**
     * What the order check answers for this cp order id: status 1 lets the purchase be attributed,
     * money is the amount the server counts. An order not set here gets empty data.
     */
    public synchronized void setOrderCheck(String orderId, int status, int money) {
        try {
            orderChecks.put(orderId, new JSONObject().put("status", status).put("money", money));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fixes the time /device/active reports as the server's; null = real time. */
    public synchronized void setServerTime(Long epochMs) {
        serverTimeMs = epochMs;
    }

    private JSONObject advertRoute(String path, Map<String, String> p) throws JSONException {
        received.computeIfAbsent(path, k -> new java.util.ArrayList<>()).add(new LinkedHashMap<>(p));
        switch (path) {
            case "/douyin/order/check":
            case "/gdt/order/check": {
                JSONObject check = orderChecks.get(p.getOrDefault("order_id", ""));
                return ok(check == null ? new JSONObject() : new JSONObject(check.toString()));
            }
            case "/device/active": {
                String deviceId = p.getOrDefault("device_id", "");
                if (deviceId.isEmpty()) {
                    throw new Refusal(200, ERROR_BAD_REQUEST, "device_id is missing");
                }
                long now = serverTimeMs != null ? serverTimeMs : System.currentTimeMillis();
                long active = activatedDevices.computeIfAbsent(deviceId, k -> now);
                return ok(new JSONObject().put("server_ms", now).put("device_active_ms", active));
            }
            default:
                return ok(new JSONObject());
        }
    }

    // ---- The channel's login record ----

    /**
     * The login record a channel sends after its own login: "data" is the channel login
     * {app_id, uid, token}; a token of this server gives the Bamboo user of that account.
     */
    private JSONObject loginRecord(Map<String, String> p) throws JSONException {
        JSONObject login = new JSONObject(p.getOrDefault("data", "{}"));
        Account account = tokens.get(login.optString("token"));
        if (account == null || !String.valueOf(account.userId).equals(login.optString("uid"))) {
            throw new Refusal(200, ERROR_BAD_TOKEN, "token is invalid or expired");
        }
        return ok(new JSONObject()
                .put("user_id", account.userId)
                .put("token", login.getString("token"))
                .put("open_id", String.valueOf(account.userId))
                .put("channel_user_id", String.valueOf(account.userId))
                .put("extra", "")
                .put("is_new", false)
                .put("ctime", System.currentTimeMillis() / 1000L));
    }

    private JSONObject passwordLogin(Map<String, String> p) throws JSONException {
        String username = p.getOrDefault("username", "");
        for (Account account : accounts.values()) {
            if (!account.visitor && !username.isEmpty() && username.equals(account.username)) {
                if (!account.password.equals(p.getOrDefault("password", ""))) {
                    break;
                }
                return ok(userJson(account, newToken(account)));
            }
        }
        throw new Refusal(200, ERROR_WRONG_PASSWORD, "wrong username or password");
    }

    /** One visitor account per device id. */
    private JSONObject visitorLogin(Map<String, String> p) throws JSONException {
        String did = p.getOrDefault("did", "");
        if (did.isEmpty()) {
            throw new Refusal(200, ERROR_BAD_REQUEST, "did is missing");
        }
        Account visitor = null;
        for (Account account : accounts.values()) {
            if (account.visitor && did.equals(account.deviceId)) {
                visitor = account;
            }
        }
        if (visitor == null) {
            visitor = newAccount();
            visitor.visitor = true;
            visitor.deviceId = did;
        }
        return ok(userJson(visitor, newToken(visitor)));
    }

    private JSONObject sendCode(Map<String, String> p) throws JSONException {
        String mobile = mobile(p);
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        return ok(new JSONObject());
    }

    /** Logs in by phone and SMS code; an unknown phone is registered unless is_close_register. */
    private JSONObject mobileLogin(Map<String, String> p) throws JSONException {
        String mobile = mobile(p);
        checkCode(mobile, p.get("code"));
        Account user = null;
        for (Account account : accounts.values()) {
            if (mobile.equals(account.mobile)) {
                user = account;
            }
        }
        if (user == null) {
            if (Boolean.parseBoolean(p.get("is_close_register"))) {
                throw new Refusal(200, ERROR_REGISTER_CLOSED, "registration is closed");
            }
            user = newAccount();
            user.mobile = mobile;
        }
        return ok(userJson(user, newToken(user)));
    }

    /** Takes the age from the birth date in digits 7 to 14 of an 18-character id card. */
    private JSONObject realNameAuth(Map<String, String> p) throws JSONException {
        Account user = tokenAccount(p);
        String idCard = p.getOrDefault("idcard", "");
        String name = p.getOrDefault("realname", "");
        int age;
        try {
            if (name.isEmpty() || !idCard.matches("\\d{17}[\\dXx]")) {
                throw new IllegalArgumentException();
            }
            LocalDate birth = LocalDate.parse(idCard.substring(6, 14), BIRTH_DATE);
            age = Period.between(birth, LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            throw new Refusal(200, ERROR_BAD_ID_CARD, "invalid name or id card");
        }
        user.realName = name;
        user.age = age;
        return ok(userJson(user, p.get("token")));
    }

    private JSONObject bindMobile(Map<String, String> p) throws JSONException {
        Account user = tokenAccount(p);
        String mobile = mobile(p);
        checkCode(mobile, p.get("code"));
        user.mobile = mobile;
        return ok(userJson(user, p.get("token")));
    }

    private Account newAccount() {
        Account account = new Account(nextUserId++);
        accounts.put(account.userId, account);
        return account;
    }

    private String newToken(Account account) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, account);
        return token;
    }

    private Account tokenAccount(Map<String, String> p) {
        Account account = tokens.get(p.getOrDefault("token", ""));
        if (account == null) {
            throw new Refusal(200, ERROR_BAD_TOKEN, "token is invalid or expired");
        }
        return account;
    }

    private static String mobile(Map<String, String> p) {
        String mobile = p.getOrDefault("mobile", "");
        if (!mobile.matches("1\\d{10}")) {
            throw new Refusal(200, ERROR_BAD_REQUEST, "invalid mobile number");
        }
        return mobile;
    }

    /** A code is good once: it is used up by the login or bind that gives it back. */
    private void checkCode(String mobile, String code) {
        if (code == null || !code.equals(smsCodes.get(mobile))) {
            throw new Refusal(200, ERROR_WRONG_CODE, "wrong verification code");
        }
        smsCodes.remove(mobile);
    }

    /** The user shape that SdkUtils.parseUserInfo and RealNameUtils read from "data". */
    private static JSONObject userJson(Account account, String token) throws JSONException {
        JSONObject user = new JSONObject()
                .put("user_id", account.userId)
                .put("username", account.username)
                .put("token", token)
                .put("open_id", String.valueOf(account.userId))
                .put("mobile", account.mobile)
                .put("device_id", account.deviceId)
                .put("isVistor", account.visitor)
                .put("is_login", true)
                .put("login_time", (int) (System.currentTimeMillis() / 1000L))
                .put("realname", account.realName)
                .put("realauth", account.age >= 0 ? 1 : 0);
        if (account.age >= 0) {
            user.put("age", account.age);
        }
        return user;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return envelope(0, "success", data);
    }

    private static JSONObject envelope(int code, String message, Object data) {
        try {
            JSONObject json = new JSONObject().put("code", code).put("message", message);
            return data == null ? json : json.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Query, form and JSON-object body parameters; a later value for the same key wins. */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = readAll(exchange.getRequestBody());
        if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(body, params);
        } else if (type.startsWith("application/json") && body.trim().startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, String.valueOf(json.get(key)));
            }
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    /** Some common parameters are sent unencoded; those that do not decode are kept as sent. */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return text;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A refused request: HTTP status, envelope code and reason. */
    private static final class Refusal extends RuntimeException {
        final int status;
        final int code;

        Refusal(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
