/*
 * Bridges the game's channel calls to a host over a CloudTransport. Most ChannelClient methods
 * wrap their arguments in a packet of the form {"type": NAME, "params": {...}} and pass it through
 * send as a JSON string. A few calls are answered on this side instead: app id, preset properties,
 * device level, memory use, session id, channel code and SDK type. init, flush and markLoggedOut
 * hand off to the WelneVia singleton without sending anything. JSON and transport errors are
 * logged and swallowed, so no caller sees a failure from a send.
 */
package com.welnevia.cloud.cloud;

import app.account.SdkManager;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import app.account.AppConfig;
import app.cps.DeviceInfo;
import app.cps.JsonHelper;

import com.welnevia.BambooAnalytics;
import com.welnevia.WelneVia;

import sdk.game.MicroGameManager;

import log.Logger;

import model.OrderInfo;
import model.RoleInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import transport.CloudTransport;

public class CloudSender implements MicroGameManager.ChannelClient {

  /**
   * Every outgoing packet passes through this transport; it is public and can be replaced after
   * construction.
   */
  public CloudTransport transport;

  /**
   * Set by login before its packet is sent and cleared by markLoggedOut; no method of this class
   * reads it.
   */
  boolean loggedIn;
  private final WelneVia sdk = WelneVia.getInstance();

  public CloudSender(CloudTransport transport) {
    this.transport = transport;
  }

  /**
   * When params is null the key is left out, so buildMessage("EXIT", null) gives {"type":"EXIT"};
   * a JSONException is logged and the packet is returned as far as it was built.
   */
  private JSONObject buildMessage(String type, JSONObject params) {
    JSONObject packet = new JSONObject();
    try {
      packet.put("type", type);
      if (params != null) packet.put("params", params);
    } catch (JSONException e) {
      Logger.logUnhandled(e);
    }
    return packet;
  }

  /**
   * A false return from the transport is logged as an error, and any exception it throws is caught
   * and logged, so callers never learn whether the host received the packet.
   */
  private void send(JSONObject jsonObject) {
    if (jsonObject == null) {
      Logger.error("CloudSender", "jsonObject Empty");
      return;
    }
    String content = jsonObject.toString();
    Logger.info("CloudSender", "sendMessage:" + content);
    try {
      if (!transport.send(content)) {
        Logger.error("CloudSender", "数据发送失败：" + jsonObject);
      }
    } catch (Exception e) {
      Logger.logUnhandled(e);
    }
  }

  /**
   * Nothing is set up on this side: the SDK runs on the host, reached through the transport that
   * MicroGameManager opened. Reports init success to the init listener.
   */
  public void init() {
    sdk.onChannelInitSuccess();
  }

  /** App id from this package's own config. */
  public String getAppId() {
    return AppConfig.getInstance().getAppId();
  }

  /** Preset analytics properties of this device as JSON, or null when analytics is not loaded. */
  public String getPresetProperties() {
    return BambooAnalytics.get().getPresetJson();
  }

  /** Performance level of this device, as DeviceInfo rates it. */
  public int getDeviceLevel() {
    return DeviceInfo.getDeviceLevel();
  }

  //region TA

  @Override public void taUserAppend(JSONObject property) {
    send(buildMessage("TA_USER_APPEND", property));
  }

  @Override public void taUserDelete() {
    send(buildMessage("TA_USER_DELETE", null));
  }

  @Override public void taUserSet(JSONObject property) {
    send(buildMessage("TA_USER_SET", property));
  }

  @Override public void taUserSetOnce(JSONObject property) {
    send(buildMessage("TA_USER_SET_ONCE", property));
  }

  /**
   * A null array sends nothing. Otherwise the names are wrapped under "sets", so {"a","b"} becomes
   * params {"sets":["a","b"]}.
   */
  @Override public void taUserUnset(String[] properties) {
    if (properties != null) {
      JSONArray jsonSets = new JSONArray();
      for (String property : properties) {
        jsonSets.put(property);
      }
      JSONObject params;
      try {
        params = new JSONObject();
        params.put("sets", jsonSets);
        send(buildMessage("TA_USER_UNSET", params));
      } catch (JSONException e) {
        Logger.logUnhandled(e);
      }
    }
  }

  @Override public void taUserUniqAppend(JSONObject property) {
    send(buildMessage("TA_USER_UNIQ_APPEND", property));
  }

  //endregion

  @Override public void userCenter() {
    send(buildMessage("USER_CENTER", null));
  }

  /**
   * Sends no packet; it only clears the local flag and asks the SDK to dispatch its deep link.
   */
  @Override public void markLoggedOut(boolean needSwitchAccount) {
    loggedIn = false;
    sdk.dispatchDeepLink();
  }

  @Override public void appStoreComment() {
    send(buildMessage("APP_STORE_COMMENT", null));
  }

  /**
   * The ids are sent as one JSON array under "notify_id", e.g. [3,7] gives {"notify_id":[3,7]}.
   */
  @Override public void cancelNotification(List<Integer> userNotifyIds) {
    try {
      JSONObject params = new JSONObject();
      params.put("notify_id", new JSONArray(userNotifyIds));
      send(buildMessage("CANCEL_NOTIFICATION", params));
    } catch (JSONException e) {
      Logger.logUnhandled(e);
    }
  }

  @Override public void customServer() {
    send(buildMessage("CUSTOM_SERVER", null));
  }

  @Override public void exit() {
    send(buildMessage("EXIT", null));
  }

  @Override public String getChannelCode() {
    return "1017";
  }

  @Override public int getSdkType() {
    return 4;
  }

  @Override public void deviceNotch() {
    send(buildMessage("DEVICE_NOTCH", null));
  }

  /**
   * The name is sent under the key "modName".
   */
  @Override public void getExtend(String cloudFnName) {
    try {
      JSONObject params = new JSONObject();
      params.put("modName", cloudFnName);
      send(buildMessage("GET_EXTEND", params));
    } catch (Exception e) {
      Logger.logUnhandled(e);
    }
  }

  /**
   * getTotalPss reports kilobytes, and integer division by 1024 turns it into megabytes, e.g.
   * 153600 KB gives 150; an empty result array gives 0.
   */
  @Override public int getTotalPssMb() {
    ActivityManager am = (ActivityManager) SdkManager.getInstance()
        .getContext()
        .getSystemService(Context.ACTIVITY_SERVICE);
    Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
    if (memoryInfoArray.length > 0) {
      return memoryInfoArray[0].getTotalPss() / 1024;
    }
    return 0;
  }

  @Override public String getSessionId() {
    // Assumes the installed handler is a CloudClient. Any other type throws ClassCastException
    // here. The session id is the token of the host's last login.
    CloudClient handler = (CloudClient) MicroGameManager.getInstance().getHandler();
    String sessionId = handler.token;
    // A null token becomes the empty string, so callers never receive null.
    if (sessionId != null) {
      return sessionId;
    }
    return "";
  }

  @Override public void flush() {
    sdk.flush();
  }

  /**
   * The flag is set before sending and stays true even if the LOGIN packet fails; the params are
   * {"type": accountType}.
   */
  @Override public void login(int accountType) {
    loggedIn = true;
    JsonHelper jsonHelper = new JsonHelper();
    jsonHelper.putInt("type", accountType);
    send(buildMessage("LOGIN", jsonHelper.getJsonObject()));
  }

  /**
   * needSwitchAccount travels as "isPop". If putting it fails, the packet is still sent with an
   * empty params object.
   */
  @Override public void logout(boolean needSwitchAccount) {
    JSONObject params = new JSONObject();
    try {
      params.put("isPop", needSwitchAccount);
    } catch (JSONException e) {
      Logger.logUnhandled(e);
    }
    send(buildMessage("LOGOUT", params));
  }

  @Override public void openAppStore() {
    send(buildMessage("OPEN_APP_STORE", null));
  }

  /**
   * The type goes under "tp" and the target under "url".
   */
  @Override public void openPage(int type, String target) {
    JSONObject params = new JSONObject();
    try {
      params.put("tp", type);
      params.put("url", target);
      send(buildMessage("OPEN_PAGE", params));
    } catch (JSONException e) {
      Logger.logUnhandled(e);
    }
  }

  /**
   * A null order or role reports a failure with an empty order id and code -1 and sends nothing.
   * Otherwise params nest {"order":{...},"role":{...}}. An exception while building is only
   * logged: no packet is sent and no failure is reported.
   */
  @Override public void pay(OrderInfo orderInfo, RoleInfo roleInfo) {
    if (orderInfo == null) {
      sdk.reportPayFail("", -1, "订单数据为空");
      return;
    }

    if (roleInfo == null) {
      sdk.reportPayFail("", -1, "角色数据为空");
      return;
    }

    try {
      JSONObject orderJson = new JSONObject();
      orderJson.put("cpOrderId", orderInfo.getCpOrderId());
      orderJson.put("itemId", orderInfo.getItemId());
      orderJson.put("itemName", orderInfo.getItemName());
      orderJson.put("itemDesc", orderInfo.getItemDesc());
      orderJson.put("callBackUrl", orderInfo.getCallBackUrl());
      orderJson.put("money", orderInfo.getMoney());
      orderJson.put("currency", orderInfo.getCurrency());
      orderJson.put("coin", orderInfo.getCoin());
      orderJson.put("num", orderInfo.getNum());
      orderJson.put("extra", orderInfo.getExtra());
      orderJson.put("sign", orderInfo.getSign());

      JSONObject roleJson = new JSONObject();
      roleJson.put("serverId", roleInfo.getServerId());
      roleJson.put("serverName", roleInfo.getServerName());
      roleJson.put("roleId", roleInfo.getRoleId());
      roleJson.put("roleName", roleInfo.getRoleName());
      roleJson.put("roleLevel", roleInfo.getRoleLevel());
      roleJson.put("vipLevel", roleInfo.getVipLevel());
      roleJson.put("rolePower", roleInfo.getRolePower());
      roleJson.put("serverArea", roleInfo.getServerArea());
      roleJson.put("serverGroup", roleInfo.getServerGroup());

      JSONObject payJson = new JSONObject();
      payJson.put("order", orderJson);
      payJson.put("role", roleJson);

      send(buildMessage("PAY", payJson));
    } catch (Exception e) {
      Logger.logUnhandled(e);
    }
  }

  @Override public void setSuperProperties(JSONObject preset) {
    send(buildMessage("SET_BB_SUPER_PROPERTIES", preset));
  }

  /**
   * Uses the same role keys as pay, with status under "tp". A null roleInfo throws inside the try,
   * and the catch logs it, so nothing is sent.
   */
  @Override public void setRoleInfo(RoleInfo roleInfo, int status) {
    try {
      JSONObject roleJson = new JSONObject();
      roleJson.put("serverId", roleInfo.getServerId());
      roleJson.put("serverName", roleInfo.getServerName());
      roleJson.put("roleId", roleInfo.getRoleId());
      roleJson.put("roleName", roleInfo.getRoleName());
      roleJson.put("roleLevel", roleInfo.getRoleLevel());
      roleJson.put("vipLevel", roleInfo.getVipLevel());
      roleJson.put("rolePower", roleInfo.getRolePower());
      roleJson.put("serverArea", roleInfo.getServerArea());
      roleJson.put("serverGroup", roleInfo.getServerGroup());

      JSONObject gameRole = new JSONObject();
      gameRole.put("role", roleJson);
      gameRole.put("tp", status);

      send(buildMessage("SET_ROLE_INFO", gameRole));
    } catch (Exception e) {
      Logger.logUnhandled(e);
    }
  }

  /**
   * The five values are nested one level down, under "notify", as params.
   */
  @Override public void showNotification(int notifyId, int delayed, String largeIconPath,
      String title, String message) {
    try {
      JSONObject notifyInfo = new JSONObject();
      notifyInfo.put("notifyId", notifyId);
      notifyInfo.put("delayed", delayed);
      notifyInfo.put("largeIconPath", largeIconPath);
      notifyInfo.put("title", title);
      notifyInfo.put("message", message);

      JSONObject notifyJson = new JSONObject();
      notifyJson.put("notify", notifyInfo);

      send(buildMessage("SHOW_NOTIFICATION", notifyJson));
    } catch (Exception e) {
      Logger.logUnhandled(e);
    }
  }

  /**
   * org.json's put removes a key given a null value, so a null eventInfo sends the event without a
   * "properties" key.
   */
  @Override
  public void taEvent(String eventName, JSONObject eventInfo) {
    try {
      JSONObject params = new JSONObject();
      params.put("eventName", eventName);
      params.put("properties", eventInfo);
      send(buildMessage("TA_EVENT", params));
    } catch (JSONException e) {
      Logger.logUnhandled(e);
    }
  }

  /**
   * The key is "AccountId", with a capital A, unlike the other keys here.
   */
  @Override
  public void taLogin(String accountId) {
    try {
      JSONObject params = new JSONObject();
      params.put("AccountId", accountId);
      send(buildMessage("TA_LOGIN", params));
    } catch (Exception e) {
      Logger.logUnhandled(e);
    }
  }

  @Override
  public void taLogout() {
    send(buildMessage("TA_LOGOUT", null));
  }

  @Override
  public void taUserAdd(JSONObject userExtra) {
    send(buildMessage("TA_USER_ADD", userExtra));
  }
}
