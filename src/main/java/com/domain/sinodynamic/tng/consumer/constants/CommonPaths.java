/*
 * Builds absolute file paths once, when the class loads, by resolving a root folder from the cache
 * the provider generates and appending fixed subfolder and file names. Each path constant derives
 * from rootPath, directly or through VIEWS or COMMON, and because they are static finals they
 * never follow later changes to the cache's root folder.
 */
package com.domain.sinodynamic.tng.consumer.constants;

import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.provider.CacheProvider;

public class CommonPaths {

    /**
     * Assigned only in the static block below; getRoot exposes the same value the constants were
     * built from.
     */
    private static String rootPath ;

    // Must run before the path constants below, which are built from rootPath
    static {
        Cache cache = CacheProvider.getProvider().generate();
        // An exception thrown here surfaces as ExceptionInInitializerError on first use of the
        // class, and later uses get NoClassDefFoundError.
        if (cache == null) {
            throw new IllegalStateException("Cache provider is not inited");
        }
        // getAbsolutePath keeps the paths independent of the process working directory.
        rootPath = cache.getRootFolder().getAbsolutePath();
    }

    public static final String getRoot() {
        return rootPath;
    }

    /**
     * Not compile-time constants, so they are evaluated in textual order after the static block;
     * with a root of "/r", VIEWS is "/r/views" and SPLASH is "/r/views/splash".
     */
    public static final String VIEWS = rootPath + "/views";
    public static final String SPLASH = VIEWS + "/splash";
    public static final String COMMON = VIEWS + "/common";
    public static final String COMMON_GZ = VIEWS + "/commonGZ";
    public static final String TEMPLATE = VIEWS + "/commonTemplate";
    public static final String LOGIN_REG = VIEWS + "/Wal_login";
    public static final String LANDING = VIEWS + "/landing";
    public static final String TOP_UP = VIEWS + "/topup";
    public static final String QR_PAY = VIEWS + "/QRpay";
    public static final String TX_PIN_UTIL = VIEWS + "/txPin";
    public static final String QR_PAY_UTIL = VIEWS + "/qrPayment";
    public static final String F2F_RECEIVE = VIEWS + "/F2F_receiver";
    public static final String FAST_PAY_INTRO = VIEWS + "/FP_introduction";
    public static final String FAST_PAY_SETTING = VIEWS + "/FP_settings";
    public static final String MSG_BOX = VIEWS + "/msgBox";
    public static final String TX_HSTY = VIEWS + "/activityHistory";
    public static final String MY_ACC = VIEWS + "/my_profile";
    public static final String SETTINGS = VIEWS + "/AppSettings";
    public static final String FD_LIST = VIEWS + "/fdList";
    public static final String PENDING_ACT = VIEWS + "/pendingAction";
    public static final String MNC = VIEWS + "/MnC";
    public static final String MNO = VIEWS + "/MNO";
    public static final String FOREX = VIEWS + "/FOREX";
    public static final String P2P = VIEWS + "/P2P";
    public static final String BANK = VIEWS + "/BANK";
    public static final String MAKE_MONEY = VIEWS + "/makeMoney";
    public static final String GR = VIEWS + "/GlobalRemittance";
    public static final String FORM = VIEWS + "/textBox";
    public static final String MER_DOLLAR = VIEWS + "/MerDollar";
    public static final String FORGOT_PWD = VIEWS + "/forgotPWD";
    public static final String BUS_PASS = VIEWS + "/BusPass";
    public static final String QNA = VIEWS + "/QnA";
    public static final String MEMBER_CARD = VIEWS + "/Member_Card";
    public static final String CARD_LIST = VIEWS + "/merCardList";
    public static final String COUPON_TICKET = VIEWS + "/CouponTicket";
    public static final String ASR305 = VIEWS + "/ASR305";
    public static final String REQUEST_PAYMENT = VIEWS + "/requestPayment";
    public static final String SCHEDULE_PAYMENT = VIEWS + "/SchPay";
    public static final String TRANSPARENT = VIEWS + "/transparent";
    public static final String GLOBAL_BILL_PAYMENT = VIEWS + "/glob-bill-zip";
    public static final String GLOBAL_SIM_TOPUP = VIEWS + "/glob-sim-zip";
    public static final String DEFAULT_404 = VIEWS + "/default404";
    

    /**
     * Nested under COMMON, giving "/r/views/common/data" for a root of "/r", unlike the top-level
     * language folder below.
     */
    public static final String LANGUAGE = COMMON + "/data";
    
    /**
     * Sits beside views rather than inside it, for example "/r/language/native_language.json".
     */
    public static final String NATIVE_LANG              = rootPath + "/language/native_language.json";
    public static final String NATIVE_LANG_FOLDER       = rootPath + "/language";

    /**
     * Only the path is built here; nothing reads the file.
     */
    public static final String PUB_KEY = rootPath + "/cert/cert.pem";


}
