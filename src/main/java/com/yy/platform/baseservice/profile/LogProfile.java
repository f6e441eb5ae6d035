/*
 * Tells the service where its log lines go: to the app's logger when getLog returns one, otherwise
 * to files under logPath. It also carries the logcat flag, which the init line reports as logcat=0
 * when false.
 */
package com.yy.platform.baseservice.profile;

public interface LogProfile {
    /**
     * The app's logger, or null to leave the service's lines to logPath.
     */
    ILog getLog();

    /**
     * The folder for the service's log files, or null or empty for the default one.
     */
    String logPath();

    boolean isLogCat();

    interface ILog {
        void outputLog(String strLog);
    }
}
