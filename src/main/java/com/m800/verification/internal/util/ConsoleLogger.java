/*
 * Writes Logger output to standard output as single formatted lines. It is useful where
 * android.util.Log is not available, such as plain JVM runs. Each level method passes a fixed
 * lowercase label to printLog, which builds the line.
 */
package com.m800.verification.internal.util;

public class ConsoleLogger extends Logger {

    private static final String INFO_LEVEL = "info";
    private static final String DEBUG_LEVEL = "debug";
    private static final String WARNING_LEVEL = "warning";
    private static final String ERROR_LEVEL = "error";

    public ConsoleLogger() {
        super();
    }

    public ConsoleLogger(int logLevel) {
        super(logLevel);
    }

    private void printLog(String level, String tag, String message) {
        // For level debug, tag Net and message hello, this prints "[debug][Net] hello".
        System.out.println(String.format("[%s][%s] %s", level, tag, message));
    }

    @Override
    protected void logInfo(String tag, String message) {
        printLog(INFO_LEVEL, tag, message);
    }

    @Override
    protected void logError(String tag, String message, Exception exception) {
        printLog(ERROR_LEVEL, tag, message);
        // The message goes to System.out, but printStackTrace with no arguments writes the trace
        // to System.err, so the two may interleave.
        exception.printStackTrace();
    }

    @Override
    protected void logDebug(String tag, String message) {
        printLog(DEBUG_LEVEL, tag, message);
    }

    @Override
    protected void logWarning(String tag, String message) {
        printLog(WARNING_LEVEL, tag, message);
    }

    @Override
    protected void logError(String tag, String message) {
        printLog(ERROR_LEVEL, tag, message);
    }

}
