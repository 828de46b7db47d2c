/*
 * Mutable holder for a logged-in user's account data: user id, token, open id, channel user id,
 * extra data and the guest, new-user and whitelist flags. It is filled either by the
 * eight-argument constructor or field by field through the setters.
 */
package com.welnevia.model;

public class BambooUserInfo {

  private boolean mIsGuest;
  private String mToken;
  private String mExtra;
  private String mOpenId;
  private String mChannelUserId;
  private int mUserId;

  /**
   * No setter exists, so only the eight-argument constructor sets this; otherwise it stays false.
   */
  private boolean isWhite;

  public boolean isWhite() {
    return isWhite;
  }


  private boolean mIsNew;

  /**
   * Leaves every field at its default: null strings, user id 0, all flags false.
   */
  public BambooUserInfo() {
  }
  public BambooUserInfo(int userId, boolean isNew, boolean guest, String token, String extra,
      String openId, String channelUserId, boolean iswhite) {
    this.mUserId = userId;
    this.mIsNew = isNew;
    this.mIsGuest = guest;
    this.mToken = token;
    this.mExtra = extra;
    this.mOpenId = openId;
    this.mChannelUserId = channelUserId;
    this.isWhite = iswhite; //是否是白名单用户
  }

  public String getChannelUserId() {
    return mChannelUserId;
  }

  public String getExtra() {
    return mExtra;
  }

  public String getOpenId() {
    return mOpenId;
  }

  public String getToken() {
    return mToken;
  }

  public int getUserId() {
    return mUserId;
  }

  public boolean isGuest() {
    return mIsGuest;
  }

  public boolean isNew() {
    return mIsNew;
  }

  public void setChannelUserId(String mChannelUserId) {
    this.mChannelUserId = mChannelUserId;
  }

  public void setExtra(String mExtra) {
    this.mExtra = mExtra;
  }

  public void setIsGuest(boolean mIsGuest) {
    this.mIsGuest = mIsGuest;
  }

  public void setIsNew(boolean mIsNew) {
    this.mIsNew = mIsNew;
  }

  public void setOpenId(String mOpenId) {
    this.mOpenId = mOpenId;
  }

  public void setToken(String mToken) {
    this.mToken = mToken;
  }

  public void setUserId(int mUserId) {
    this.mUserId = mUserId;
  }

}
