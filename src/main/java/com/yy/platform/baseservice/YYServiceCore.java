/*
 * Sets up and tears down the SDK's shared runtime. init loads the native libraries and prepares
 * the data store, the statistics reporter and a DNS lookup. It reads logging and channel settings
 * from a profile factory and builds one static Channel that init, getInstance and the network
 * receiver all share. If the libraries load and native init succeeds, the channel is
 * native-backed, starts connecting and the receiver is registered for connectivity broadcasts;
 * otherwise a Java-only channel is still returned. The singleton instance is passed to the native
 * calls as their receiver object. deInit undoes init, and afterwards getInstance returns a
 * fallback channel.
 */
package com.yy.platform.baseservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yy.gslbsdk.DnsResultInfo;
import com.yy.gslbsdk.HttpDnsService;
import com.yy.platform.baseservice.store.ServiceDataStore;
import com.yy.platform.baseservice.profile.DefaultServiceProfile;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;
import com.yy.platform.baseservice.statis.StatisReporter;
import com.yy.platform.baseservice.utils.LoadLibraryUtils;

public class YYServiceCore {
    public static String TAG = "YYSDK_S";

    private static HttpDnsService dnsService = null;
    private static DnsResultInfo dnsResult = null;
    private static Channel channel = null;
    private static Channel fallbackChannel = null;
    /**
     * Lifecycle marker: -1 idle, 0 while init runs, 1 after init, 2 while deInit tears down;
     * deInit only checks whether it is negative.
     */
    private static int initState = -1;
    private static Context context = null;
    private static ServiceProfileFactory profileFactory = null;
    private static Handler handler = null;
    /**
     * Writes to logcat until init replaces it with a log interface taken from the profile.
     */
    private static LogProfile.ILog logger = new DefaultLogOutput();
    /**
     * Created eagerly so its NetworkReceiver exists before init hands it to the data store, the
     * reporter and the native library.
     */
    private static YYServiceCore instance = new YYServiceCore();
    private NetworkReceiver receiver = null;
    /**
     * useTrans and abTest are only read inside init, so their setters must be called before init
     * to have any effect.
     */
    private static boolean useTrans = true;
    private static int abTest = -1;

    /**
     * The gnustl_shared result is ignored. A YYAccessTransSDK failure returns false at once
     * without trying yyservicesdk. A yyservicesdk failure also yields false.
     */
    private static boolean loadNativeLibraries(Context context) {
        boolean status = true;
        LoadLibraryUtils.loadLibrary(context, "gnustl_shared");
        if (false == LoadLibraryUtils.loadLibrary(context, "YYAccessTransSDK")) {
            Log.e(TAG, "load YYAccessTransSDK failed");
            log("load YYAccessTransSDK failed");
            return false;
        }
        if (false == LoadLibraryUtils.loadLibrary(context, "yyservicesdk")) {
            Log.e(TAG, "load yyservicesdk failed");
            log("load yyservicesdk failed");
            status = false;
        }
        return status;
    }


    private YYServiceCore() {
        receiver = new NetworkReceiver();
    }

    public synchronized static void setUseTrans(boolean useTrans) {
        YYServiceCore.useTrans = useTrans;
    }

    public synchronized static void setABTest(int abTest) {
        YYServiceCore.abTest = abTest;
    }

    /**
     * Idempotent while a channel exists: a second call returns the existing channel and ignores
     * all of its new arguments.
     */
    public synchronized static IChannel init(Context context, long lAppId, String strAppKey, ServiceProfileFactory factory, IChannelListener.IChannelStatusNotify notifyProtocol) {
        if (null == channel) {
            initState = 0;
            YYServiceCore.context = context;
            instance.receiver.setContext(YYServiceCore.context);
            // Main-thread handler that log() posts to and that every channel created later is
            // built with.
            handler = new Handler(Looper.getMainLooper());
            ServiceDataStore.INSTANCE.init(YYServiceCore.context, lAppId);
            // Starts the reporter's background thread, which deInit stops through shutdown.
            StatisReporter.getInstance().init(abTest, instance.receiver);

            dnsService = HttpDnsService.getService();
            // Starts an asynchronous lookup whose result is cached in dnsResult for the first
            // dnsResolve call.
            refreshDnsCache();

            if (null == factory) {
                profileFactory = new DefaultServiceProfile(YYServiceCore.context);
            } else {
                profileFactory = factory;
            }

            // logMode 1 means a custom ILog, 2 means the profile's log path, 3 means the default
            // path. For example, a profile with a null getLog and an empty logPath stays at 3, so
            // logs go to filesDir plus LOG_PATH_SUFFIX.
            int logMode = 3;
            String localLogPath = "";
            String strChannelIp = "";
            int nChannelPort = 0;
            LogProfile.ILog logInterface = null;
            boolean isLogCat = false;
            if(YYServiceCore.profileFactory.logProfile() != null) {
                if (YYServiceCore.profileFactory.logProfile().getLog() != null) {
                    logInterface = YYServiceCore.profileFactory.logProfile().getLog();
                    logMode = 1;
                } else if (YYServiceCore.profileFactory.logProfile().logPath() != null && !YYServiceCore.profileFactory.logProfile().logPath().isEmpty()) {
                    logMode = 2;
                    localLogPath = profileFactory.logProfile().logPath();
                }

                isLogCat = YYServiceCore.profileFactory.logProfile().isLogCat();
            }
            if (logMode == 3) {
                localLogPath = YYServiceCore.context.getFilesDir().getAbsolutePath() + DefaultServiceProfile.LOG_PATH_SUFFIX;
            }
            // With no channel profile the native connect gets an empty IP and port 0.
            if(null != YYServiceCore.profileFactory.channelProfile() && null != YYServiceCore.profileFactory.channelProfile().ipAddress()) {
                strChannelIp = YYServiceCore.profileFactory.channelProfile().ipAddress();
            }
            if (null != YYServiceCore.profileFactory.channelProfile()) {
                nChannelPort = YYServiceCore.profileFactory.channelProfile().ipPort();
            }
            String strAppName;
            String strAppVersion;
            String strSdkVersion = version();
            // Swapped in before the library loads so that later log() calls go to the custom
            // interface.
            if(logInterface != null) {
                YYServiceCore.logger = logInterface;
            }
            strAppName = getAppName(YYServiceCore.context);
            strAppVersion = getAppVersion(YYServiceCore.context);
            byte[] baAppName = strAppName.getBytes();
            byte[] baAppVersion = strAppVersion.getBytes();
            byte[] baSdkVersion = strSdkVersion.getBytes();
            // A null app key is sent as an empty byte array rather than failing.
            byte[] baAppKey = strAppKey == null ? "".getBytes() : strAppKey.getBytes();
            int status = 0;
            boolean loadedLibrary = loadNativeLibraries(context);
            if (false == loadedLibrary) {
                // Without the libraries the channel is Java-only, reports network status 0 and
                // gets the profile's log interface, which may be null.
                channel = createChannel(lAppId, 0, logInterface, false);
            } else {
                try {
                	// Called for its side effect: if no broadcast has arrived yet, it queries
                	// ConnectivityManager so the status code reflects the current network.
                	instance.receiver.getNetworkType();
                    status = instance.receiver.getNetworkStatusCode();

                    if (logInterface != null) {
                        // With a custom logger the native side gets no log path; otherwise it gets
                        // the resolved path bytes.
                        initLibraryLogger(instance, baAppName, baAppVersion, baSdkVersion, lAppId, baAppKey, status, isLogCat, useTrans, abTest);
                    } else {
                        initLibrary(instance, baAppName, baAppVersion, baSdkVersion, lAppId, baAppKey, status, localLogPath.getBytes(), isLogCat, useTrans, abTest);
                    }

                    channel = createChannel(lAppId, status, logger, true);
                } catch (Throwable ex) {
                    Log.e(TAG, "init yyservicesdk failed");
                    log("init yyservicesdk failed");
                    loadedLibrary = false;
                    channel = createChannel(lAppId, 0, logger, false);
                }
            }

            // Runs for both native-backed and Java-only channels.
            channel.initReport(lAppId, new String(baAppName), new String(baAppVersion), new String(baSdkVersion));
            // Only the native-backed path connects and registers the receiver, which is why deInit
            // unregisters only when channel.isSdkService is set.
            if (loadedLibrary) {
                channel.startConnect(strChannelIp, nChannelPort, notifyProtocol);

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                YYServiceCore.context.registerReceiver(instance.receiver, intentFilter);
            }

            initState = 1;
        }
        return channel;
    }

    /**
     * Makes sure an HttpDnsService exists, creating one with this context, before init fetches it
     * through the context-free getService().
     */
    public synchronized static IChannel initWithGSLB(Context context, long lAppId, String strAppKey, ServiceProfileFactory factory, IChannelListener.IChannelStatusNotify notifyProtocol) {
        if (null == channel) {
            if (HttpDnsService.getService() == null) {
                HttpDnsService.getService(context, "YOUR_GSLB_APP_ID", null, "", "");
            }
            return init(context, lAppId, strAppKey, factory, notifyProtocol);
        }
        return channel;
    }

    /**
     * Returns -1 if init never ran, or if initEnd reports false, in which case nothing is torn
     * down. Without a native-backed channel, the native calls are skipped. Native de-init and
     * unregistering the network receiver run before the channel is released, and the reporter
     * thread stops last.
     */
    public synchronized static int deInit() {
        if (initState < 0) {
            return -1;
        }
        boolean sdkService = channel != null && channel.isSdkService;
        // Short-circuit: initEnd is only consulted for native-backed channels, so a Java-only
        // channel is always released.
        if (!sdkService || initEnd(instance)) {
            initState = 2;
            if (sdkService) {
                deInitLibrary(instance);
                context.unregisterReceiver(instance.receiver);
            }
            releaseChannel();
            StatisReporter.getInstance().shutdown();
            // Back to idle; releaseChannel has already nulled the channel, so a later init runs
            // again in full.
            initState = -1;
            return 0;
        }
        return -1;
    }

    /**
     * Any failure, for example a missing label resource, gives an empty name instead of an
     * exception.
     */
    private static String getAppName(Context context) {
        String appName;
        try {
            ApplicationInfo info = context.getApplicationInfo();
            int labelRes = info.labelRes;
            appName = context.getResources().getString(labelRes);
            if (appName == null) {
                appName = "";
            }
        } catch (Throwable e) {
            appName = "";
        }
        return appName;
    }

    /**
     * A missing package or a null versionName gives an empty string.
     */
    private static String getAppVersion(Context context) {
        String appVersion;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
            if (appVersion == null) {
                appVersion = "";
            }
        } catch (Throwable e) {
            appVersion = "";
        }
        return appVersion;
    }

    public static String version() {
        return "2.8.14";
    }

    /**
     * Returns the device id as bytes, or an empty array if the store throws for any reason,
     * including a null id.
     */
    public byte[] hdid() {
        byte[] baHdid = null;
        try {
            baHdid = ServiceDataStore.INSTANCE.getHdid().getBytes();
        } catch (Throwable e) {
            log("ex:" + e.getMessage());
            baHdid = "".getBytes();
        }
        return baHdid;
    }

    private static void refreshDnsCache() {
        dnsResult = dnsService.getIpsByHostAsync("aplbs.service.example");
    }

    /**
     * Prefers the cached asynchronous result whenever it holds IPs, whatever the host; otherwise
     * it does a blocking lookup. Either way it then starts a new asynchronous lookup for this
     * host, which becomes the cache for the next call. Example: the first call for host A with an
     * empty cache resolves A synchronously and leaves A's asynchronous lookup cached.
     */
    public String[] dnsResolve(byte[] hostName) {
        String[] saResultIps = new String[0];
        if (dnsResult != null && dnsResult.mIps != null && dnsResult.mIps.length != 0) {
            saResultIps = dnsResult.mIps;
        } else {
            DnsResultInfo dnsResultInfo = dnsService.getIpsByHost(new String(hostName), true);
            if (dnsResultInfo != null && dnsResultInfo.mIps != null) {
                saResultIps = dnsResultInfo.mIps;
            }
        }
        dnsResult = dnsService.getIpsByHostAsync(new String(hostName));

        return saResultIps;
    }

    public String[] dnsStoreLoad() {
        return ServiceDataStore.INSTANCE.loadDnsStore();
    }

    public int dnsStoreFlush(String[] ips) {
        return ServiceDataStore.INSTANCE.flushDnsStore(ips);
    }

    private static class DefaultLogOutput implements LogProfile.ILog {
        @Override
        public void outputLog(String strLog) {
            Log.i(TAG, strLog);
        }
    }

    /**
     * Before init the handler is null and output goes straight to logcat. After init every line is
     * posted to the main thread, so a custom logger always runs there, and its exceptions are
     * caught and written to logcat.
     */
    public static void log(final String strLog) {
        if (handler == null) {
            Log.i(TAG, strLog);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        logger.outputLog(strLog);
                    } catch (Throwable ex) {
                        Log.e(TAG, "ex:" + ex.getLocalizedMessage());
                    }
                }
            });
        }
    }

    public void nativeLog(byte[] baLog) {
        log(new String(baLog));
    }

    /**
     * Before the first init both fields are null; after a deInit this returns the fallback created
     * by releaseChannel.
     */
    public synchronized static IChannel getInstance() {
        if (null == channel) {
            return fallbackChannel;
        }

        return channel;
    }

    /**
     * newChannel registers the channel with the native side only for native-backed channels.
     */
    private static Channel createChannel(long lAppId, int status, LogProfile.ILog logInterface, boolean isSdkService) {
        Channel channel = new Channel(handler, logInterface, isSdkService);

        if (isSdkService) {
            newChannel(channel, status);
        }
        return channel;
    }

    /**
     * Replaces the released channel with a Java-only fallback that uses the current handler and
     * logger.
     */
    private static int releaseChannel() {
        if (channel == null) {
            return -1;
        }
        channel.release();
        channel = null;
        fallbackChannel = new Channel(handler, logger);
        return 0;
    }

    private static native int initLibrary(Object javaReceiver, byte[] appName, byte[] appVer, byte[] sdkVer, long appId, byte[] appKey, int netType, byte[] saveLogPath, boolean enableLogCat, boolean useAccessTrans, int abTest);

    private static native int initLibraryLogger(Object javaReceiver, byte[] appName, byte[] appVer, byte[] sdkVer, long appId, byte[] appKey, int netType, boolean enableLogCat, boolean useAccessTrans, int abTest);

    private static native boolean initEnd(Object javaReceiver);

    private static native int deInitLibrary(Object javaReceiver);

    protected native static long increaseId();

    private static native int newChannel(Channel channel, int status);

    /**
     * networkType is -100 until it is first checked, -1 when nothing is connected, and otherwise a
     * ConnectivityManager type. changeCount and lastChangeTime are read by StatisReporter when it
     * stamps reports.
     */
    public static class NetworkReceiver extends BroadcastReceiver {
        private int networkType = -100;
        private long lastChangeTime = 0;
        private int changeCount = 0;
        private Context context = null;

        public void setContext(Context ctx) {
            this.context = ctx;
        }

        public int getNetworkType() {
            if (networkType == -100) {
                //初始化没有收到广播,直接检查网络状态
                log("init to check Network");
                refreshNetworkType(this.context);
            }
            return networkType;
        }

        public long getLastChangeTime() {
            return lastChangeTime;
        }

        public int getChangeCount() {
            return changeCount;
        }

        // Code passed to the native library: 1 for wifi, 2 for mobile, 0 otherwise
        private int getNetworkStatusCode() {
            int status = 0;

            if (networkType == ConnectivityManager.TYPE_WIFI) {
                status = 1;
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                status = 2;
            }
            return status;
        }

        /**
         * Any failure path, such as a missing manager, no active network, a state other than
         * CONNECTED or an exception, sets the type to -1. A repeated connected type leaves the
         * field unchanged; every branch that does change it stores info.getType().
         */
        private void refreshNetworkType(Context context) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    networkType = -1;
                    log("Network is invalidate");
                    return;
                }

                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info == null || info.getState() == null
                        || info.getState() != NetworkInfo.State.CONNECTED) {
                    networkType = -1;
                    log("Network is invalidate");
                    return;
                }

                log("Network value is " + info.getType());
                if (networkType == info.getType()) {
                    //忽略多次同一type的通知
                    log("Network type not changed:" + networkType);
                } else {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        log("Network is TYPE_WIFI");
                        networkType = ConnectivityManager.TYPE_WIFI;
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        log("Network is TYPE_MOBILE");
                        networkType = ConnectivityManager.TYPE_MOBILE;
                    } else {
                        networkType = info.getType();
                        log("Network is :" + networkType);
                    }
                }
            } catch (Throwable ex) {
                log("Network ex:" + ex.getMessage());
                networkType = -1;
                log("Network is invalidate");
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            log("receive Network broadcast");

            int previousStatus = networkType;
            refreshNetworkType(context);

            if (channel != null && previousStatus != this.networkType) {
                ++changeCount;
                lastChangeTime = System.currentTimeMillis();

                log("Network type changed,previous status:" + previousStatus);
                if (this.networkType == ConnectivityManager.TYPE_WIFI) {
                    channel.onNetworkChange(1);
                } else if (this.networkType >= 0) {
                    channel.onNetworkChange(2);
                } else {
                    channel.onNetworkChange(0);
                }
            }
        }
    }
}
