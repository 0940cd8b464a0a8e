/*
 * Defines string keys that name tasks, adding them to the keys inherited from RequestKeys so that
 * one interface type exposes both sets. The constants are implicitly public, static and final
 * compile-time constants, so callers can use them in switch labels or string comparisons. Nothing
 * here runs code or holds state.
 */
package com.domain.sinodynamic.tng.consumer.share;

/**
 * Implementing or referencing this interface also brings in every RequestKeys constant. A constant
 * declared here with the same name as one in RequestKeys hides that one when it is accessed
 * through TaskKeys.
 */
public interface TaskKeys extends RequestKeys {
    String READ_UTF8_FILE = "READ_UTF8_FILE";
    String TNG_API_CALL = "TNG_API_CALL";
    String DOWNLOAD_FILE = "DOWNLOAD_FILE";
    String DOWNLOAD_AND_UNZIP = "DOWNLOAD_AND_UNZIP";
    String BITMAP_TO_FILE_PATH = "BITMAP_TO_FILE_PATH";
    String CONNECT_M800 = "CONNECT_M800";
    String DISCONNECT_M800 = "DISCONNECT_M800";
    /**
     * Unlike every other constant in this interface, this value drops the COMMON_JS_ prefix of its
     * field name, so code matching on the raw string must use "SCAN_QR_CODE_BY_URI".
     */
    String COMMON_JS_SCAN_QR_CODE_BY_URI = "SCAN_QR_CODE_BY_URI";
    String COMMON_JS_GET_CACHE = "COMMON_JS_GET_CACHE";
    String COMMON_JS_SAVE_CACHE = "COMMON_JS_SAVE_CACHE";
    String COMMON_JS_CLEAN_CACHE = "COMMON_JS_CLEAN_CACHE";
    String COMMON_JS_LOGIN_FLOW = "COMMON_JS_LOGIN_FLOW";
    String COMMON_JS_CALL_API = "COMMON_JS_CALL_API";
    String COMMON_JS_ENCRYPT = "COMMON_JS_ENCRYPT";
    String COMMON_JS_LOGIN = "COMMON_JS_LOGIN";
    String INIT_OFFLINE_CACHE_FLOW = "INIT_OFFLINE_CACHE_FLOW";
    String COMMON_JS_DOWNLOAD_AND_UNZIP = "COMMON_JS_DOWNLOAD_AND_UNZIP";
    String HANDLE_GO_TO_FLOW = "HANDLE_GO_TO_FLOW";
    String COMMON_JS_GET_MENU_CONTROL = "COMMON_JS_GET_MENU_CONTROL";
    String GET_SHARE_WEB_LIB = "GET_SHARE_WEB_LIB";
    String COMMON_JS_CLEAN_USER_CACHE = "COMMON_JS_CLEAN_USER_CACHE";
    String COMMON_JS_INSERT_BITMAP_TO_MEDIA_STORE = "COMMON_JS_INSERT_BITMAP_TO_MEDIA_STORE";
    String COMMON_JS_BITMAP_PATH_TO_BITMAP_WRAPPER = "COMMON_JS_BITMAP_PATH_TO_BITMAP_WRAPPER";
    String COMMON_JS_BITMAP_PATH_TO_BASE64_STRING = "COMMON_JS_BITMAP_PATH_TO_BASE64_STRING";
    String URI_TO_BASE64 = "URI_TO_BASE64";
    String URI_TO_BITMAP_WRAPPER = "URI_TO_BITMAP_WRAPPER";
    String M800_CONNECT_UPDATE_PUSH_TOKEN_FLOW = "M800_CONNECT_UPDATE_PUSH_TOKEN_FLOW";
    /**
     * Each language has its own distinct key, so supporting another language means adding another
     * constant alongside these three.
     */
    String GET_LANG_SC = "GET_LANG_SC";
    String GET_LANG_TC = "GET_LANG_TC";
    String GET_LANG_EN = "GET_LANG_EN";
    String DO_AFTER_LOGOUT = "DO_AFTER_LOGOUT";
    String LOGOUT_FLOW = "LOGOUT_FLOW";
    String GEN_BAR_QR_CODE = "GEN_BAR_QR_CODE";
    String SET_UP_M800 = "SET_UP_M800";
    String GET_GLOBAL_REMITTANCE_ZIP = "GET_GLOBAL_REMITTANCE_ZIP";
    String UPDATE_PUSH_TOKEN_FOR_M800 = "UPDATE_PUSH_TOKEN_FOR_M800";
    String SIGN_UP_M800 = "SIGN_UP_M800";
    String REGISTER_GCM = "REGISTER_GCM";
    String OPTIONAL_SIGN_UP_AND_CONNECT_FOR_M800 = "OPTIONAL_SIGN_UP_AND_CONNECT_FOR_M800";
    String DEACTIVATE_USER_FOR_M800 = "DEACTIVATE_USER_FOR_M800";
    String PREPACKAGE = "PREPACKAGE";
    String DOWNLOAD_IMPORTANT_FILE = "DOWNLOAD_IMPORTANT_FILE";
    String GET_CERT_INFO = "GET_CERT_INFO";
    String GET_KEY_INFO = "GET_KEY_INFO";
    String OFFLINE_CHECK_PIN = "OFFLINE_CHECK_PIN";
    String GET_OR_DOWNLOAD_NOTIFICATION_TEMPLATE_TYPE = "GET_OR_DOWNLOAD_NOTIFICATION_TEMPLATE_TYPE";
    String GEN_CRC_32 = "GEN_CRC_32";
    String CHECK_VERSION = "CHECK_VERSION";
    String DOWNLOAD_FILE_UPDATE_VERSION = "DOWNLOAD_FILE_UPDATE_VERSION";
    String DOWNLOAD_UNZIP_UPDATE_VERSION = "DOWNLOAD_UNZIP_UPDATE_VERSION";
    String GET_VERSION_JSON = "GET_VERSION_JSON";
    /**
     * All values in this interface are distinct. A new key needs a value not already used here or
     * in RequestKeys, because string matching cannot tell two equal values apart.
     */
    String FORCE_CHECK_INFO = "FORCE_CHECK_INFO";
}
