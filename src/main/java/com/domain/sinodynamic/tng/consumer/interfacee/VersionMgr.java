/*
 * Declares string keys naming versionable resources and a manager that tracks current, minimum and
 * latest integer versions for each key. The manager decides whether a resource needs an update, a
 * forced update or pre-packaging, and holds a map from each key to downloadable versionable
 * content. Version overloads take either a String or an Integer. The ThrowOnKeyNotFound variants
 * declare NoSuchKeyException for keys the manager does not know.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

import com.domain.sinodynamic.tng.consumer.exception.NoSuchKeyException;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.versioning.VersionableWithDownloadContent;

import java.util.Map;

public interface VersionMgr
{
  /**
   * Interface fields are implicitly public static final, so each key is a compile-time constant
   * shared by all implementations.
   */
  String FAST_PAY_INTRO = "FAST_PAY_INTRO";
  //These constants will be used to refer to a specific versionable resource, e.g.,
  //download/unzip/update/validate these resources
  String MODULE_ZIP_VERSION = "MODULE_ZIP_VERSION";
  String COMMON = "COMMON";
  String COMMON_GZ = "COMMON_GZ";
  String LANDING = "LANDING";
  String LOGIN_REG = "LOGIN_REG";
  String FORGOT_PWD = "FORGOT_PWD";
  String TRANSPARENT = "TRANSPARENT";
  String TX_PIN_UTIL = "TX_PIN_UTIL";
  String PENDING_ACT = "PENDING_ACT";
  String TX_HSTY = "TX_HSTY";
  String SPLASH = "SPLASH";
  String MAKE_MONEY = "MAKE_MONEY";
  String GR = "GR";
  String QNA = "QNA";
  String MEMBER_CARD = "MEMBER_CARD";
  String TEMPLATE = "TEMPLATE";
  String MSG_BOX = "MSG_BOX";
  String MY_ACC = "MY_ACC";

  String MER_DOLLAR = "MER_DOLLAR";

  String QR_PAY = "QR_PAY";
  String FAST_PAY_SETTING = "FAST_PAY_SETTING";

  String QR_PAY_UTIL = "QR_PAY_UTIL";

  String TOP_UP = "TOP_UP";

  String FORM = "FORM";

  String FOREX = "FOREX";

  String F2F_RECEIVE = "F2F_RECEIVE";

  String BUS_PASS = "BUS_PASS";

  String MNC = "MNC";

  String BANK = "BANK";

  String MNO = "MNO";

  String REQUEST_PAYMENT = "REQUEST_PAYMENT";

  String GLOBAL_SIM_TOPUP = "GLOBAL_SIM_TOPUP";

  String GLOBAL_BILL_PAYMENT = "GLOBAL_BILL_PAYMENT";

  String SETTINGS = "SETTINGS";
  String COUPON_TICKET = "COUPON_TICKET";

  String LANGUAGE = "LANGUAGE";
  String NATIVE_LANG = "NATIVE_LANG";

  String P2P = "P2P";
  
  String FD_LIST = "FD_LIST";

  String SCHEDULE_PAYMENT = "SCHEDULE_PAYMENT";

  String CARD_LIST = "CARD_LIST";

  String PUB_KEY = "PUB_KEY";

  String DEFAULT_404 = "DEFAULT_404";

  String ASR305 = "ASR305";

  /**
   * Takes plain integer versions per key, unlike setZipVersionableMap, which takes full content
   * entries.
   */
  @Deprecated
  void setVersionMap(Map<String, Integer> versionMap);

  void updateVersion(String key);

  void updateVersion(String key, String version);

  /**
   * A bare null version is ambiguous between the String and Integer overloads, so it must be cast.
   */
  void updateVersion(String key, Integer version);

  boolean needUpdate(String key);

  boolean needUpdate(String key, String version);

  boolean needForceUpdate(String key);

  boolean needUpdate(String key, Integer version);

  Map<String, VersionableWithDownloadContent> getBackedData();

  /**
   * Replaces the map that getBackedData returns for version lookups by key.
   */
  void setZipVersionableMap(Map<String, VersionableWithDownloadContent> data);

  Integer getMinVersion(String versionKey);

  Integer getLatestVersion(String versionKey);

  Integer getCurVersion(String versionKey);

  void updateVersionThrowOnKeyNotFound(String key) throws NoSuchKeyException;
  
  void updateVersionThrowOnKeyNotFound(String key, String version) throws NoSuchKeyException;
  
  boolean needUpdateThrowOnKeyNotFound(String versionableKey) throws NoSuchKeyException;
  
  boolean needUpdateThrowOnKeyNotFound(String versionableKey, String version) throws NoSuchKeyException;
  
  boolean needPrePackage(String versionableKey, Integer version);
}
