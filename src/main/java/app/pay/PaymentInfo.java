/*
 * Carries one purchase request as mutable fields with plain getters and setters, and lets it cross
 * Android component boundaries as a Parcelable. writeToParcel flattens the twenty fields in a
 * fixed order, and the protected Parcel constructor, reached through CREATOR, reads them back in
 * that same order, so the two must stay in step. PaymentManager2 reads these fields to build
 * PayResult objects and to open the pay window for the request.
 */
package app.pay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Electronic payment of information
 */
public class PaymentInfo implements Parcelable {
    private int channelType; //通道ID
    private int quantity; //数量
    private String cpOrderId; // 游戏订单ID
    private int money;            // 购买金额
    private int serverId;     // 服务ID
    private String productDesc;     // 产品描述
    private String notifyUrl;     // 接口通知地址
    private String returnUrl;
    private String description;   // 购买描述
    private String itemName;      // 购买物品名称
    private String attach;        // 附带信息
    /**
     * Held as an int, though getCreateTime widens it to long on return.
     */
    private int createTime;       // 订单创建时间
    private String sign;
    private String payUrl;
    private String orderNo;
    private String extraInfo;
    /**
     * buildResult uses it as the second PayResult value and falls back to cpOrderId when it is
     * null or empty.
     */
    private String productId;
    private String extra;
    private int productType;//产品道具类型
    /**
     * Filled from ChannelInfo.toCallbackInfo on the pay-test path in PaymentManager2, and copied
     * into each PayResult that buildResult makes.
     */
    private String callbackInfo;

    public PaymentInfo() {
    }

    public String getPayUrl() {
        return payUrl;
    }

    /**
     * Returns the int field widened to long, so callers get the same value with no extra range.
     */
    public long getCreateTime() {
        return createTime;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setCallbackInfo(String callbackInfo) {
        this.callbackInfo = callbackInfo;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getChannelType() {
        return channelType;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public int getProductType() {
        return productType;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getAttach() {
        return attach;
    }

    public String getProductId() {
        return productId;
    }

    public String getDescription() {
        return description;
    }

    public String getItemName() {
        return itemName;
    }

    public int getMoney() {
        return money;
    }

    public String getSign() {
        return sign;
    }

    public int getServerId() {
        return serverId;
    }

    public String getCallbackInfo() {
        return callbackInfo;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(channelType);
        dest.writeInt(quantity);
        dest.writeString(orderNo);
        dest.writeInt(money);
        dest.writeInt(serverId);
        dest.writeString(cpOrderId);
        dest.writeString(notifyUrl);
        dest.writeString(returnUrl);
        dest.writeString(description);
        dest.writeString(itemName);
        dest.writeString(attach);
        dest.writeInt(createTime);
        dest.writeString(sign);
        dest.writeString(payUrl);
        dest.writeString(productDesc);
        dest.writeString(extraInfo);
        dest.writeString(productId);
        dest.writeString(extra);
        dest.writeInt(productType);
        dest.writeString(callbackInfo);
    }

    /**
     * Parcelable requires this public static field named CREATOR, and Android uses it to rebuild
     * instances and arrays of them from a Parcel.
     */
    public static final Parcelable.Creator<PaymentInfo> CREATOR = new Parcelable.Creator<PaymentInfo>() {
        @Override
        public PaymentInfo createFromParcel(Parcel in) {
            return new PaymentInfo(in);
        }

        @Override
        public PaymentInfo[] newArray(int size) {
            // Returns an array of nulls of the requested size, for the caller to fill.
            return new PaymentInfo[size];
        }
    };

    /**
     * Mirrors writeToParcel step for step. readString returns null for a string that was written
     * as null, so null fields survive the round trip.
     */
    protected PaymentInfo(Parcel in) {
        channelType = in.readInt();
        quantity = in.readInt();
        orderNo = in.readString();
        money = in.readInt();
        serverId = in.readInt();
        cpOrderId = in.readString();
        notifyUrl = in.readString();
        returnUrl = in.readString();
        description = in.readString();
        itemName = in.readString();
        attach = in.readString();
        createTime = in.readInt();
        sign = in.readString();
        payUrl = in.readString();
        productDesc = in.readString();
        extraInfo = in.readString();
        productId = in.readString();
        extra = in.readString();
        productType = in.readInt();
        callbackInfo = in.readString();
    }
}
