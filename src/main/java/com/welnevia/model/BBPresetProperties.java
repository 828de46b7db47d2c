/*
 * Holds a device's and app's preset analytics properties as public mutable fields with defaults.
 * Callers fill in the fields and then call jsonString to get a flat JSON object. Its keys are the
 * field names, and every one of the 36 fields is written.
 */
package com.welnevia.model;

import org.json.JSONException;
import org.json.JSONObject;

import log.Logger;

public class BBPresetProperties {


  /**
   * Does nothing; every default comes from the field initializers.
   */
  public BBPresetProperties() {

  }

  /**
   * 应用ID
   */
  public String app_id                  = "";
  /**
   * 包名
   */
  public String bundle_id               = "";
  /**
   *  渠道标识(OPPO,VIVO,HUAWEI...)
   */
  public String source_channel          = "";
  /**
   * 操作系统(Android,iOS)
   */
  public String os                      = "Android";
  /**
   * 操作系统语言
   */
  public String system_language         = "";
  /**
   * 交互窗口宽度
   */
  public int screen_width               = 0;
  /**
   * 交互窗口高度
   */
  public int screen_height              = 0;
  /**
   * 设备型号
   */
  public String device_model            = "";
  /**
   * 设备类型
   */
  public String device_type             = "";
  /**
   * 设备唯一标识
   */
  public String device_id               = "";
  /**
   *  运营商名称
   */
  public String carrier                 = "";
  /**
   *  设备生产商
   */
  public String manufacture             = "";
  /**
   * CPU名称
   */
  public String cpu_name                = "";
  /**
   *  设备品牌
   */
  public String device_brand            = "";
  /**
   *  存储空间总大小
   */
  public int total_space                = 0;
  /**
   * 总内存
   */
  public int total_memory               = 0;
  /**
   *  网络类型
   */
  public String network_type            = "";
  /**
   * 操作系统版本号
   */
  public String os_version              = "";
  /**
   * 应用版本号
   */
  public String app_version             = "";
  /**
   *  匿名用户ID
   */
  public String distinct_id             = "";
  /**
   * 活跃用户ID
   */
  public String ba_distinct_id          = "";
  /**
   *  所在国家编码
   */
  public String country                 = "";
  /**
   * 当前时区
   */
  public String timezone                = "";
  /**
   *  设备档次
   */
  public int device_level               = 1;
  /**
   *  刷新率
   */
  public int refresh_rate               = 60;
  /**
   * 渠道设备号
   */
  public String channel_device_id       = "";
  /**
   * 应用版本号
   */
  public int app_version_code           = 0;
  /**
   * 运营ID
   */
  public String op_id                   = "";
  /**
   * 游戏运营ID
   */
  public String op_game_id              = "";
  /**
   *  SDK 版本 默认1.1
   */
  public String sdk_ver                 = "1.1";
  /**
   * 聚合渠道版本号
   */
  public String channel_sdk_ver         = "4.0";  //此版本：4.0
  /**
   * 源码库版本号
   */
  public String lib_version             = "2.7.3";
  /**
   * 时区偏移量：例如：-7.0 或 8.0
   */
  public double zone_offset             = 8.0;
  /**
   * 时区字符串：例如 UTC-07:00 或 UTC+08:00
   */
  public String timezone_str             = "";

  /**
   * 是否为模拟器，1表示为模拟器，0表示非模拟器
   */
  public int is_simulator               = 0;
  /**
   * 可用内存
   */
  public int available_mem               = 0;




  /**
   * Builds a new JSONObject on each call, so the result reflects the fields' current values. A
   * String field set to null drops out, because org.json's put removes a key given null.
   */
  public String jsonString() {
    String jsonString = "";
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("app_id", this.app_id);
      jsonObject.put("bundle_id", this.bundle_id);
      jsonObject.put("source_channel", this.source_channel);
      jsonObject.put("os", this.os);
      jsonObject.put("system_language", this.system_language);
      jsonObject.put("screen_width", this.screen_width);
      jsonObject.put("screen_height", this.screen_height);
      jsonObject.put("device_brand", this.device_brand);
      jsonObject.put("device_model", this.device_model);
      jsonObject.put("device_type", this.device_type);
      jsonObject.put("device_id", this.device_id);
      jsonObject.put("carrier", this.carrier);
      jsonObject.put("manufacture", this.manufacture);
      jsonObject.put("cpu_name", this.cpu_name);
      jsonObject.put("total_space", this.total_space);
      jsonObject.put("total_memory", this.total_memory);
      jsonObject.put("network_type", this.network_type);
      jsonObject.put("lib_version", this.lib_version);
      jsonObject.put("os_version", this.os_version);
      jsonObject.put("app_version", this.app_version);
      jsonObject.put("app_version_code", this.app_version_code);
      jsonObject.put("distinct_id", this.distinct_id);
      jsonObject.put("ba_distinct_id", this.ba_distinct_id);
      jsonObject.put("refresh_rate", this.refresh_rate);
      jsonObject.put("country", this.country);
      jsonObject.put("timezone", this.timezone);
      // org.json rejects NaN and infinite doubles, so a zone_offset of NaN throws here, and the
      // whole method then returns "".
      jsonObject.put("zone_offset", this.zone_offset);
      jsonObject.put("device_level", this.device_level);
      jsonObject.put("channel_device_id", this.channel_device_id);
      jsonObject.put("op_id", this.op_id);
      jsonObject.put("op_game_id", this.op_game_id);
      jsonObject.put("sdk_ver", this.sdk_ver);
      jsonObject.put("channel_sdk_ver", this.channel_sdk_ver);
      jsonObject.put("timezone_str", this.timezone_str);
      jsonObject.put("is_simulator", this.is_simulator);
      jsonObject.put("available_mem", this.available_mem);
      jsonString = jsonObject.toString();
    } catch (JSONException e) {
      Logger.logUnhandled(e);
    }
    return jsonString;
  }

}
