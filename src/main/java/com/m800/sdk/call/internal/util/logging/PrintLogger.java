/*
 * Writes each permitted message to standard output as one line, for example "[debug][Tag] text".
 */
package com.m800.sdk.call.internal.util.logging;

public class PrintLogger extends AbstractLogger {

    private static final String LEVEL_INFO = "info";
    private static final String LEVEL_DEBUG = "debug";
    private static final String LEVEL_WARNING = "warning";
    private static final String LEVEL_ERROR = "error";

    public PrintLogger() {
        super();
    }

    public PrintLogger(int level) {
        super(level);
    }

    @Override
    protected void printInfo(String tag, String message) {
        printLine(LEVEL_INFO, tag, message);
    }

    @Override
    protected void printDebug(String tag, String message) {
        printLine(LEVEL_DEBUG, tag, message);
    }

    @Override
    protected void printWarning(String tag, String message) {
        printLine(LEVEL_WARNING, tag, message);
    }

    @Override
    protected void printError(String tag, String message) {
        printLine(LEVEL_ERROR, tag, message);
    }

    @Override
    protected void printException(String tag, String message, Exception e) {
        // The level word, tag and message go to standard output, while printStackTrace sends the
        // stack trace to standard error.
        printLine(LEVEL_ERROR, tag, message);
        e.printStackTrace();
    }

    private void printLine(String level, String tag, String message) {
        System.out.println("[" + level + "][" + tag + "] " + message);
    }
}
