/*
 * Mutable order description filled through setters, several of which are aliases for one field, so
 * the last call wins: setProductId("p1") then setItemId("p2") leaves getItemId returning "p2".
 * Strings start null and ints 0; ts is the only value set without a caller. No setter validates
 * its input, so range and null checks are up to the code that reads the order.
 */
package model;

/**
 * A game order to pay for. The Unity bridge uses its own names, which set the same fields:
 * productId = itemId, productName = itemName, productDesc = itemDesc, notifyUrl = callbackUrl =
 * callBackUrl, extraParams = extra, price = money, count = num. Amounts are ints as the game
 * passes them; ts is the creation time of this object in seconds.
 */
public class OrderInfo {

    private String cpOrderId;
    private String itemId;
    private String itemName;
    private String itemDesc;
    private String notifyUrl;
    private String extra;
    /**
     * The currency code as given; it is not checked against money or any list.
     */
    private String currency;
    /**
     * Stored as given; nothing here computes or checks the signature.
     */
    private String sign;
    /**
     * Free text with no fixed set of values checked here.
     */
    private String productType;
    /**
     * An int amount in whatever unit the game passes; nothing here scales it.
     */
    private int money;
    private int num;
    /**
     * coin and ratio are plain values; nothing here derives coin from money and ratio, so each
     * must be set on its own.
     */
    private int coin;
    private int ratio;
    /**
     * Any int is stored; no allowed set of pay types is checked here.
     */
    private int payType;
    /**
     * Stays 0 unless setIsTest is called.
     */
    private int isTest;
    /**
     * Integer division drops the milliseconds, e.g. 12345999 ms gives 12345 s; being final, ts
     * keeps the construction time however late the order is filled.
     */
    private final long ts = System.currentTimeMillis() / 1000;

    /**
     * Building the object fixes ts, so reusing an old instance for a new order carries over its
     * earlier ts.
     */
    public OrderInfo() {
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /** Same as {@link #setItemId(String)}. */
    public void setProductId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    /** Same as {@link #setItemName(String)}. */
    public void setProductName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    /** Same as {@link #setItemDesc(String)}. */
    public void setProductDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    /** Where the server notifies the game of the payment. */
    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    /** Same as {@link #getNotifyUrl()}. */
    public String getCallBackUrl() {
        return notifyUrl;
    }

    /** Same as {@link #setNotifyUrl(String)}. */
    public void setCallBackUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    /** Same as {@link #setNotifyUrl(String)}. */
    public void setCallbackUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /** Same as {@link #setExtra(String)}. */
    public void setExtraParams(String extra) {
        this.extra = extra;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    /** Same as {@link #setMoney(int)}. */
    public void setPrice(int money) {
        this.money = money;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    /** Same as {@link #setNum(int)}. */
    public void setCount(int num) {
        this.num = num;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public int getRatio() {
        return ratio;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    /** 1 for a test order. */
    public int getIsTest() {
        return isTest;
    }

    public void setIsTest(int isTest) {
        this.isTest = isTest;
    }

    /** Creation time of this order object, in seconds since the epoch. */
    public long getTs() {
        return ts;
    }
}
