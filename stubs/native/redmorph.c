/*
 * Stand-in for the native tunnel engine of BlockerService (libredmorph), which is not available.
 * It only observes the tunnel: jni_run reads IPv4 packets from the tun descriptor it is handed
 * until jni_stop. For each new TCP/UDP flow it fills a Packet and calls
 * BlockerService.isAddressAllowed, which decides and logs the connection; DNS answers seen on the
 * tunnel (UDP from port 53) are reported to dnsResolved. It forwards nothing: no packet leaves the
 * tunnel and the verdicts are not acted on. SOCKS5 and pcap settings are accepted and ignored.
 */

#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

#define MTU 10000
#define FLOW_SLOTS 4096
#define POLL_TIMEOUT_MS 1000

struct flow {
    uint8_t used, protocol;
    uint16_t sport, dport;
    uint32_t saddr, daddr;
};

struct context {
    int sdk;
    int loglevel;
    int pipefds[2];             /* jni_stop writes to [1] to wake up jni_run */
    volatile int stopping;
    int flows;
    int packets;
    struct flow flow[FLOW_SLOTS];
};

static jclass clsPacket, clsAllowed, clsRR;
static jmethodID midPacketInit, midRRInit;
static jfieldID fidTime, fidVersion, fidProtocol, fidFlags, fidSaddr, fidSport, fidDaddr, fidDport, fidData,
        fidUid, fidAllowed;
static jfieldID fidRRTime, fidRRQName, fidRRAName, fidRRResource, fidRRTTL;
static jmethodID midIsSupported, midGetUidQ, midIsAddressAllowed, midDnsResolved, midNativeExit, midNativeError;

static jclass global_class(JNIEnv *env, const char *name) {
    jclass cls = (*env)->FindClass(env, name);
    return (cls == NULL ? NULL : (*env)->NewGlobalRef(env, cls));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;

    clsPacket = global_class(env, "com/quavitec/privacy/models/blocker/Packet");
    clsAllowed = global_class(env, "com/quavitec/privacy/models/blocker/Allowed");
    clsRR = global_class(env, "com/quavitec/privacy/models/blocker/ResourceRecord");
    jclass clsService = (*env)->FindClass(env, "com/quavitec/privacy/services/BlockerService");
    if (clsPacket == NULL || clsAllowed == NULL || clsRR == NULL || clsService == NULL)
        return JNI_ERR;

    const char *string = "Ljava/lang/String;";
    midPacketInit = (*env)->GetMethodID(env, clsPacket, "<init>", "()V");
    fidTime = (*env)->GetFieldID(env, clsPacket, "time", "J");
    fidVersion = (*env)->GetFieldID(env, clsPacket, "version", "I");
    fidProtocol = (*env)->GetFieldID(env, clsPacket, "protocol", "I");
    fidFlags = (*env)->GetFieldID(env, clsPacket, "flags", string);
    fidSaddr = (*env)->GetFieldID(env, clsPacket, "saddr", string);
    fidSport = (*env)->GetFieldID(env, clsPacket, "sport", "I");
    fidDaddr = (*env)->GetFieldID(env, clsPacket, "daddr", string);
    fidDport = (*env)->GetFieldID(env, clsPacket, "dport", "I");
    fidData = (*env)->GetFieldID(env, clsPacket, "data", string);
    fidUid = (*env)->GetFieldID(env, clsPacket, "uid", "I");
    fidAllowed = (*env)->GetFieldID(env, clsPacket, "allowed", "Z");

    midRRInit = (*env)->GetMethodID(env, clsRR, "<init>", "()V");
    fidRRTime = (*env)->GetFieldID(env, clsRR, "Time", "J");
    fidRRQName = (*env)->GetFieldID(env, clsRR, "QName", string);
    fidRRAName = (*env)->GetFieldID(env, clsRR, "AName", string);
    fidRRResource = (*env)->GetFieldID(env, clsRR, "Resource", string);
    fidRRTTL = (*env)->GetFieldID(env, clsRR, "TTL", "I");

    /* Callbacks of BlockerService */
    midIsSupported = (*env)->GetMethodID(env, clsService, "isSupported", "(I)Z");
    midGetUidQ = (*env)->GetMethodID(env, clsService, "getUidQ", "(IILjava/lang/String;ILjava/lang/String;I)I");
    midIsAddressAllowed = (*env)->GetMethodID(env, clsService, "isAddressAllowed",
            "(Lcom/quavitec/privacy/models/blocker/Packet;)Lcom/quavitec/privacy/models/blocker/Allowed;");
    midDnsResolved = (*env)->GetMethodID(env, clsService, "dnsResolved",
            "(Lcom/quavitec/privacy/models/blocker/ResourceRecord;)V");
    midNativeExit = (*env)->GetMethodID(env, clsService, "nativeExit", "(Ljava/lang/String;)V");
    midNativeError = (*env)->GetMethodID(env, clsService, "nativeError", "(ILjava/lang/String;)V");

    (*env)->DeleteLocalRef(env, clsService);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}

/* Clears an exception thrown by a callback; returns 1 if there was one */
static int clear_exception(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

static jlong now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* Remembers the flow; returns 1 the first time it is seen */
static int is_new_flow(struct context *ctx, uint8_t protocol, uint32_t saddr, uint16_t sport,
                       uint32_t daddr, uint16_t dport) {
    if (ctx->flows >= FLOW_SLOTS * 3 / 4) {
        memset(ctx->flow, 0, sizeof(ctx->flow));
        ctx->flows = 0;
    }
    uint32_t h = ((saddr * 31 + daddr) * 31 + ((uint32_t) sport << 16 | dport)) * 31 + protocol;
    h ^= h >> 16;
    for (int i = 0; i < FLOW_SLOTS; i++) {
        struct flow *f = &ctx->flow[(h + i) % FLOW_SLOTS];
        if (!f->used) {
            f->used = 1;
            f->protocol = protocol;
            f->saddr = saddr;
            f->sport = sport;
            f->daddr = daddr;
            f->dport = dport;
            ctx->flows++;
            return 1;
        }
        if (f->protocol == protocol && f->saddr == saddr && f->sport == sport &&
            f->daddr == daddr && f->dport == dport)
            return 0;
    }
    return 1;
}

static void report_flow(JNIEnv *env, jobject instance, struct context *ctx, uint8_t protocol, const char *flags,
                        uint32_t saddr, uint16_t sport, uint32_t daddr, uint16_t dport) {
    char source[INET_ADDRSTRLEN], dest[INET_ADDRSTRLEN];
    inet_ntop(AF_INET, &saddr, source, sizeof(source));
    inet_ntop(AF_INET, &daddr, dest, sizeof(dest));
    if ((*env)->PushLocalFrame(env, 16) != 0)
        return;

    jboolean supported = (*env)->CallBooleanMethod(env, instance, midIsSupported, (jint) protocol);
    if (clear_exception(env) || !supported) {
        (*env)->PopLocalFrame(env, NULL);
        return;
    }

    jstring jsource = (*env)->NewStringUTF(env, source);
    jstring jdest = (*env)->NewStringUTF(env, dest);
    jint uid = -1;
    if (ctx->sdk >= 29) {
        uid = (*env)->CallIntMethod(env, instance, midGetUidQ, 4, (jint) protocol, jsource, (jint) sport,
                                    jdest, (jint) dport);
        if (clear_exception(env))
            uid = -1;
    }

    jobject packet = (*env)->NewObject(env, clsPacket, midPacketInit);
    (*env)->SetLongField(env, packet, fidTime, now_ms());
    (*env)->SetIntField(env, packet, fidVersion, 4);
    (*env)->SetIntField(env, packet, fidProtocol, protocol);
    (*env)->SetObjectField(env, packet, fidFlags, (*env)->NewStringUTF(env, flags));
    (*env)->SetObjectField(env, packet, fidSaddr, jsource);
    (*env)->SetIntField(env, packet, fidSport, sport);
    (*env)->SetObjectField(env, packet, fidDaddr, jdest);
    (*env)->SetIntField(env, packet, fidDport, dport);
    (*env)->SetObjectField(env, packet, fidData, NULL);
    (*env)->SetIntField(env, packet, fidUid, uid);
    (*env)->SetBooleanField(env, packet, fidAllowed, JNI_FALSE);

    /* BlockerService decides and logs; the answer (null, pass or redirect) is not acted on */
    (*env)->CallObjectMethod(env, instance, midIsAddressAllowed, packet);
    clear_exception(env);
    (*env)->PopLocalFrame(env, NULL);
}

/* Reads the (possibly compressed) name at off; returns the offset just past it, or 0 */
static size_t dns_name(const uint8_t *msg, size_t len, size_t off, char *name, size_t size) {
    size_t pos = off, end = 0, n = 0;
    int jumps = 0;
    name[0] = 0;
    while (pos < len) {
        uint8_t label = msg[pos];
        if (label == 0)
            return (end ? end : pos + 1);
        if ((label & 0xC0) == 0xC0) {
            if (pos + 1 >= len || ++jumps > 16)
                return 0;
            if (!end)
                end = pos + 2;
            pos = ((label & 0x3F) << 8) | msg[pos + 1];
            continue;
        }
        if ((label & 0xC0) || pos + 1 + label > len || n + label + 2 > size)
            return 0;
        if (n)
            name[n++] = '.';
        memcpy(name + n, msg + pos + 1, label);
        n += label;
        name[n] = 0;
        pos += label + 1;
    }
    return 0;
}

static void report_rr(JNIEnv *env, jobject instance, const char *qname, const char *aname,
                      const char *resource, int ttl) {
    if ((*env)->PushLocalFrame(env, 8) != 0)
        return;
    jobject rr = (*env)->NewObject(env, clsRR, midRRInit);
    (*env)->SetLongField(env, rr, fidRRTime, now_ms());
    (*env)->SetObjectField(env, rr, fidRRQName, (*env)->NewStringUTF(env, qname));
    (*env)->SetObjectField(env, rr, fidRRAName, (*env)->NewStringUTF(env, aname));
    (*env)->SetObjectField(env, rr, fidRRResource, (*env)->NewStringUTF(env, resource));
    (*env)->SetIntField(env, rr, fidRRTTL, ttl);
    (*env)->CallVoidMethod(env, instance, midDnsResolved, rr);
    clear_exception(env);
    (*env)->PopLocalFrame(env, NULL);
}

/* Reports the A and AAAA answers of a DNS response */
static void report_dns(JNIEnv *env, jobject instance, const uint8_t *msg, size_t len) {
    char qname[256], aname[256], resource[INET6_ADDRSTRLEN];
    if (len < 12 || !(msg[2] & 0x80) || (msg[3] & 0x0F) != 0)
        return;
    int qdcount = (msg[4] << 8) | msg[5];
    int ancount = (msg[6] << 8) | msg[7];
    size_t off = 12;
    for (int q = 0; q < qdcount; q++) {
        off = dns_name(msg, len, off, q == 0 ? qname : aname, sizeof(qname));
        if (!off)
            return;
        off += 4;
    }
    if (qdcount < 1)
        return;
    for (int a = 0; a < ancount; a++) {
        off = dns_name(msg, len, off, aname, sizeof(aname));
        if (!off || off + 10 > len)
            return;
        int type = (msg[off] << 8) | msg[off + 1];
        int class = (msg[off + 2] << 8) | msg[off + 3];
        int ttl = (int) (((uint32_t) msg[off + 4] << 24) | (msg[off + 5] << 16) | (msg[off + 6] << 8) | msg[off + 7]);
        size_t rdlength = (msg[off + 8] << 8) | msg[off + 9];
        off += 10;
        if (off + rdlength > len)
            return;
        if (class == 1 && ((type == 1 && rdlength == 4 && inet_ntop(AF_INET, msg + off, resource, sizeof(resource))) ||
                           (type == 28 && rdlength == 16 && inet_ntop(AF_INET6, msg + off, resource, sizeof(resource)))))
            report_rr(env, instance, qname, aname, resource, ttl);
        off += rdlength;
    }
}

static void handle_packet(JNIEnv *env, jobject instance, struct context *ctx, const uint8_t *pkt, size_t len) {
    if (len < 20 || (pkt[0] >> 4) != 4)
        return;
    size_t ihl = (pkt[0] & 0x0F) * 4;
    size_t total = (pkt[2] << 8) | pkt[3];
    if (total >= ihl && total < len)
        len = total;
    uint8_t protocol = pkt[9];
    /* TCP and UDP only, and only the first fragment carries the ports */
    if (ihl < 20 || len < ihl + 8 || (protocol != 6 && protocol != 17) || (((pkt[6] & 0x1F) << 8) | pkt[7]))
        return;

    const uint8_t *l4 = pkt + ihl;
    uint32_t saddr, daddr;
    memcpy(&saddr, pkt + 12, 4);
    memcpy(&daddr, pkt + 16, 4);
    uint16_t sport = (l4[0] << 8) | l4[1];
    uint16_t dport = (l4[2] << 8) | l4[3];

    if (protocol == 17 && sport == 53) {
        report_dns(env, instance, l4 + 8, len - ihl - 8);
        return;
    }
    if (!is_new_flow(ctx, protocol, saddr, sport, daddr, dport))
        return;

    char flags[8] = "";
    if (protocol == 6 && len >= ihl + 14) {
        int n = 0;
        uint8_t bits = l4[13];
        if (bits & 0x02) flags[n++] = 'S';
        if (bits & 0x10) flags[n++] = 'A';
        if (bits & 0x08) flags[n++] = 'P';
        if (bits & 0x01) flags[n++] = 'F';
        if (bits & 0x04) flags[n++] = 'R';
        if (bits & 0x20) flags[n++] = 'U';
        flags[n] = 0;
    }
    report_flow(env, instance, ctx, protocol, flags, saddr, sport, daddr, dport);
}

#define CONTEXT(c) ((struct context *) (intptr_t) (c))

JNIEXPORT jlong JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1init(JNIEnv *env, jobject instance, jint sdk) {
    struct context *ctx = calloc(1, sizeof(struct context));
    if (ctx == NULL)
        return 0;
    if (pipe(ctx->pipefds) != 0) {
        free(ctx);
        return 0;
    }
    fcntl(ctx->pipefds[0], F_SETFL, fcntl(ctx->pipefds[0], F_GETFL) | O_NONBLOCK);
    fcntl(ctx->pipefds[1], F_SETFL, fcntl(ctx->pipefds[1], F_GETFL) | O_NONBLOCK);
    ctx->sdk = sdk;
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1start(JNIEnv *env, jobject instance, jlong context,
                                                              jint loglevel) {
    if (CONTEXT(context) == NULL)
        return;
    CONTEXT(context)->loglevel = loglevel;
    CONTEXT(context)->stopping = 0;
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1run(JNIEnv *env, jobject instance, jlong context, jint tun,
                                                            jboolean fwd53, jint rcode) {
    struct context *ctx = CONTEXT(context);
    uint8_t *buffer = malloc(MTU);
    if (ctx == NULL || buffer == NULL) {
        free(buffer);
        return;
    }
    while (!ctx->stopping) {
        struct pollfd fds[2] = {{tun, POLLIN, 0}, {ctx->pipefds[0], POLLIN, 0}};
        int ready = poll(fds, 2, POLL_TIMEOUT_MS);
        if (ready < 0 && errno == EINTR)
            continue;
        if (ready < 0 || (fds[0].revents & (POLLERR | POLLNVAL))) {
            (*env)->CallVoidMethod(env, instance, midNativeExit, (*env)->NewStringUTF(env, "tun poll error"));
            clear_exception(env);
            break;
        }
        if (fds[1].revents & POLLIN) {
            char c;
            while (read(ctx->pipefds[0], &c, 1) > 0);
            continue;
        }
        if (fds[0].revents & (POLLIN | POLLHUP)) {
            ssize_t length = read(tun, buffer, MTU);
            if (length < 0 && (errno == EINTR || errno == EAGAIN))
                continue;
            if (length < 0) {
                (*env)->CallVoidMethod(env, instance, midNativeError, (jint) errno,
                                       (*env)->NewStringUTF(env, strerror(errno)));
                clear_exception(env);
                break;
            }
            if (length == 0)
                break;      /* tunnel closed */
            ctx->packets++;
            handle_packet(env, instance, ctx, buffer, (size_t) length);
        }
    }
    free(buffer);
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1stop(JNIEnv *env, jobject instance, jlong context) {
    if (CONTEXT(context) == NULL)
        return;
    CONTEXT(context)->stopping = 1;
    if (write(CONTEXT(context)->pipefds[1], "x", 1) < 0)
        return;
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1clear(JNIEnv *env, jobject instance, jlong context) {
    if (CONTEXT(context) == NULL)
        return;
    memset(CONTEXT(context)->flow, 0, sizeof(CONTEXT(context)->flow));
    CONTEXT(context)->flows = 0;
}

JNIEXPORT jint JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1get_1mtu(JNIEnv *env, jobject instance) {
    return MTU;
}

/* Flows and packets seen since the last clear */
JNIEXPORT jintArray JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1get_1stats(JNIEnv *env, jobject instance, jlong context) {
    jint stats[2] = {0, 0};
    if (CONTEXT(context) != NULL) {
        stats[0] = CONTEXT(context)->flows;
        stats[1] = CONTEXT(context)->packets;
    }
    jintArray result = (*env)->NewIntArray(env, 2);
    if (result != NULL)
        (*env)->SetIntArrayRegion(env, result, 0, 2, stats);
    return result;
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1pcap(JNIEnv *env, jclass type, jstring name,
                                                             jint record_size, jint file_size) {
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1socks5(JNIEnv *env, jobject instance, jstring addr,
                                                               jint port, jstring username, jstring password) {
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1done(JNIEnv *env, jobject instance, jlong context) {
    struct context *ctx = CONTEXT(context);
    if (ctx == NULL)
        return;
    close(ctx->pipefds[0]);
    close(ctx->pipefds[1]);
    free(ctx);
}
