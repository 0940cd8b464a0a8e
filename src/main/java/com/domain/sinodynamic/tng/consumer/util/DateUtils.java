/*
 * Shared SimpleDateFormat patterns for reading server timestamps and for writing display dates in
 * English and Chinese forms, plus a helper that names files by the current time.
 */
package com.domain.sinodynamic.tng.consumer.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * 24-hour server timestamp with seconds; DATE_SERVER_IN2 is the same pattern without seconds.
     */
    public static SimpleDateFormat DATE_SERVER_IN = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Compact fourteen-digit timestamp with no separators, used by generateTimeFileName.
     */
    public static SimpleDateFormat DATE_SERVER_IM = new SimpleDateFormat("yyyyMMddHHmmss");
    public static SimpleDateFormat DATE_SERVER_IN2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static SimpleDateFormat DATE_OUT_EN = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    /**
     * Every field here is numeric, so Locale.ENGLISH does not change the output.
     */
    public static SimpleDateFormat DATE_OUT_TC = new SimpleDateFormat("yyyy年MM月dd日", Locale.ENGLISH);
    public static SimpleDateFormat DATE_NUMERIC = new SimpleDateFormat("yyyy-MM-dd");

    public static SimpleDateFormat DATE_OUT_REDEMPTION_DETAIL_EN = new SimpleDateFormat("dd MMM yyyy - HH:mm", Locale.ENGLISH);
    public static SimpleDateFormat DATE_OUT_REDEMPTION_DETAIL_TC = new SimpleDateFormat("yyyy年MM月dd日 - HH:mm");

    public static SimpleDateFormat DATE_MERCHANT_DOLLAR_EXPIRY_DATE_EN = new SimpleDateFormat("dd MMM, yyyy", Locale.ENGLISH);
    /**
     * Same pattern as the English variant, but MMM renders the month name in Traditional Chinese.
     */
    public static SimpleDateFormat DATE_MERCHANT_DOLLAR_EXPIRY_DATE_TC = new SimpleDateFormat("dd MMM, yyyy", Locale.TRADITIONAL_CHINESE);
    public static SimpleDateFormat DATE_DAY = new SimpleDateFormat("dd");
    public static SimpleDateFormat DATE_MONTH = new SimpleDateFormat("MMM", Locale.ENGLISH);
    public static SimpleDateFormat DATE_YEAR = new SimpleDateFormat("yyyy");
    public static SimpleDateFormat DATE_DATETIME = new SimpleDateFormat("HH:mm");

    public static SimpleDateFormat DATE_OUT_REDEMPTION_DETAIL_WITH_SEC_EN = new SimpleDateFormat("dd MMM yyyy - HH:mm:ss", Locale.ENGLISH);
    public static SimpleDateFormat DATE_OUT_REDEMPTION_DETAIL_WITH_SEC_TC = new SimpleDateFormat("yyyy年MM月dd日 - HH:mm:ss", Locale.ENGLISH);

    /**
     * Uses the JVM default time zone; a postfix of "jpg" gives fourteen digits, a dot, then jpg,
     * and a null postfix becomes the text "null".
     */
    public static String generateTimeFileName(String postfixStr) {
        return DateUtils.DATE_SERVER_IM.format(new Date()) + "." + postfixStr;
    }
}
