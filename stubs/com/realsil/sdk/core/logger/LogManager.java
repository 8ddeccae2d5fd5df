// Stand-in for the OTA SDK's log level holder (com.realsil.sdk.core.logger.LogManager), written from
// its callers: a singleton whose level the development settings switch to 7 (log on) or -1 (log off).
package com.realsil.sdk.core.logger;

public class LogManager {
    private static LogManager instance;

    // The callers imply only 7 = on and -1 = off; the starting level is not implied, logging starts on.
    private volatile int logLevel = 7;

    public static synchronized LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    int getLogLevel() {
        return logLevel;
    }
}
