/*
 * Turns SDK callback results into JSON packets with a type, a stated code, and params or an error
 * object, and sends them to the host over a CloudTransport. The constructor registers one listener
 * per callback kind on the WelneVia singleton. Each listener builds its payload and passes it
 * through reportMessage, reportError or reportFailure to a builder that ends in dispatch. Until
 * onHostReady runs, dispatch queues packets instead of sending them; onHostReady then sends the
 * queued ones in order. Init and account-ready results are not sent; they go to MicroGameManager.
 */
package sdk.bridge;

import android.text.TextUtils;

import model.OrderInfo;
import model.RoleInfo;
import model.UserInfo;

import app.account.ResultCallback;

import log.Logger;

import sdk.game.MicroGameManager;

import transport.CloudTransport;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.welnevia.WelneVia;

import callback.Callback;
import callback.ConfigProvider;
import callback.EventSink;
import callback.ExitCallback;
import callback.LoginCallback;
import callback.LogoutCallback;
import callback.NotchCallback;
import callback.NotificationCallback;
import listener.PayCallback;

/** Forwards SDK callback results as JSON messages to the client. */
public class ClientSender implements MicroGameManager.ChannelClient {
  private static final String TAG = "ClientSender";
  /** Messages queued while the sender is not ready. */
  private final ArrayList<JSONObject> pending = new ArrayList<>();
  /** The transport messages are sent through. */
  private final CloudTransport channel;
  /**
   * While it is false, messages wait in pending. dispatch and onHostReady hold this sender's lock,
   * so no message is queued after the drain or sent ahead of the queued ones.
   */
  private volatile boolean ready;

  /** The callback hook. */
  private ResultCallback<String> callback;

  public ClientSender(CloudTransport channel) {
    this.channel = channel;
    // This runs after the field initializers, so every listener field handed to WelneVia here is
    // already built.
    registerListeners();
  }

  /**
   * Builds a packet with stated 1, used by the login and pay cancel listeners. For example, a
   * login cancel becomes {"type":"LOGIN","stated":1,"error":{"code":-1,"msg":""}}. params is
   * attached only when non-null. Unlike dispatchMessage, an empty funcType is not rejected.
   */
  private void dispatchError(String funcType, int code, String msg, JSONObject params) {
    try {
      JSONObject message = new JSONObject();
      message.put("code", code);
      message.put("msg", msg);
      JSONObject json = new JSONObject();
      json.put("type", funcType);
      json.put("stated", 1);
      json.put("error", message);
      if (params != null) {
        json.put("params", params);
      }
      dispatch(json);
    } catch (JSONException e) {
      Logger.logUnhandled(e);
    }
  }

  /**
   * Same shape as dispatchError but with stated 2, used for fail results, so the host tells
   * success (0), cancel (1) and failure (2) apart by stated alone.
   */
  private void dispatchFailure(String funcType, int code, String msg, JSONObject params) {
    try {
      JSONObject message = new JSONObject();
      message.put("code", code);
      message.put("msg", msg);
      JSONObject json = new JSONObject();
      json.put("type", funcType);
      json.put("stated", 2);
      json.put("error", message);
      if (params != null) {
        json.put("params", params);
      }
      dispatch(json);
    } catch (JSONException e) {
      Logger.logUnhandled(e);
    }
  }

  /**
   * Sends when ready and otherwise appends to pending. Because it is synchronized on this sender,
   * it cannot interleave with onHostReady, which takes the same lock, so a packet built during the
   * drain waits until the queued ones have gone out.
   */
  private synchronized void dispatch(JSONObject data) {
    try {
      String payload = data.toString();
      // Every packet is logged, whether it is sent or queued.
      Logger.info(TAG, payload);
      if (ready) {
        String content = data.toString();
        // Read once into a local so the null check and the call use the same reference.
        final ResultCallback<String> cb = this.callback;
        if (cb != null) {
          cb.onSuccess(content);
        }

        // A false return from send is only logged; the packet is not queued again or retried.
        if (!this.channel.send(payload)) {
          Logger.error(TAG, "数据发送失败 " + payload);
        }
        return;
      }

      // Appended under the pending lock, the same lock onHostReady holds while it copies and
      // clears the list.
      synchronized (this.pending) {
        pending.add(data);
      }
    } catch (Exception e) {
      Logger.logUnhandled(e);
    }
  }

  /**
   * Success packets carry stated 0. An empty or null funcType is logged and dropped before
   * anything is queued.
   */
  private void dispatchMessage(String funcType, JSONObject data) {
    if (TextUtils.isEmpty(funcType)) {
      Logger.error(TAG, "setMessage: funType is empty");
      return;
    }

    try {
      JSONObject json = new JSONObject();
      json.put("type", funcType);
      json.put("stated", 0);
      if (data != null) {
        json.put("params", data);
      }

      dispatch(json);
    } catch (JSONException e) {
      Logger.logUnhandled(e);
    }
  }

  /**
   * These static helpers let the anonymous listeners reach the private builders through an
   * explicit sender reference.
   */
  static void reportError(
      ClientSender sender, String funcType, int code, String msg, JSONObject params) {
    sender.dispatchError(funcType, code, msg, params);
  }

  static void reportFailure(
      ClientSender sender, String funcType, int code, String msg, JSONObject params) {
    sender.dispatchFailure(funcType, code, msg, params);
  }

  static void reportMessage(
      ClientSender sender, String funcType, JSONObject param) {
    sender.dispatchMessage(funcType, param);
  }

  /**
   * Init results are not sent to the host: they go to MicroGameManager's config callback and are
   * dropped when that is null.
   */
  ConfigProvider initListener =
      new ConfigProvider() {
        @Override
        public void onFail(String code, String msg) {
          if (MicroGameManager.getInstance().config != null) {
            MicroGameManager.getInstance().config.onFail(code, msg);
          }
        }

        @Override
        public void onSuccess() {
          if (MicroGameManager.getInstance().config != null) {
            MicroGameManager.getInstance().config.onSuccess();
          }
        }
      };

  /**
   * Account-ready results likewise go only to MicroGameManager's pendingTask, and are dropped when
   * none is set.
   */
  Callback<Void> accountListener =
      new Callback<Void>() {

        @Override
        public void onFail(int code, String msg) {
          if (MicroGameManager.getInstance().pendingTask != null) {
            MicroGameManager.getInstance().pendingTask.onFail(code, msg);
          }
        }

        @Override
        public void onSuccess(Void obj) {
          if (MicroGameManager.getInstance().pendingTask != null) {
            MicroGameManager.getInstance().pendingTask.onSuccess(null);
          }
        }
      };

  LoginCallback loginListener =
      new LoginCallback() {

        @Override
        public void onFail(int code, String msgCode) {
          // The SDK's code and message text become error.code and error.msg of a stated 2 LOGIN
          // packet.
          reportFailure(ClientSender.this, "LOGIN", code, msgCode, null);
        }

        @Override
        public void onSuccess(UserInfo userInfo) {
          // Copies the user fields under the host's key names; a JSONException while building
          // skips the whole packet.
          try {
            JSONObject json = new JSONObject();
            json.put("isGuest", userInfo.isGuest());
            json.put("realAuth", userInfo.isRealAuth());
            json.put("accountType", userInfo.getAccountType());
            json.put("userID", userInfo.getUserId());
            json.put("openId", userInfo.getOpenId());
            json.put("token", userInfo.getToken());
            json.put("mobile", userInfo.getMobile());
            json.put("mobileAccount", userInfo.getMobileAccount());
            json.put("deviceId", userInfo.getDeviceId());
            json.put("userName", userInfo.getUserName());
            json.put("extra", userInfo.getExtra());
            json.put("channelUserId", userInfo.getChannelUserId());
            json.put("isNew", userInfo.isNew());
            reportMessage(ClientSender.this, "LOGIN", json);
          } catch (JSONException e) {
            Logger.logUnhandled(e);
          }
        }

        @Override
        public void onCancel() {
          // A cancel has no code of its own, so it is sent as stated 1 with code -1 and an empty
          // message.
          reportError(ClientSender.this, "LOGIN", -1, "", null);
        }
      };

  LogoutCallback logoutListener =
      new LogoutCallback() {

        @Override
        public void onFail(String code, String msg) {
          // The SDK's code string is sent as error.msg, while error.code is fixed at -1.
          ClientSender.reportFailure(ClientSender.this, "LOGOUT", -1, code, null);
        }

        @Override
        public void onSuccess() {
          reportMessage(ClientSender.this, "LOGOUT", null);
        }
      };
  PayCallback payListener =
      new PayCallback() {

        @Override
        public void onSuccess(String orderId, String cpId, String extra) {
          try {
            JSONObject json = new JSONObject();
            // Order fields come from the last order stored in MicroGameManager, not from this
            // callback, and are left out when none is stored.
            OrderInfo orderInfo = MicroGameManager.getInstance().lastOrder;
            if (orderInfo != null) {
              String currency = orderInfo.getCurrency();
              // An empty or missing currency is reported as USD: for example, "" becomes "USD".
              if (currency == null || currency.length() == 0) {
                currency = "USD";
              }
              json.put("order_id", orderId);
              json.put("cp_order_id", cpId);
              json.put("item_id", orderInfo.getItemId());
              json.put("currency", currency);
              json.put("money", orderInfo.getMoney());
            }

            // Role id and server id are added only when MicroGameManager holds a role.
            RoleInfo roleInfo = MicroGameManager.getInstance().lastRole;
            if (roleInfo != null) {
              json.put("role_id", roleInfo.getRoleId());
              json.put("server_id", roleInfo.getServerId());
            }
            json.put("extra", extra);

            reportMessage(ClientSender.this, "PAY", json);
            MicroGameManager.getInstance().getClass();
          } catch (JSONException e) {
            Logger.logUnhandled(e);
          }
        }

        @Override
        public void onCancel(String symbol) {
          try {
            JSONObject json = new JSONObject();
            json.put("cpOrderID", symbol);
            // The cancelled order's id goes into params as cpOrderID, next to a stated 1 error
            // with code -1.
            reportError(ClientSender.this, "PAY", -1, "", json);
            MicroGameManager.getInstance().getClass();
          } catch (JSONException e) {
            Logger.logUnhandled(e);
          }
        }

        @Override
        public void onFail(String cpId, String code, String msg) {
          try {
            JSONObject json = new JSONObject();
            // The code string appears twice, as params.message and as error.msg, while msg goes to
            // params.trace.
            json.put("message", code);
            json.put("cpOrderID", cpId);
            json.put("trace", msg);
            reportFailure(ClientSender.this, "PAY", -1, code, json);
            MicroGameManager.getInstance().getClass();
          } catch (JSONException e) {
            Logger.logUnhandled(e);
          }
        }
      };
  ExitCallback exitListener =
      new ExitCallback() {

        @Override
        public void onFail(int code, String msg) {
          reportFailure(ClientSender.this, "EXIT", code, msg, null);
        }

        @Override
        public void onSuccess() {
          reportMessage(ClientSender.this, "EXIT", null);
        }
      };
  EventSink extendListener =
      new EventSink() {

        @Override
        public void onSuccess(String extendName, String info) {
          try {
            JSONObject json = new JSONObject();
            json.put("modName", extendName);
            // info must be JSON object text; if parsing throws, the broader catch logs it and no
            // GET_EXTEND packet is sent.
            json.put("info", new JSONObject(info));
            reportMessage(ClientSender.this, "GET_EXTEND", json);
          } catch (Exception e) {
            Logger.logUnhandled(e);
          }
        }

        @Override
        public void onFail(String extendName, String content) {
          try {
            JSONObject json = new JSONObject();
            json.put("modName", extendName);
            json.put("message", content);
            reportFailure(ClientSender.this, "GET_EXTEND", -1, "", json);
          } catch (JSONException e) {
            Logger.logUnhandled(e);
          }
        }
      };

  NotchCallback notchListener =
      new NotchCallback() {

        /** {@inheritDoc} */
        @Override
        public void onFail(String code, String msg) {
          // Only the code string is kept, as error.msg; msg is not sent.
          reportFailure(ClientSender.this, "DEVICE_NOTCH", -1, code, null);
        }

        /** {@inheritDoc} */
        @Override
        public void onSuccess(boolean hasNotch, int paddingTop, int index, int paddingLeft, int paddingRight) {
          JSONObject data = new JSONObject();
          try {
            data.put("hasNotch", hasNotch);
            data.put("top", paddingTop);
            // The fourth int argument is sent under the key bottom.
            data.put("bottom", index);
            data.put("left", paddingLeft);
            data.put("right", paddingRight);
            reportMessage(ClientSender.this, "DEVICE_NOTCH", data);
          } catch (JSONException e) {
            Logger.logUnhandled(e);
          }
        }
      };

  NotificationCallback notifyListener =
      new NotificationCallback() {
        @Override
        public void onClick(String messageTag, Map<String, Object> body) {
          // Each entry of body is copied into data under its own key. Code 1 marks a click packet
          // and code 2 a token packet; both have type INITIATIVE_SENDER.
          try {
            JSONObject data = new JSONObject();
            Set<String> keys = body.keySet();
            for (String key : keys) {
              data.put(key, body.get(key));
            }
            JSONObject json = new JSONObject();
            json.put("code", 1);
            json.put("notifyId", messageTag);
            json.put("data", data);

            reportMessage(ClientSender.this, "INITIATIVE_SENDER", json);
          } catch (JSONException e) {
            Logger.logUnhandled(e);
          }
        }

        @Override
        public void onToken(String tag) {
          try {
            JSONObject json = new JSONObject();
            json.put("code", 2);
            json.put("notifyToken", tag);

            reportMessage(ClientSender.this, "INITIATIVE_SENDER", json);
          } catch (JSONException e) {
            Logger.logUnhandled(e);
          }
        }
      };

  /**
   * Sets this sender's listener fields on the WelneVia singleton; calling it again registers the
   * same instances once more.
   */
  public void registerListeners() {
    WelneVia mgw = WelneVia.getInstance();
    mgw.setInitCallback(this.initListener);
    mgw.setReadyCallback(this.accountListener);
    mgw.setLoginListener(this.loginListener);
    mgw.setLogoutListener(this.logoutListener);
    mgw.setPaymentListener(this.payListener);
    mgw.setInitListener(this.exitListener);
    mgw.setExtendsListener(this.extendListener);
    mgw.setNotchListener(this.notchListener);
    mgw.setNotifyListener(this.notifyListener);

  }

  /**
   * Called by the SdkInitializer when the host's first message arrives: from then on messages go
   * straight to the host, and the ones queued until now are sent first, in order.
   */
  public synchronized void onHostReady() {
    // handleMessage calls this for every host packet, so after the first call it returns here at
    // once.
    if (ready) {
      return;
    }
    ArrayList<JSONObject> queued;
    synchronized (this.pending) {
      // Set inside the pending lock together with the copy and clear, so no packet can be appended
      // between the switch to ready and the drain.
      ready = true;
      queued = new ArrayList<>(pending);
      pending.clear();
    }
    // Each queued packet goes back through dispatch, which now sees ready and sends it. The lock
    // on this is held for the whole loop, so the packets leave in the order they were queued and
    // ahead of any new ones.
    for (JSONObject data : queued) {
      dispatch(data);
    }
  }
}
