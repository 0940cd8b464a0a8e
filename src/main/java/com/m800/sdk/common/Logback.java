/*
 * Sets up and maintains SDK log files on external storage. startLogback replaces the SLF4J/logback
 * configuration with one rolling file appender. The appender writes under a per-package directory,
 * in a subfolder named by the supplied version text. The static helpers list, detect and delete
 * files under that same directory, and removeLogFileIfTooBig prunes the oldest files on a worker
 * thread. All of them resolve the directory through the shared static logDirectoryName. It is
 * filled from the first non-null context any method sees and is never changed afterwards.
 */
package com.m800.sdk.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

public class Logback {
    private static final String LOG_TAG = Logback.class.getSimpleName();

    /**
     * Budget for the whole log tree in rounded megabytes. Pruning starts only above it and always
     * keeps at least two files.
     */
    private static final int MAX_TOTAL_LOG_SIZE_MB = 500;
    /**
     * Size at which the active log file is rolled into a numbered archive.
     */
    private static final int MAX_LOG_FILE_SIZE_MB = 30;
    public static final String LOG_FILE_PREFIX = "M800SDK-log-";

    /**
     * Static and lazily set, so the directory chosen on first use is shared by every instance and
     * static helper for the life of the process.
     */
    private static String logDirectoryName = null;

    /**
     * Start sdk log to file in the phone.
     * It will store this log file at sd card. You can find there are a folder which name is "M800SDK-log-[your application package]" in sd card root.
     * @param appContext your app context.
     * @param sdkVersion sdk version or any text to distinguish different log file.
     * @return if logback successful set up.
     */
    public boolean startLogback(@NonNull Context appContext, @NonNull String sdkVersion) {
        boolean isLogbackEnabled;
        // Logging is skipped entirely, and false returned, unless external storage is currently
        // mounted.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            isLogbackEnabled = false;
            Log.e(LOG_TAG, "<configureLogback> Cannot find SD card!");

        } else {
            isLogbackEnabled = true;

            if(TextUtils.isEmpty(logDirectoryName)) {
                logDirectoryName = LOG_FILE_PREFIX + appContext.getPackageName();
            }

            File logFileDir = new File(Environment.getExternalStorageDirectory(), logDirectoryName);

            if (!logFileDir.exists()) {
                boolean statusResult = logFileDir.mkdir();
                Log.i(LOG_TAG, "<configureLogback> Create log folder: " + logFileDir.getAbsolutePath() + ", result is " + statusResult);
            }

            // Each version string gets its own subfolder, so logs from different SDK versions
            // never share files. The timestamp is only set when the folder is newly created.
            File logVersionFolder = new File(logFileDir, sdkVersion);
            if (!logVersionFolder.exists()) {
                boolean statusResult = logVersionFolder.mkdir();
                Log.i(LOG_TAG, "<configureLogback> Create log folder: " + logVersionFolder.getAbsolutePath() + ", result is " + statusResult);
                statusResult = logVersionFolder.setLastModified(System.currentTimeMillis());
                Log.i(LOG_TAG, "<configureLogback> Set log folder LastModified: " + logVersionFolder.getAbsolutePath() + " " + logVersionFolder.lastModified() + ", result is " + statusResult);
            }

            // A new file name per call, so every start writes to a fresh active file rather than
            // appending to an old session's file.
            String logFileName = new Date().toString() + ".txt";
            File logFile = new File(logVersionFolder, logFileName);
            Log.i(LOG_TAG, "<configureLogback> Log file name: " + logFileName);

            final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            // Resetting drops any appenders and settings already configured on the context, so
            // this method's file appender becomes the only output of the root logger.
            context.reset();

            // create and configure a file appender

            RollingFileAppender logFileAppender = new RollingFileAppender();
            logFileAppender.setAppend(true);
            logFileAppender.setContext(context);
            logFileAppender.setFile(logFile.getAbsolutePath());
            logFileAppender.setPrudent(false);

            // add the date pattern
            PatternLayoutEncoder logEncoder = new PatternLayoutEncoder();
            logEncoder.setContext(context);
            // The pattern has no level or logger name column. The level shows only where the
            // message itself carries it, as M800FileLogger does with its letter prefixes.
            logEncoder.setPattern("%d{dd MMM yyyy;HH:mm:ss.SSS} [%thread] %msg%n");
            logEncoder.start();

            logFileAppender.setEncoder(logEncoder);

            FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
            rollingPolicy.setContext(context);
            // Archives go to app_log.1.txt through app_log.10.txt in the version folder. Logback's
            // fixed window policy discards the oldest archive when all ten exist.
            rollingPolicy.setFileNamePattern(new File(logVersionFolder, "app_log.%i.txt").getAbsolutePath());
            rollingPolicy.setMinIndex(1);
            rollingPolicy.setMaxIndex(10);
            // The rolling policy needs its parent appender to know which active file to rename.
            rollingPolicy.setParent(logFileAppender);

            SizeBasedTriggeringPolicy timeBasedPolicy = new SizeBasedTriggeringPolicy();
            timeBasedPolicy.setContext(context);
            timeBasedPolicy.setMaxFileSize(String.valueOf(MAX_LOG_FILE_SIZE_MB) + "MB");

            logFileAppender.setRollingPolicy(rollingPolicy);
            logFileAppender.setTriggeringPolicy(timeBasedPolicy);

            // get the root logger and attach the file appender
            Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
            root.addAppender(logFileAppender);

            // Logback requires both policies to be started before the appender starts, or the
            // appender reports an error and does not write.
            timeBasedPolicy.start();
            rollingPolicy.start();
            logFileAppender.start();
        }

        return isLogbackEnabled;
    }

    /**
     * Deletes the entire log directory, including every version subfolder, and not just the
     * current log file.
     */
    public static void deleteLogFile(Context appContext) {

        if(TextUtils.isEmpty(logDirectoryName) && appContext != null) {
            logDirectoryName = LOG_FILE_PREFIX + appContext.getPackageName();
        }

        File logFileDir = new File(Environment.getExternalStorageDirectory(), logDirectoryName);
        deleteRecursively(logFileDir);
    }

    /**
     * Depth-first delete: children are removed before their directory, because a non-empty
     * directory cannot be deleted. Failures are only logged, and the walk continues.
     */
    private static void deleteRecursively(File file) {
        if (file != null) {
            if(file.exists()) {
                if(file.isDirectory()) {
                    File[] files = file.listFiles();
                    if(files != null) {
                        for (File f : files) {
                            deleteRecursively(f);
                        }
                    }
                    boolean result = file.delete();
                    Log.d(LOG_TAG, "<deleteLogFile> log directory, " + file.getAbsolutePath() + " deletion: " + result);
                } else if(file.isFile()) {
                    long fileSize = file.length();
                    boolean result = file.delete();
                    Log.d(LOG_TAG, "<deleteLogFile>log file, " + file.getAbsolutePath() + " (" + formatFileSize(fileSize) + ") deletion: " + result);
                }
            }
        }
    }

    /**
     * Resolves the shared log directory and returns every regular file below it at any depth.
     */
    private static List<File> listLogFiles(Context appContext) {
        if(TextUtils.isEmpty(logDirectoryName) && appContext != null) {
            logDirectoryName = LOG_FILE_PREFIX + appContext.getPackageName();
        }

        File logFileDir = new File(Environment.getExternalStorageDirectory(), logDirectoryName);
        return listLogFiles(logFileDir);
    }

    /**
     * Flattens the tree into one list of regular files. A missing path or a non-directory yields
     * an empty list.
     */
    private static List<File> listLogFiles(File logFileDir) {
        List<File> files = new ArrayList<>();

        if(logFileDir != null) {
            if (logFileDir.exists() && logFileDir.isDirectory()) {
                File[] children = logFileDir.listFiles();

                if (children != null) {
                    for (File child : children) {
                        if(child.isDirectory()) {
                            files.addAll(listLogFiles(child));
                        } else if(child.isFile()) {
                            files.add(child);
                        }
                    }
                }
            }
        }

        return files;
    }

    public static boolean hasLogFile(Context appContext) {
        if(TextUtils.isEmpty(logDirectoryName) && appContext != null) {
            logDirectoryName = LOG_FILE_PREFIX + appContext.getPackageName();
        }

        File logFileDir = new File(Environment.getExternalStorageDirectory(), logDirectoryName);
        return hasLogFile(logFileDir);
    }

    /**
     * Returns true at the first regular file found at any depth. A tree of only empty folders
     * counts as having no logs.
     */
    public static boolean hasLogFile(File logFileDir) {
        boolean hasLogFile = false;

        if(logFileDir != null) {
            if (logFileDir.exists() && logFileDir.isDirectory()) {
                File[] children = logFileDir.listFiles();

                if (children != null) {
                    for (File child : children) {
                        if(child.isDirectory()) {
                            if(hasLogFile(child))
                                return true;
                        } else if(child.isFile()) {
                            return true;
                        }
                    }
                }
            }
        }

        return hasLogFile;
    }

    /**
     * Runs on a new thread and returns immediately, so the caller cannot tell when pruning has
     * finished.
     */
    public static void removeLogFileIfTooBig(final Context appContext) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> files = listLogFiles(appContext);
                // With two files or fewer nothing is measured or deleted, matching the two-file
                // floor kept by the deletion loop below.
                if(files.size() > 2) {

                    Hashtable<String, Bundle> fileBundleDataHashtable = new Hashtable<>();
                    long totalFileSize = 0;

                    for (File file : files) {
                        long fileSize = file.length();

                        Bundle fileBundleData = new Bundle();
                        fileBundleData.putLong("length", fileSize);

                        fileBundleDataHashtable.put(file.getAbsolutePath(), fileBundleData);

                        totalFileSize += fileSize;
                    }

                    // The total is rounded to whole megabytes before comparing, so 500.4 MB rounds
                    // to 500 and does not trigger pruning, while 500.6 MB rounds to 501 and does.
                    double totalFileSizeInMB = Math.round(totalFileSize / 1024.0 / 1024.0);
                    if (totalFileSizeInMB > MAX_TOTAL_LOG_SIZE_MB) {
                        // Modification times are read once and cached in the bundles so the
                        // comparator sees stable values during the sort.
                        for (File file : files) {
                            long lastModified = file.lastModified();
                            fileBundleDataHashtable.get(file.getAbsolutePath()).putLong("lastModified", lastModified);
                        }

                        // oldest files first
                        Collections.sort(files, new LogFileComparator(fileBundleDataHashtable));

                        // Deletes oldest first until the rounded total is at most 500 MB or only
                        // two files remain. For example, with 20 files of 26 MB (520 MB), removing
                        // the oldest leaves 494 MB and the loop stops.
                        while(totalFileSizeInMB > MAX_TOTAL_LOG_SIZE_MB && files.size() > 2) {
                            File file = files.remove(0);

                            Bundle fileBundleData = fileBundleDataHashtable.get(file.getAbsolutePath());
                            long fileSize = fileBundleData.getLong("length");

                            boolean result = file.delete();
                            Log.d(LOG_TAG, "log file, " + file.getAbsolutePath() + " (" + formatFileSize(fileSize) + ") deletion: " + result);

                            // If a delete fails, the file still leaves the list but its size stays
                            // in the total, so the loop moves on to the next oldest file.
                            if (result) {
                                totalFileSize -= fileSize;
                                totalFileSizeInMB = Math.round(totalFileSize / 1024.0 / 1024.0);
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Picks the largest 1024-based unit that keeps the value at least 1. For example, 1536 bytes
     * gives index 1, unit K, "1.5 KB". 3,145,728 bytes gives index 2, unit M, "3.0 MB".
     */
    private static String formatFileSize(long bytes) {
        String formattedSize;

        if (bytes < 1024) {
            formattedSize = bytes + " B";
        } else {
            int index = (int) (Math.log(bytes) / Math.log(1024));
            char unitLetter = "KMGTPE".charAt(index - 1);
            // The default locale decides the decimal separator, so some devices print "1,5 KB".
            formattedSize = String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1024, index), unitLetter);
        }

        return formattedSize;
    }

    /**
     * Orders files by the lastModified value cached in each file's bundle, oldest first. The cache
     * must be filled for every sorted file before sorting.
     */
    private static class LogFileComparator implements Comparator<File> {

        private Hashtable<String, Bundle> fileBundles;

        public LogFileComparator(Hashtable<String, Bundle> fileBundleDataHashtable) {
            this.fileBundles = fileBundleDataHashtable;
        }

        @Override
        public int compare(File leftFile, File rightFile) {
            // Bundle.getLong returns 0 when the key is absent, so a file without a cached time
            // would sort as the oldest.
            long leftFileLastModified = fileBundles.get(leftFile.getAbsolutePath()).getLong("lastModified");
            long rightFileLastModified = fileBundles.get(rightFile.getAbsolutePath()).getLong("lastModified");
            return Long.valueOf(leftFileLastModified).compareTo(rightFileLastModified);
        }
    }
}
