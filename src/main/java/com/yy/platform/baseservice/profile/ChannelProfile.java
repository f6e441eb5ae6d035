/*
 * Gives the address and the port that the channel connects to.
 */
package com.yy.platform.baseservice.profile;

public interface ChannelProfile {
    /**
     * The address to connect to, or null to use the access point found through DNS.
     */
    String ipAddress();

    int ipPort();
}
