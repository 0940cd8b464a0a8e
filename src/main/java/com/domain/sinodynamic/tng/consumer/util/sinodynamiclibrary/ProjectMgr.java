/*
 * Holds only compile-time String and int constants: key names, number and date format patterns,
 * regular expressions and gender codes, with no methods or state. Each field is a constant
 * expression, so its value is copied into every using class at compile time, and a change needs
 * those classes recompiled. Entries written under a key value are found only through that exact
 * string.
 */
package com.domain.sinodynamic.tng.consumer.util.sinodynamiclibrary;

public class ProjectMgr {

	public static final String SHARED_PREFERENCES_CUR_VERSION = "cur_version";
	public static final String SHARED_PREFERENCES_VERSION_RESPONSE = "systemVersionResponse";
	
	/**
	 * As a DecimalFormat pattern, $ is a literal prefix, commas group by three and 0.00 forces one
	 * integer digit and two decimals: 1234.5 gives $1,234.50 and 0.5 gives $0.50.
	 */
	public static final String DEC_FORMAT_STR = "$###,###,###,##0.00";
	/**
	 * Same grouping and two decimals without the prefix, so 1234.5 gives 1,234.50.
	 */
	public static final String DEC_FORMAT_STR_WITHOUT_MONEY_SYMBOL = "###,###,###,##0.00";
	/**
	 * No fraction digits, so under DecimalFormat's default HALF_EVEN rounding 1234.5 gives $1,234
	 * and 1235.5 gives $1,236.
	 */
	public static final String DEC_FORMAT_STR_WITHOUT_DP = "$###,###,###,##0";
	public static final String DEC_FORMAT_STR_WITHOUT_DP_MONEY_SYMBOL = "###,###,###,##0";
	
	/**
	 * Needs one or more of letters, digits or ._%+- before a single @, then letters, digits, dots
	 * or dashes, a final dot and a 2 to 4 letter ending. The anchors force a whole-string match,
	 * so a 5-letter ending fails.
	 */
	public static final String EMAIL_FORMAT = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$";

	public static final String SHARED_PREFERENCES_CONSUMER = "consumer";
	/**
	 * Holds the same value as SHARED_PREFERENCES_KEY_LANGUAGE, so in one store both constants
	 * address a single entry.
	 */
	public static final String SHARED_PREFERENCES_LANGUAGE = "language";
	public static final String SHARED_PREFERENCES_REMEMBER_LOGIN = "rememberlogin";
	public static final String SHARED_PREFERENCES_TRANSFER_TO_BANK_AC_HIHGLIGHT = "transfertobackhighlight";
	public static final String SHARED_PREFERENCES_CASH_WITHDRAW_HIHGLIGHT = "cashwithdrawhighlight";
	/**
	 * Some values are upper case and others lower case, and string keys match by exact case.
	 */
	public static final String SHARED_PREFERENCES_ENABLE_MONEY_SQ = "ENABLE_MONEY_SQ";
	public static final String SHARED_PREFERENCES_MONEY_SQ_HIHGLIGHT = "moneysqhighlight";
	public static final String SHARED_PREFERENCES_CHINA_UNICOM_HIHGLIGHT = "chinaunicomhighlight";
	public static final String SHARED_PREFERENCES_CHINA_UNICOM_USER_INFO = "chinaUnicomInfo";
	public static final String SHARED_PREFERENCES_CHINA_UNICOM_USER_INFO_NO = "chinaUnicomInfoNo";
	public static final String SHARED_PREFERENCES_WALLETS = "wallets";
	public static final String SHARED_PREFERENCES_KYC_STATUS = "kycStatus";
	public static final String SHARED_PREFERENCES_ENABLE_FOREX = "ENABLE_FOREX";
	public static final String SHARED_PREFERENCES_FOREX_HIHGLIGHT = "forexhighlight";
	public static final String SHARED_PREFERENCES_FOREX_DONT_SHOW = "forexdontshow";
	public static final String SHARED_PREFERENCES_ENABLE_GLOBAL_REMITTANCE = "ENABLE_GLOBAL_REMITTANCE";
	public static final String SHARED_PREFERENCES_GLOBAL_REMITTANCE_HIGHLIGHT = "globalremittancehighlight";
	public static final String SHARED_PREFERENCES_GLOBAL_REMITTANCE_DONT_SHOW = "globalremittancedontshow";

	public static final String SHARED_PREFERENCES_BANK_IN_DONT_SHOW = "bankindontshow";
	public static final String SHARED_PREFERENCES_CASH_OUT_DONT_SHOW = "cashoutdontshow";
	public static final String SHARED_PREFERENCES_CC_TOPUP_DONT_SHOW = "cctopupdontshow";
	
	public static final String SHARED_PREFERENCES_ENABLE_GLOBAL_BILLPAYMENT = "ENABLE_GLOBAL_BILLPAYMENT";
	public static final String SHARED_PREFERENCES_GLOBAL_BILL_PAYMENY_HIGHLIGHT = "globalbillpaymenthighlight";
	public static final String SHARED_PREFERENCES_GLOBAL_BILLPAYMENT_DONT_SHOW = "globalbillpaymentdontshow";
	
	public static final String SHARED_PREFERENCES_ENABLE_GLOBAL_SIM_TOPUP="ENABLE_GLOBAL_SIM_TOPUP";
	public static final String SHARED_PREFERENCES_GLOBAL_SIM_TOP_UP_HIGHLIGHT="globalsimtopuphighlight";
	public static final String SHARED_PREFERENCES_GLOBAL_SIM_TOPUP_DONT_SHOW="globalsimtopupdontshow";
	
	/**
	 * The value is spelled with a double N, unlike the constant name. Lookups go by the value, so
	 * existing entries are found only while it stays as written.
	 */
	public static final String SHARED_PREFERENCES_ENABLE_FUN_MONEY = "ENABLE_FUN_MONNEY";
	public static final String SHARED_PREFERENCES_FIRST_LOGIN = "showkycdialog";
	public static final String SHARED_PREFERENCES_NOTIFICATIONS = "TNGnotifications";
	public static final String SHARED_PREFERENCES_MEDIA = "media";
	public static final String SHARED_PREFERENCES_KEY_QUICK_MENU = "quickmenu";

	public static final String SHARED_PREFERENCES_LIST_COLLECTED_COUPON_TICKET = "alCollectedCouponTicket";
	public static final String SHARED_PREFERENCES_MAP_COLLECTED_COUPON_TICKET = "hmCollectedCouponTicket";

	public static final String SHARED_PREFERENCES_KEY_ROUTE = "route";
	public static final String SHARED_PREFERENCES_KEY_DEVICE_TOKEN = "deviceToken";

	public static final String SHARED_PREFERENCES_KEY_ENCRYPT_LOGIN = "encryptlogin";
	public static final String SHARED_PREFERENCES_KEY_ENCRYPT_PASSWORD = "encryptpassword";

	public static final String SHARED_PREFERENCES_KEY_COUNTRY_CODE = "countryCode";
	public static final String SHARED_PREFERENCES_KEY_DOMAIN = "domain";
	public static final String SHARED_PREFERENCES_KEY_USERNAME = "username";
	public static final String SHARED_PREFERENCES_KEY_PASSWORD = "password";
	public static final String SHARED_PREFERENCES_KEY_LOGIN = "login";
	public static final String SHARED_PREFERENCES_KEY_SESSION_TOKEN="sessionToken";
	public static final String SHARED_PREFERENCES_KEY_SESSION_TOKEN_TIME="sessionTokenTime";

	public static final String SHARED_PREFERENCES_KEY_FB_ID = "fbid";

	public static final String SHARED_PREFERENCES_KEY_LANGUAGE = "language";

	public static final String SHARED_PREFERENCES_KEY_LAST_7_11_LOCATION_VERSION = "last_7_11_location_version";
	public static final String SHARED_PREFERENCES_KEY_LAST_759_LOCATION_VERSION = "last_759_location_version";
	public static final String SHARED_PREFERENCES_KEY_LAST_JETCO_LOCATION_VERSION = "last_jetco_location_version";
	public static final String SHARED_PREFERENCES_KEY_LAST_FRIEND_LIST_DT = "last_friend_list_dt";
	public static final String SHARED_PREFERENCES_KEY_LAST_MERCHANT_DT = "last_merchant_dt";
	public static final String SHARED_PREFERENCES_KEY_LAST_TICKET_DT = "last_ticket_dt";
	public static final String SHARED_PREFERENCES_KEY_LAST_COUPON_DT = "last_coupon_dt";
	public static final String SHARED_PREFERENCES_KEY_LAST_ALL_MERCHANT_LOCATION_DT = "last_all_merchant_location_dt";
	public static final String SHARED_PREFERENCES_KEY_LAST_LOCAL_CONTACT_SQLITE_MODIFIED = "last_local_contact_sqlite_modified";
	
	
	public static final String SHARED_PREFERENCES_KEY_LAST_VIP_PACKAGE_DT="last_vip_package_dt";
	
	/**
	 * Evaluates to 5000 at compile time. The unit is whatever the reading code assumes.
	 */
	public static final int CONTACT_LIST_PERIOD = 1000*5;
	
	public static final String SHARED_PREFERENCES_KEY_LAST_GLOBAL_BILLPAYMENT_SELECTED_COUNTRY_ID="last_global_billpayment_selected_country_id";
	
	// password and pin link
	public static final String SHARED_PREFERSCCES_KEY_FORGET_PASSWORD_LINK_SC = "forget_password_link_sc";
	/**
	 * Each link has three keys that differ only in the _sc, _tc or _en ending, so code choosing by
	 * language must map each ending to its own constant.
	 */
	public static final String SHARED_PREFERTCCES_KEY_FORGET_PASSWORD_LINK_TC = "forget_password_link_tc";
	public static final String SHARED_PREFERENCES_KEY_FORGET_PASSWORD_LINK_EN = "forget_password_link_en";
	public static final String SHARED_PREFERENCES_KEY_FORGET_PIN_LINK_SC = "forget_pin_link_sc";
	public static final String SHARED_PREFERENCES_KEY_FORGET_PIN_LINK_TC = "forget_pin_link_tc";
	public static final String SHARED_PREFERENCES_KEY_FORGET_PIN_LINK_EN = "forget_pin_link_en";
	
	public static final String GENDER_MALE="M";
	public static final String GENDER_FEMALE="F";
	
	/**
	 * In SimpleDateFormat syntax MM is the month and dd the day of the month, while lower-case mm
	 * would mean minutes.
	 */
	public static final String DF_YYYY_MM_DD="yyyy-MM-dd";
	/**
	 * HH is the 0-23 hour, so afternoon times show as 13 and up with no AM/PM marker.
	 */
	public static final String DF_YYYY_MM_DD_HH_MM_SS="yyyy-MM-dd HH:mm:ss";
	/**
	 * MMM gives the abbreviated month name, whose text depends on the formatter's locale.
	 */
	public static final String DF_DD_MMM_YYYY = "dd MMM yyyy";
	
	/**
	 * Checks only the shape of four digits, a dash, two digits, a dash and two digits, so values
	 * such as 99 for a month still match.
	 */
	public static final String DF_YYYY_MM_DD_NUM = "\\d{4}-\\d{2}-\\d{2}";
	/**
	 * Sixteen # positions in four dash-separated groups of four.
	 */
	public static final String DF_CARD_FORMAT = "####-####-####-####";
}
