/*
 * Stand-in for the DNS service SDK, which can't be had here (see README.md): lookups go through
 * the JDK's resolver, and the last answer for each host is kept for the asynchronous call.
 */
package com.yy.gslbsdk;

import android.content.Context;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDnsService {
    private static HttpDnsService service = null;

    private final Map<String, DnsResultInfo> results = new ConcurrentHashMap<>();

    private HttpDnsService() { }

    /**
     * The service, or null before one is made.
     */
    public static synchronized HttpDnsService getService() {
        return service;
    }

    /**
     * Makes the service on the first call; later calls return it. The stand-in's lookups need none
     * of the arguments.
     */
    public static synchronized HttpDnsService getService(Context context, String appId, Object listener, String accountId, String secretKey) {
        if (service == null) {
            service = new HttpDnsService();
        }
        return service;
    }

    /**
     * What is known for the host now, with no addresses when nothing is, and a fresh lookup in
     * the background for the next call.
     */
    public DnsResultInfo getIpsByHostAsync(final String host) {
        DnsResultInfo known = results.get(host);
        Thread lookup = new Thread(new Runnable() {
            @Override
            public void run() {
                getIpsByHost(host, true);
            }
        }, "HttpDnsLookup");
        lookup.setDaemon(true);
        lookup.start();
        return known != null ? known : new DnsResultInfo(new String[0]);
    }

    /**
     * A blocking lookup; a failed one gives no addresses and keeps the last answer.
     */
    public DnsResultInfo getIpsByHost(String host, boolean useCache) {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            String[] ips = new String[addresses.length];
            for (int i = 0; i < addresses.length; ++i) {
                ips[i] = addresses[i].getHostAddress();
            }
            DnsResultInfo result = new DnsResultInfo(ips);
            results.put(host, result);
            return result;
        } catch (Exception ex) {
            return new DnsResultInfo(new String[0]);
        }
    }
}
