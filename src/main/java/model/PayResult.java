/*
 * Immutable description of a paid order, created through one of three constructors and turned into
 * JSON by getSummary. The two shorter constructors delegate to the full one, leaving itemName and
 * paymentMethod null and coin 0. Only cpOrderId, orderId and the summary can be read from outside;
 * the other fields reach callers only inside that JSON.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

import log.Logger;

/**
 * The order a payment outcome is about, in the column order of OrderDbHelper: cpOrderId (the
 * SDK's order id), gameCpOrderId (the game's own order id), orderId (the payment order number),
 * extra, currency, itemId, itemName, roleId, serverId, money, coin and paymentMethod.
 */
public class PayResult {

    private final String cpOrderId;
    private final String gameCpOrderId;
    private final String orderId;
    private final String extra;
    private final String currency;
    private final String itemId;
    private final String itemName;
    private final String roleId;
    private final String serverId;
    /**
     * Whole amount as passed; getSummary writes it as a JSON number and nothing here scales it.
     */
    private final int money;
    private final int coin;
    private final String paymentMethod;

    public PayResult(String cpOrderId, String gameCpOrderId, String orderId, String extra,
                     String currency, String itemId, String itemName, String roleId,
                     String serverId, int money, int coin, String paymentMethod) {
        this.cpOrderId = cpOrderId;
        this.gameCpOrderId = gameCpOrderId;
        this.orderId = orderId;
        this.extra = extra;
        this.currency = currency;
        this.itemId = itemId;
        this.itemName = itemName;
        this.roleId = roleId;
        this.serverId = serverId;
        this.money = money;
        this.coin = coin;
        this.paymentMethod = paymentMethod;
    }

    /** Without item name, coin and payment method, which stay null and 0. */
    public PayResult(String cpOrderId, String gameCpOrderId, String orderId, String extra,
                     String currency, String itemId, String roleId, String serverId, int money) {
        this(cpOrderId, gameCpOrderId, orderId, extra, currency, itemId, null, roleId, serverId,
                money, 0, null);
    }

    /**
     * Also without a separate game order id: cpOrderId stands for it, as when PaymentInfo has no
     * productId.
     */
    public PayResult(String cpOrderId, String orderId, String extra, String currency,
                     String itemId, String roleId, String serverId, int money) {
        // cpOrderId fills both the SDK and the game order id, so getSummary's cp_order_id and
        // game_cp_order_id carry the same value.
        this(cpOrderId, cpOrderId, orderId, extra, currency, itemId, null, roleId, serverId,
                money, 0, null);
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * All fields as a JSON object string (keys as in the order table, e.g. "cp_order_id",
     * "order_id", "money"); null values are left out.
     */
    public String getSummary() {
        // Traced for a result from the eight-argument constructor: cp_order_id and
        // game_cp_order_id are equal, money is a number, coin is 0, and item_name and
        // payment_method are absent, since put with a null value removes the key.
        JSONObject json = new JSONObject();
        try {
            json.put("cp_order_id", cpOrderId);
            json.put("game_cp_order_id", gameCpOrderId);
            json.put("order_id", orderId);
            json.put("extra", extra);
            json.put("currency", currency);
            json.put("item_id", itemId);
            json.put("item_name", itemName);
            json.put("role_id", roleId);
            json.put("server_id", serverId);
            json.put("money", money);
            json.put("coin", coin);
            json.put("payment_method", paymentMethod);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        return json.toString();
    }
}
