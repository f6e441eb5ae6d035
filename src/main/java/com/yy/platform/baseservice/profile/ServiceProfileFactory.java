/*
 * Supplies the log and channel profiles that init reads.
 */
package com.yy.platform.baseservice.profile;

/**
 * The app's settings for init. Either profile may be null.
 */
public interface ServiceProfileFactory {
    LogProfile logProfile();

    ChannelProfile channelProfile();
}
