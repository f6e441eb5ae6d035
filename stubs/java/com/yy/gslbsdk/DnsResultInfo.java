/*
 * Stand-in for the DNS service SDK, which can't be had here (see README.md): a lookup's addresses.
 */
package com.yy.gslbsdk;

public class DnsResultInfo {
    public String[] mIps;

    public DnsResultInfo(String[] ips) {
        mIps = ips;
    }
}
