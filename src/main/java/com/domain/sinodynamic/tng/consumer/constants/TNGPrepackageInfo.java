/*
 * Describes the files bundled with the app, each as a PrePackageArgument that holds a file name, a
 * target path, a version number, a key string and a zip flag. One shared instance, obtained
 * through getInstance, hands out these descriptions. The instance has no fields, so every call
 * builds fresh objects and callers share nothing. getPrePackageInfo returns the main list in a
 * fixed order, and the splash and default-404 entries come from their own methods. Most list
 * entries carry root-relative "/views/..." paths, while the single-file entries and the two
 * separate entries take absolute paths from CommonPaths.
 */
package com.domain.sinodynamic.tng.consumer.constants;

import java.util.ArrayList;

/**
 * Eager singleton. The JVM runs the static block once, under its class-initialisation lock, so
 * getInstance never returns null. Creating this class does not touch CommonPaths.
 */
public class TNGPrepackageInfo {
    
    /**
     * Assigned only in the static block below and never reassigned here, although it is not
     * declared final.
     */
    private static TNGPrepackageInfo                    instance;
    
    static {
        instance = new TNGPrepackageInfo();
    }
    
    /**
     * Returns the same object on every call. Because TNGPrepackageInfo holds no instance state,
     * sharing it across threads exposes nothing mutable; each method creates its own results.
     */
    public static TNGPrepackageInfo getInstance() {
        return instance;
    }
    
    /**
     * Being private, it stops other classes from making extra instances, so the static field is
     * the only instance.
     */
    private TNGPrepackageInfo() {
        
    }
    
    /**
     * Builds a new list on every call, so callers can change the result without affecting later
     * calls. This method reads CommonPaths, so the first call forces CommonPaths to initialise and
     * throws if the cache provider is not ready.
     */
    public ArrayList<PrePackageArgument> getPrePackageInfo() {
        
        // ArrayList keeps insertion order, so callers see the entries in exactly the order of the
        // add calls below.
        ArrayList<PrePackageArgument> prepackageList = new ArrayList<PrePackageArgument>();
        // Paths that start with "/views" are relative to the cache root. They match CommonPaths
        // values without the root prefix: "/views/topup" here corresponds to TOP_UP. Many
        // versionKey values repeat a CommonPaths constant name, but some have no matching
        // constant, for example "CA_P2P_SC".
        prepackageList.add(new PrePackageArgument("FP_settings.zip", "/views/FP_settings", 10021, "FAST_PAY_SETTING",
            true));
        // Entries under "/views/ca" sit one folder deeper than the rest. The four CA_P2P language
        // variants (SC, ID, TC, EN) all carry version 10000, so a version value does not identify
        // an entry on its own; versionKey tells them apart.
        prepackageList.add(new PrePackageArgument("CA_P2P_SC.zip", "/views/ca/CA_P2P_SC", 10000, "CA_P2P_SC", true));
        // Version values differ widely in size across entries: 13 here, 10021 for FP_settings. The
        // same value also recurs, since 10021 appears on five entries. Read them only per entry,
        // never as one shared sequence.
        prepackageList.add(new PrePackageArgument("glob-sim-zip.zip", "/views/glob-sim-zip", 13, "GLOBAL_SIM_TOPUP",
            true));
        prepackageList.add(new PrePackageArgument("towngas-template.zip", "/views/towngas-template", 8,
            "TOWNGAS_TEMPLATE", true));
        // The same archive name appears in several entries, each with its own extractPath and
        // versionKey. This file is listed three times, for LandingCA_en_VIP, LandingCA_en_SVIP and
        // LandingCA_en, all at version 79.
        prepackageList.add(new PrePackageArgument("LandingCA_en_20190305.zip", "/views/ca/LandingCA_en_VIP", 79,
            "LandingCA_en_VIP", true));
        prepackageList.add(new PrePackageArgument("merCardList.zip", "/views/merCardList", 11, "CARD_LIST", true));
        prepackageList.add(new PrePackageArgument("bill-payment-template.zip", "/views/bill-payment-template", 17,
            "BILL_PAYMENT_TEMPLATE", true));
        // The zh_cn archive is listed three times: here for the SVIP folder, and again for
        // LandingCA_zh_cn and LandingCA_zh_cn_VIP. All three entries use version 47, so a change
        // to this archive's version must be made in three places.
        prepackageList.add(new PrePackageArgument("LandingCA_zh_cn_20190215.zip", "/views/ca/LandingCA_zh_cn_SVIP", 47,
            "LandingCA_zh_cn_SVIP", true));
        // CommonPaths.LANGUAGE lies inside this entry's folder. With a root of "/data/app", this
        // folder is "/data/app/views/common" and the language entry at the end of the list targets
        // "/data/app/views/common/data".
        prepackageList.add(new PrePackageArgument("common.zip", "/views/common", 10040, "COMMON", true));
        prepackageList.add(new PrePackageArgument("activityHistory.zip", "/views/activityHistory", 10046, "TX_HSTY",
            true));
        prepackageList.add(new PrePackageArgument("GlobalRemittance.zip", "/views/GlobalRemittance", 10050, "GR", true));
        prepackageList.add(new PrePackageArgument("donation-template.zip", "/views/donation-template", 10022,
            "DONATION_TEMPLATE", true));
        // CouponTicket_buy has its own sibling folder, "/views/CouponTicket_buy", and its own key.
        // It is not nested inside the "/views/CouponTicket" folder that the COUPON_TICKET entry
        // further down uses.
        prepackageList.add(new PrePackageArgument("CouponTicket_buy.zip", "/views/CouponTicket_buy", 10021,
            "COUPONTICKET_BUY", true));
        prepackageList.add(new PrePackageArgument("CA_MBT_EN.zip", "/views/ca/CA_MBT_EN", 10, "CA_MBT_EN", true));
        prepackageList.add(new PrePackageArgument("LandingCA_zh_cn_20190215.zip", "/views/ca/LandingCA_zh_cn", 47,
            "LandingCA_zh_cn", true));
        // Like the en and zh_cn archives, the idn archive appears three times, for LandingCA_idn,
        // LandingCA_idn_VIP and LandingCA_idn_SVIP, all at version 78.
        prepackageList.add(new PrePackageArgument("LandingCA_idn_20190215.zip", "/views/ca/LandingCA_idn", 78,
            "LandingCA_idn", true));
        prepackageList.add(new PrePackageArgument("grTutorial.zip", "/views/grTutorial", 11, "GR_TUTORIAL", true));
        prepackageList.add(new PrePackageArgument("landing.zip", "/views/landing", 10069, "LANDING", true));
        prepackageList.add(new PrePackageArgument("welend-template.zip", "/views/welend-template", 10,
            "WELEND_TEMPLATE", true));
        prepackageList.add(new PrePackageArgument("CA_FPS_ID.zip", "/views/ca/CA_FPS_ID", 10005, "CA_FPS_ID", true));
        prepackageList.add(new PrePackageArgument("F2F_receiver.zip", "/views/F2F_receiver", 10015, "F2F_RECEIVE",
            true));
        prepackageList.add(new PrePackageArgument("crypto-bank.zip", "/views/crypto-bank", 7, "CRYPTOBANK", true));
        // The zh_hk archive appears three times as well, for the plain, VIP and SVIP folders, all
        // at version 45.
        prepackageList.add(new PrePackageArgument("LandingCA_zh_hk_20190215.zip", "/views/ca/LandingCA_zh_hk", 45,
            "LandingCA_zh_hk", true));
        prepackageList.add(new PrePackageArgument("CA_KYC_EN.zip", "/views/ca/CA_KYC_EN", 7, "CA_KYC_EN", true));
        prepackageList.add(new PrePackageArgument("topup.zip", "/views/topup", 10037, "TOP_UP", true));
        prepackageList.add(new PrePackageArgument("CA_P2P_ID.zip", "/views/ca/CA_P2P_ID", 10000, "CA_P2P_ID", true));
        prepackageList.add(new PrePackageArgument("FP_introduction.zip", "/views/FP_introduction", 10014,
            "FAST_PAY_INTRO", true));
        prepackageList.add(new PrePackageArgument("unicom-template.zip", "/views/unicom-template", 8,
            "UNICOM_TEMPLATE", true));
        prepackageList.add(new PrePackageArgument("my_profile.zip", "/views/my_profile", 10035, "MY_ACC", true));
        prepackageList.add(new PrePackageArgument("MNO.zip", "/views/MNO", 10056, "MNO", true));
        prepackageList.add(new PrePackageArgument("msgBox.zip", "/views/msgBox", 10018, "MSG_BOX", true));
        prepackageList.add(new PrePackageArgument("MnC.zip", "/views/MnC", 10070, "MNC", true));
        prepackageList.add(new PrePackageArgument("transparent.zip", "/views/transparent", 9, "TRANSPARENT", true));
        prepackageList.add(new PrePackageArgument("LandingCA_en_20190305.zip", "/views/ca/LandingCA_en_SVIP", 79,
            "LandingCA_en_SVIP", true));
        prepackageList.add(new PrePackageArgument("CA_MBT_TC.zip", "/views/ca/CA_MBT_TC", 10, "CA_MBT_TC", true));
        // The archive name and its folder are set independently. qrPaymentUtil.zip targets
        // "/views/qrPayment", the folder CommonPaths.QR_PAY_UTIL names, so extractPath cannot be
        // derived from fileName.
        prepackageList.add(new PrePackageArgument("qrPaymentUtil.zip", "/views/qrPayment", 15, "QR_PAY_UTIL", true));
        prepackageList.add(new PrePackageArgument("QRpay.zip", "/views/QRpay", 10035, "QR_PAY", true));
        prepackageList.add(new PrePackageArgument("SchPay.zip", "/views/SchPay", 10017, "SCHEDULE_PAYMENT", true));
        prepackageList.add(new PrePackageArgument("cdd-appoint-template.zip", "/views/cdd-appoint-template", 8,
            "CDD_TEMPLATE", true));
        prepackageList.add(new PrePackageArgument("LandingCA_idn_20190215.zip", "/views/ca/LandingCA_idn_VIP", 78,
            "LandingCA_idn_VIP", true));
        prepackageList.add(new PrePackageArgument("INTERNAL_WEBVIEW.zip", "/views/INTERNAL_WEBVIEW", 9,
            "INTERNAL_WEBVIEW", true));
        prepackageList.add(new PrePackageArgument("txPin.zip", "/views/txPin", 10021, "TX_PIN_UTIL", true));
        prepackageList.add(new PrePackageArgument("MerDollar.zip", "/views/MerDollar", 10021, "MER_DOLLAR", true));
        prepackageList.add(new PrePackageArgument("CA_KYC_TC.zip", "/views/ca/CA_KYC_TC", 7, "CA_KYC_TC", true));
        prepackageList.add(new PrePackageArgument("CA_BANK_EN.zip", "/views/ca/CA_BANK_EN", 7, "CA_BANK_EN", true));
        prepackageList.add(new PrePackageArgument("CA_CC_SC.zip", "/views/ca/CA_CC_SC", 7, "CA_CC_SC", true));
        prepackageList
            .add(new PrePackageArgument("money_lending.zip", "/views/money_lending", 10019, "MONEY_LENDING", true));
        prepackageList.add(new PrePackageArgument("CA_P2P_TC.zip", "/views/ca/CA_P2P_TC", 10000, "CA_P2P_TC", true));
        prepackageList.add(new PrePackageArgument("LandingCA_zh_hk_20190215.zip", "/views/ca/LandingCA_zh_hk_SVIP", 45,
            "LandingCA_zh_hk_SVIP", true));
        prepackageList.add(new PrePackageArgument("CA_BANK_SC.zip", "/views/ca/CA_BANK_SC", 7, "CA_BANK_SC", true));
        prepackageList.add(new PrePackageArgument("CA_KYC_SC.zip", "/views/ca/CA_KYC_SC", 7, "CA_KYC_SC", true));
        prepackageList.add(new PrePackageArgument("Member_Card.zip", "/views/Member_Card", 10013, "MEMBER_CARD", true));
        prepackageList.add(new PrePackageArgument("ProfilesUtil.zip", "/views/ProfilesUtil", 10011, "PROFILES_UTIL",
            true));
        prepackageList.add(new PrePackageArgument("forgotPWD.zip", "/views/forgotPWD", 10021, "FORGOT_PWD", true));
        prepackageList.add(new PrePackageArgument("CA_FPS_SC.zip", "/views/ca/CA_FPS_SC", 10005, "CA_FPS_SC", true));
        prepackageList.add(new PrePackageArgument("CA_FPS_EN.zip", "/views/ca/CA_FPS_EN", 10005, "CA_FPS_EN", true));
        prepackageList.add(new PrePackageArgument("ASR305.zip", "/views/ASR305", 12, "ASR305", true));
        // The key follows the CommonPaths constant name rather than the folder. "/views/Wal_login"
        // matches LOGIN_REG, which is the key given here.
        prepackageList.add(new PrePackageArgument("Wal_login.zip", "/views/Wal_login", 10032, "LOGIN_REG", true));
        prepackageList.add(new PrePackageArgument("CA_FPS_TC.zip", "/views/ca/CA_FPS_TC", 10005, "CA_FPS_TC", true));
        prepackageList.add(new PrePackageArgument("commonGZ.zip", "/views/commonGZ", 10082, "COMMON_GZ", true));
        prepackageList.add(new PrePackageArgument("QnA.zip", "/views/QnA", 9, "QNA", true));
        prepackageList.add(new PrePackageArgument("LandingCA_en_20190305.zip", "/views/ca/LandingCA_en", 79,
            "LandingCA_en", true));
        prepackageList.add(new PrePackageArgument("P2P.zip", "/views/P2P", 10018, "P2P", true));
        prepackageList.add(new PrePackageArgument("FOREX.zip", "/views/FOREX", 42, "FOREX", true));
        prepackageList.add(new PrePackageArgument("LandingCA_zh_cn_20190215.zip", "/views/ca/LandingCA_zh_cn_VIP", 47,
            "LandingCA_zh_cn_VIP", true));
        prepackageList.add(new PrePackageArgument("LandingCA_zh_hk_20190215.zip", "/views/ca/LandingCA_zh_hk_VIP", 45,
            "LandingCA_zh_hk_VIP", true));
        prepackageList.add(new PrePackageArgument("AppSettings.zip", "/views/AppSettings", 10023, "SETTINGS", true));
        prepackageList.add(new PrePackageArgument("FPS_PAY.zip", "/views/FPS_PAY", 10017, "FPS_PAY", true));
        prepackageList
            .add(new PrePackageArgument("requestPayment.zip", "/views/requestPayment", 10050, "REQUEST_PAYMENT", true));
        prepackageList.add(new PrePackageArgument("CA_CC_EN.zip", "/views/ca/CA_CC_EN", 7, "CA_CC_EN", true));
        prepackageList.add(new PrePackageArgument("CA_P2P_EN.zip", "/views/ca/CA_P2P_EN", 10000, "CA_P2P_EN", true));
        prepackageList.add(new PrePackageArgument("FPS_REG.zip", "/views/FPS_REG", 10007, "FPS_REG", true));
        prepackageList.add(new PrePackageArgument("fdList.zip", "/views/fdList", 10056, "FD_LIST", true));
        prepackageList.add(new PrePackageArgument("pendingAction.zip", "/views/pendingAction", 10044, "PENDING_ACT",
            true));
        prepackageList.add(new PrePackageArgument("commonTemplate.zip", "/views/commonTemplate", 10075, "TEMPLATE",
            true));
        prepackageList.add(new PrePackageArgument("textBox.zip", "/views/textBox", 10046, "FORM", true));
        prepackageList.add(new PrePackageArgument("glob-bill-zip.zip", "/views/glob-bill-zip", 36,
            "GLOBAL_BILL_PAYMENT", true));
        prepackageList.add(new PrePackageArgument("CA_CC_TC.zip", "/views/ca/CA_CC_TC", 7, "CA_CC_TC", true));
        prepackageList.add(new PrePackageArgument("makeMoney.zip", "/views/makeMoney", 10009, "MAKE_MONEY", true));
        prepackageList.add(new PrePackageArgument("CouponTicket.zip", "/views/CouponTicket", 10055, "COUPON_TICKET",
            true));
        prepackageList.add(new PrePackageArgument("CA_MBT_SC.zip", "/views/ca/CA_MBT_SC", 10, "CA_MBT_SC", true));
        // The key and the path are not tied together. This entry pairs the key BANK with
        // "/views/bankProfileManagement", while CommonPaths.BANK ends in "/BANK".
        prepackageList.add(new PrePackageArgument("bankProfileManagement.zip", "/views/bankProfileManagement", 10026,
            "BANK", true));
        prepackageList.add(new PrePackageArgument("LandingCA_idn_20190215.zip", "/views/ca/LandingCA_idn_SVIP", 78,
            "LandingCA_idn_SVIP", true));
        prepackageList.add(new PrePackageArgument("CA_BANK_TC.zip", "/views/ca/CA_BANK_TC", 7, "CA_BANK_TC", true));

        // The last three entries have isZip false and name single files rather than archives; they
        // are copied to extractPath as given, so each gives an absolute path under the root.
        prepackageList.add(new PrePackageArgument(
            "cert.pem", CommonPaths.getRoot() + "/cert", 1, "PUB_KEY", false));

        // The key names the file constant NATIVE_LANG, but extractPath is the folder constant.
        // With a root of "/data/app", the path is "/data/app/language".
        prepackageList.add(new PrePackageArgument(
            "native_language.json", CommonPaths.NATIVE_LANG_FOLDER, 16, "NATIVE_LANG", false));

        // The key and the constant share the name LANGUAGE. The path is built from COMMON rather
        // than from the root, so it moves if COMMON changes.
        prepackageList.add(new PrePackageArgument(
            "tng-language.js", CommonPaths.LANGUAGE, 9, "LANGUAGE", false));
       
        

        // Single-file entries come last, after every archive entry.
        return prepackageList;
    }
    
    /**
     * Reading CommonPaths.SPLASH triggers CommonPaths initialisation, with the same cache-provider
     * precondition as getPrePackageInfo.
     */
    public PrePackageArgument getSplashPerPackage() {
        
        // Unlike the list entries, this extractPath already includes the root. A root of
        // "/data/app" gives "/data/app/views/splash" rather than "/views/splash". A new object is
        // made on every call.
        PrePackageArgument splash = new PrePackageArgument("splash.zip", CommonPaths.SPLASH, 1, "SPLASH", true);

        return splash;
    }
    
    /**
     * Reads CommonPaths.DEFAULT_404, as the splash entry reads CommonPaths.SPLASH. It is kept out of
     * getPrePackageInfo's list.
     */
    public PrePackageArgument getDefault404PerPackage() {
        
        // As with splash, the path is absolute. A root of "/data/app" gives
        // "/data/app/views/default404", at version 6.
        PrePackageArgument default404 = new PrePackageArgument(
            "default404.zip", CommonPaths.DEFAULT_404, 6, "DEFAULT_404", true);

        return default404;
    }
    
    /**
     * Plain holder with public mutable fields. The constructor accepts any values, including null,
     * and the boxed version can be null, so unboxing it without a check can throw.
     */
    public static class PrePackageArgument {


        /**
         * Name of the bundled file, for example "topup.zip" or "cert.pem".
         */
        public String fileName;

        /**
         * Either a root-relative path beginning with "/views" or an absolute path built from
         * CommonPaths, depending on the entry.
         */
        public String extractPath;

        /**
         * Boxed Integer. The int literals passed by the callers here are autoboxed on
         * construction.
         */
        public Integer version;

        /**
         * Free-form key string; some keys match a CommonPaths constant name, while others, such as
         * the CA_ ones, match none.
         */
        public String versionKey;

        /**
         * True for the .zip entries. False only for cert.pem, native_language.json and
         * tng-language.js.
         */
        public boolean isZip;


        /**
         * Stores each argument as given, with no checks and no conversion.
         */
        public PrePackageArgument(
            String fileName, String extractPath, Integer version, String versionKey, boolean isZip) {

            this.fileName = fileName;
            this.extractPath = extractPath;
            this.version = version;
            this.versionKey = versionKey;
            this.isZip = isZip;
        }

        /**
         * The output includes fileName, extractPath, version and versionKey; isZip is not
         * included.
         */
        @Override
        public String toString() {

            // Null fields print as the text null through string concatenation. For example, the
            // splash entry with root "/data/app" gives PrePackageArgument{fileName='splash.zip',
            // extractPath='/data/app/views/splash', version=1, versionKey='SPLASH'}.
            return "PrePackageArgument{" +
                "fileName='" + fileName + '\'' +
                ", extractPath='" + extractPath + '\'' +
                ", version=" + version +
                ", versionKey='" + versionKey + '\'' +
                '}';
        }
    }
}
