/*
 * Stand-in for the native service library yyservicesdk (see README.md). It implements only the
 * native methods that YYServiceCore and Channel declare and call, and no protocol: init writes one
 * line with its arguments, to a file in the log path or to the receiver's nativeLog, and a channel
 * opens a plain TCP connection and reports 1 (connected) or 2 (failed) to Channel.onNativeStatus.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

/* The access point's host name, as YYServiceCore names it for its DNS cache. */
#define ACCESS_POINT_HOST "aplbs.service.example"

static JavaVM *vm = NULL;
static jobject receiver = NULL;
static jobject channel = NULL;
/* Where the lines go; empty means the receiver's nativeLog. */
static char log_file[4096] = "";
static int connection = -1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

struct connect_args {
    jobject receiver;
    jobject channel;
    char ip[64];
    int port;
};

static void to_string(JNIEnv *env, jbyteArray array, char *out, size_t size) {
    jsize length = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    if ((size_t) length >= size) {
        length = size - 1;
    }
    if (length > 0) {
        (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) out);
    }
    out[length] = '\0';
}

static jbyteArray to_bytes(JNIEnv *env, const char *text) {
    jbyteArray array = (*env)->NewByteArray(env, strlen(text));
    (*env)->SetByteArrayRegion(env, array, 0, strlen(text), (const jbyte *) text);
    return array;
}

static void write_line(JNIEnv *env, jobject target, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    if (log_file[0] != '\0') {
        FILE *file = fopen(log_file, "a");
        if (file != NULL) {
            fprintf(file, "%s\n", line);
            fclose(file);
        }
    } else if (target != NULL) {
        jmethodID nativeLog = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), "nativeLog", "([B)V");
        (*env)->CallVoidMethod(env, target, nativeLog, to_bytes(env, line));
    }
}

static void make_dirs(char *path) {
    for (char *slash = strchr(path + 1, '/'); slash != NULL; slash = strchr(slash + 1, '/')) {
        *slash = '\0';
        mkdir(path, 0700);
        *slash = '/';
    }
    mkdir(path, 0700);
}

static jint init(JNIEnv *env, jobject javaReceiver, jbyteArray appName, jbyteArray appVer, jbyteArray sdkVer, jlong appId,
                 jint netType, jbyteArray saveLogPath, jboolean enableLogCat, jboolean useAccessTrans, jint abTest) {
    char name[256], version[256], sdk[64], hdid[128];
    (*env)->GetJavaVM(env, &vm);
    receiver = (*env)->NewGlobalRef(env, javaReceiver);
    log_file[0] = '\0';
    if (saveLogPath != NULL) {
        char dir[4000];
        to_string(env, saveLogPath, dir, sizeof dir);
        make_dirs(dir);
        snprintf(log_file, sizeof log_file, "%s/yyservicesdk.log", dir);
    }
    jmethodID getHdid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, receiver), "hdid", "()[B");
    to_string(env, (*env)->CallObjectMethod(env, receiver, getHdid), hdid, sizeof hdid);
    to_string(env, appName, name, sizeof name);
    to_string(env, appVer, version, sizeof version);
    to_string(env, sdkVer, sdk, sizeof sdk);
    write_line(env, receiver, "init app=%s ver=%s sdk=%s appid=%lld net=%d logcat=%d trans=%d ab=%d hdid=%s",
               name, version, sdk, (long long) appId, netType, enableLogCat, useAccessTrans, abTest, hdid);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_initLibrary(JNIEnv *env, jclass cls,
        jobject javaReceiver, jbyteArray appName, jbyteArray appVer, jbyteArray sdkVer, jlong appId, jbyteArray appKey,
        jint netType, jbyteArray saveLogPath, jboolean enableLogCat, jboolean useAccessTrans, jint abTest) {
    return init(env, javaReceiver, appName, appVer, sdkVer, appId, netType, saveLogPath, enableLogCat, useAccessTrans, abTest);
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_initLibraryLogger(JNIEnv *env, jclass cls,
        jobject javaReceiver, jbyteArray appName, jbyteArray appVer, jbyteArray sdkVer, jlong appId, jbyteArray appKey,
        jint netType, jboolean enableLogCat, jboolean useAccessTrans, jint abTest) {
    return init(env, javaReceiver, appName, appVer, sdkVer, appId, netType, NULL, enableLogCat, useAccessTrans, abTest);
}

JNIEXPORT jboolean JNICALL Java_com_yy_platform_baseservice_YYServiceCore_initEnd(JNIEnv *env, jclass cls, jobject javaReceiver) {
    return receiver != NULL;
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_deInitLibrary(JNIEnv *env, jclass cls, jobject javaReceiver) {
    write_line(env, receiver, "deinit");
    (*env)->DeleteGlobalRef(env, receiver);
    (*env)->DeleteGlobalRef(env, channel);
    receiver = NULL;
    channel = NULL;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_newChannel(JNIEnv *env, jclass cls, jobject javaChannel, jint status) {
    channel = (*env)->NewGlobalRef(env, javaChannel);
    write_line(env, receiver, "new channel net=%d", status);
    return 0;
}

/* The first address that the receiver's DNS answer gives, kept for later; else the kept ones. */
static void find_access_point(JNIEnv *env, jobject target, char *ip, size_t size) {
    jclass cls = (*env)->GetObjectClass(env, target);
    jmethodID dnsResolve = (*env)->GetMethodID(env, cls, "dnsResolve", "([B)[Ljava/lang/String;");
    jobjectArray ips = (*env)->CallObjectMethod(env, target, dnsResolve, to_bytes(env, ACCESS_POINT_HOST));
    if ((*env)->GetArrayLength(env, ips) > 0) {
        jmethodID dnsStoreFlush = (*env)->GetMethodID(env, cls, "dnsStoreFlush", "([Ljava/lang/String;)I");
        (*env)->CallIntMethod(env, target, dnsStoreFlush, ips);
    } else {
        jmethodID dnsStoreLoad = (*env)->GetMethodID(env, cls, "dnsStoreLoad", "()[Ljava/lang/String;");
        ips = (*env)->CallObjectMethod(env, target, dnsStoreLoad);
    }
    ip[0] = '\0';
    if ((*env)->GetArrayLength(env, ips) > 0) {
        jstring first = (*env)->GetObjectArrayElement(env, ips, 0);
        const char *text = (*env)->GetStringUTFChars(env, first, NULL);
        snprintf(ip, size, "%s", text);
        (*env)->ReleaseStringUTFChars(env, first, text);
    }
}

static void *connect_channel(void *arg) {
    struct connect_args *args = arg;
    JNIEnv *env;
    char port[16];
    struct addrinfo hints = {.ai_flags = AI_NUMERICHOST | AI_NUMERICSERV, .ai_socktype = SOCK_STREAM}, *address;
    int status = 2;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    if (args->ip[0] == '\0') {
        find_access_point(env, args->receiver, args->ip, sizeof args->ip);
    }
    snprintf(port, sizeof port, "%d", args->port);
    if (getaddrinfo(args->ip, port, &hints, &address) == 0) {
        int fd = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
        if (fd >= 0 && connect(fd, address->ai_addr, address->ai_addrlen) == 0) {
            pthread_mutex_lock(&lock);
            connection = fd;
            pthread_mutex_unlock(&lock);
            status = 1;
        } else if (fd >= 0) {
            close(fd);
        }
        freeaddrinfo(address);
    }
    write_line(env, args->receiver, "connect %s:%d status=%d", args->ip, args->port, status);
    jmethodID onNativeStatus = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, args->channel), "onNativeStatus", "(I)V");
    (*env)->CallVoidMethod(env, args->channel, onNativeStatus, status);
    (*env)->DeleteGlobalRef(env, args->receiver);
    (*env)->DeleteGlobalRef(env, args->channel);
    free(args);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Connects the channel that newChannel kept, on a thread of its own. */
JNIEXPORT void JNICALL Java_com_yy_platform_baseservice_Channel_nativeConnect(JNIEnv *env, jobject self, jbyteArray ip, jint port) {
    struct connect_args *args = calloc(1, sizeof *args);
    pthread_t thread;
    to_string(env, ip, args->ip, sizeof args->ip);
    args->port = port;
    args->receiver = (*env)->NewGlobalRef(env, receiver);
    args->channel = (*env)->NewGlobalRef(env, channel);
    pthread_create(&thread, NULL, connect_channel, args);
    pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_yy_platform_baseservice_Channel_nativeNetworkChange(JNIEnv *env, jobject self, jint status) {
    write_line(env, receiver, "network change %d", status);
}

JNIEXPORT void JNICALL Java_com_yy_platform_baseservice_Channel_nativeRelease(JNIEnv *env, jobject self) {
    write_line(env, receiver, "release");
    pthread_mutex_lock(&lock);
    if (connection >= 0) {
        close(connection);
        connection = -1;
    }
    pthread_mutex_unlock(&lock);
}
