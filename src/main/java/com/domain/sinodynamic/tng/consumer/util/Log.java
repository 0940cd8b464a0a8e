/*
 * Static logging facade that forwards messages to the BaseRepo passed to init. Each method
 * forwards only when the configured level's number is at least that method's own threshold. Until
 * init receives a non-null repo, every message is dropped silently.
 */
package com.domain.sinodynamic.tng.consumer.util;

import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

public class Log {

    private static BaseRepo baseRepo;

    /**
     * Defaults to DEBUG (level 1) until setLogLevel replaces it.
     */
    private static LogLevel logLevel = LogLevel.DEBUG;

    private static int DEBUG_LEVEL = 1;
    private static int INFO_LEVEL = 2;
    private static int WARN_LEVEL = 3;
    private static int ERROR_LEVEL = 4;

    /**
     * Numeric order DEBUG 1, INFO 2, WARN 3, ERROR 4; the threshold checks compare these numbers.
     */
    public enum LogLevel {
        DEBUG(1),
        INFO(2),
        WARN(3),
        ERROR(4);

        private int level;

        LogLevel(int i) {
            level = i;
        }

        public int getLevel() {
            return level;
        }
    }

    /**
     * Must be called before anything is logged, because all four methods skip output while
     * baseRepo is null.
     */
    public static void init(BaseRepo baseRepo) {

        Log.baseRepo = baseRepo;
    }

    /**
     * Takes effect on the next call, since every method reads this field each time it runs.
     */
    public static void setLogLevel(LogLevel logLevel) {
        Log.logLevel = logLevel;

    }

    public static void d(String tag, String log) {
        if(logLevel.getLevel() < DEBUG_LEVEL) {

            System.out.println("logLevel.getLevel() < DEBUG_LEVEL logLevel.level: " + logLevel.getLevel() + " DEBUG LEVEL: " + DEBUG_LEVEL);
            System.out.printf("Debug level: %s, Info level: %s, Warn level: %s, Error Level: %s%n", LogLevel.DEBUG.getLevel(), LogLevel.INFO.getLevel(), LogLevel.WARN.getLevel(), LogLevel.ERROR.getLevel());
            // do nothing
        } else {
            if(baseRepo != null) {
                baseRepo.logd(tag, log);
            }
        }
    }

    public static void i(String tag, String log) {
        if(logLevel.getLevel() < INFO_LEVEL) {
            // do nothing
        } else {
            if(baseRepo != null) {
                baseRepo.logi(tag, log);
            }
        }
    }

    public static void e(String tag, String log) {
        if(logLevel.getLevel() < ERROR_LEVEL) {
            // do nothing
        } else {
            if(baseRepo != null) {
                baseRepo.loge(tag, log);
            }
        }
    }

    public static void w(String tag, String log) {
        if(logLevel.getLevel() < WARN_LEVEL) {
            // do nothing
        } else {
            if(baseRepo != null) {
                baseRepo.logw(tag, log);
            }
        }
    }
}
