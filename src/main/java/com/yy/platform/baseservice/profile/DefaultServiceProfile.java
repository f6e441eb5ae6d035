/*
 * Fixes a log folder at construction and hands out a new log profile on each call, with every
 * profile sharing that folder.
 */
package com.yy.platform.baseservice.profile;

import android.content.Context;

/**
 * The profile init uses when the app gives none: log files under the app's files directory, no
 * logcat, and no channel profile, so the channel connects to the access point found through DNS.
 */
public class DefaultServiceProfile implements ServiceProfileFactory {
    public static final String LOG_PATH_SUFFIX = "/yyservice/logs";

    private final String logPath;

    public DefaultServiceProfile(Context context) {
        // Computed once, so the folder follows the files directory as it was at construction; the
        // tests find the service's log file inside it.
        logPath = context.getFilesDir().getAbsolutePath() + LOG_PATH_SUFFIX;
    }

    @Override
    public LogProfile logProfile() {
        return new LogProfile() {
            @Override
            public ILog getLog() {
                return null;
            }

            @Override
            public String logPath() {
                return logPath;
            }

            @Override
            public boolean isLogCat() {
                return false;
            }
        };
    }

    @Override
    public ChannelProfile channelProfile() {
        // With null, the channel uses port 0, as the tests show.
        return null;
    }
}
