/*
 * Plain stand-in for the native tunnel engine libsmarters_vpn that
 * com.belbenix.lpvision.EmbeddedVpnSession loads with System.loadLibrary("smarters_vpn").
 * It is NOT a VPN: it opens no connection, moves no packet and checks no credential with any
 * server. It implements the session's four native methods only:
 *   createStop / releaseStop  a stop handle (flag + condition variable);
 *   runNative                 reads the OpenVPN-style config (ifconfig/address, ifconfig-ipv6,
 *                             route, route-ipv6, redirect-gateway, dhcp-option DNS/DOMAIN,
 *                             tun-mtu, remote, auth-user-pass, dev), asks the Java side through
 *                             handle(operation, value, argument) to build and establish the
 *                             tunnel interface, reports states, blocks until stopped, then
 *                             reports DISCONNECTED;
 *   stopNative                sets the flag and wakes runNative.
 * States are TunnelState ordinals: STARTING, RECONNECTING, CONNECTED, AUTH_FAILED, FAILED,
 * DISCONNECTED, STOPPING.
 * Build: stubs/vpn/build.sh (gcc against the JDK's JNI headers) -> target/native/libsmarters_vpn.so.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <ctype.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { STARTING, RECONNECTING, CONNECTED, AUTH_FAILED, FAILED, DISCONNECTED, STOPPING };

/* The operation codes of EmbeddedVpnSession.handle. */
enum {
    OP_BUILDER, OP_ADDRESS, OP_ROUTE, OP_EXCLUDE_ROUTE, OP_DNS, OP_SEARCH_DOMAIN,
    OP_MTU, OP_ESTABLISH, OP_PROTECT, OP_STATE
};

struct stop {
    pthread_mutex_t lock;
    pthread_cond_t wake;
    int stopped;
};

#define MAX_STEPS 128
#define VALUE_SIZE 256

/* One builder call to make once the whole config has been read. */
struct step {
    int op;
    char value[VALUE_SIZE];
    int argument;
};

struct plan {
    struct step steps[MAX_STEPS];
    int count;
    int addresses;
    int remote;
    int auth;
    int mtu;
    int bad;
};

struct session {
    JNIEnv *env;
    jobject self;
    jmethodID handle;
};

/* Calls handle(op, value, argument); a Java exception counts as -1. */
static int call(struct session *s, int op, const char *value, int argument) {
    JNIEnv *env = s->env;
    jstring text = NULL;
    if (value != NULL) {
        text = (*env)->NewStringUTF(env, value);
        if (text == NULL) {
            (*env)->ExceptionClear(env);
            return -1;
        }
    }
    jint result = (*env)->CallIntMethod(env, s->self, s->handle, (jint) op, text, (jint) argument);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        result = -1;
    }
    if (text != NULL) (*env)->DeleteLocalRef(env, text);
    return result;
}

static void report(struct session *s, int state) {
    call(s, OP_STATE, NULL, state);
}

static void add(struct plan *plan, int op, const char *value, int argument) {
    if (plan->count >= MAX_STEPS || strlen(value) >= VALUE_SIZE) {
        plan->bad = 1;
        return;
    }
    struct step *step = &plan->steps[plan->count++];
    step->op = op;
    snprintf(step->value, VALUE_SIZE, "%s", value);
    step->argument = argument;
}

static int is_ipv4(const char *text) {
    struct in_addr address;
    return inet_pton(AF_INET, text, &address) == 1;
}

static int is_ipv6(const char *text) {
    struct in6_addr address;
    return inet_pton(AF_INET6, text, &address) == 1;
}

/* Prefix length of a dotted netmask, or -1 when it is not a contiguous mask. */
static int mask_prefix(const char *mask) {
    struct in_addr address;
    if (inet_pton(AF_INET, mask, &address) != 1) return -1;
    uint32_t bits = ntohl(address.s_addr);
    int prefix = 0;
    while (prefix < 32 && (bits & (0x80000000u >> prefix))) prefix++;
    if (prefix < 32 && (bits << prefix) != 0) return -1;
    return prefix;
}

/* Network address of an IPv4 address under a prefix (the builder rejects host bits in routes). */
static void network(const char *text, int prefix, char *out, size_t size) {
    struct in_addr address;
    inet_pton(AF_INET, text, &address);
    uint32_t mask = prefix == 0 ? 0 : 0xffffffffu << (32 - prefix);
    address.s_addr = htonl(ntohl(address.s_addr) & mask);
    inet_ntop(AF_INET, &address, out, (socklen_t) size);
}

/* Splits "address/prefix"; returns the prefix, fallback when there is none, -1 when malformed. */
static int split_prefix(char *text, int fallback, int maximum) {
    char *slash = strchr(text, '/');
    if (slash == NULL) return fallback;
    *slash = '\0';
    char *end = NULL;
    long prefix = strtol(slash + 1, &end, 10);
    if (end == slash + 1 || *end != '\0' || prefix < 0 || prefix > maximum) return -1;
    return (int) prefix;
}

static void address(struct plan *plan, char *text, const char *mask) {
    int v6 = strchr(text, ':') != NULL;
    int prefix = split_prefix(text, v6 ? 64 : 32, v6 ? 128 : 32);
    if (!v6 && mask != NULL) {
        /* "ifconfig local netmask" (subnet) or "ifconfig local remote-peer" (point to point). */
        prefix = mask_prefix(mask);
        if (prefix < 0) prefix = 32;
    }
    if (prefix < 0 || !(v6 ? is_ipv6(text) : is_ipv4(text))) {
        plan->bad = 1;
        return;
    }
    add(plan, OP_ADDRESS, text, prefix);
    plan->addresses++;
}

static void route(struct plan *plan, char **words, int count) {
    /* route network [netmask] [gateway]; a hostname as network is left out here. */
    if (count < 2 || !is_ipv4(words[1])) return;
    int prefix = count > 2 && strcmp(words[2], "default") != 0 ? mask_prefix(words[2]) : 32;
    if (prefix < 0) {
        plan->bad = 1;
        return;
    }
    char net[INET_ADDRSTRLEN];
    network(words[1], prefix, net, sizeof net);
    int outside = count > 3 && strcmp(words[3], "net_gateway") == 0;
    add(plan, outside ? OP_EXCLUDE_ROUTE : OP_ROUTE, net, prefix);
}

static void route6(struct plan *plan, char *text) {
    int prefix = split_prefix(text, 128, 128);
    if (prefix < 0 || !is_ipv6(text)) {
        plan->bad = 1;
        return;
    }
    add(plan, OP_ROUTE, text, prefix);
}

static void redirect_gateway(struct plan *plan, char **words, int count) {
    int def1 = 0, ipv4 = 1, ipv6 = 0;
    for (int i = 1; i < count; i++) {
        if (strcmp(words[i], "def1") == 0) def1 = 1;
        else if (strcmp(words[i], "!ipv4") == 0) ipv4 = 0;
        else if (strcmp(words[i], "ipv6") == 0) ipv6 = 1;
    }
    if (ipv4 && def1) {
        add(plan, OP_ROUTE, "0.0.0.0", 1);
        add(plan, OP_ROUTE, "128.0.0.0", 1);
    } else if (ipv4) {
        add(plan, OP_ROUTE, "0.0.0.0", 0);
    }
    if (ipv6 && def1) {
        add(plan, OP_ROUTE, "::", 1);
        add(plan, OP_ROUTE, "8000::", 1);
    } else if (ipv6) {
        add(plan, OP_ROUTE, "::", 0);
    }
}

static void directive(struct plan *plan, char **words, int count) {
    const char *name = words[0];
    if (strncmp(name, "--", 2) == 0) name += 2;
    if (strcmp(name, "ifconfig") == 0 && count >= 3) {
        address(plan, words[1], words[2]);
    } else if ((strcmp(name, "address") == 0 || strcmp(name, "ifconfig-ipv6") == 0) && count >= 2) {
        address(plan, words[1], count >= 3 && strchr(words[1], ':') == NULL ? words[2] : NULL);
    } else if (strcmp(name, "route") == 0) {
        route(plan, words, count);
    } else if (strcmp(name, "route-ipv6") == 0 && count >= 2) {
        route6(plan, words[1]);
    } else if (strcmp(name, "redirect-gateway") == 0) {
        redirect_gateway(plan, words, count);
    } else if (strcmp(name, "dhcp-option") == 0 && count >= 3) {
        if (strcmp(words[1], "DNS") == 0 || strcmp(words[1], "DNS6") == 0) {
            if (is_ipv4(words[2]) || is_ipv6(words[2])) add(plan, OP_DNS, words[2], 0);
            else plan->bad = 1;
        } else if (strcmp(words[1], "DOMAIN") == 0 || strcmp(words[1], "DOMAIN-SEARCH") == 0 ||
                   strcmp(words[1], "ADAPTER_DOMAIN_SUFFIX") == 0) {
            add(plan, OP_SEARCH_DOMAIN, words[2], 0);
        }
    } else if (strcmp(name, "tun-mtu") == 0 && count >= 2) {
        int mtu = atoi(words[1]);
        if (mtu < 576 || mtu > 65535) plan->bad = 1;
        else plan->mtu = mtu;
    } else if (strcmp(name, "remote") == 0 && count >= 2) {
        plan->remote = 1;
    } else if (strcmp(name, "auth-user-pass") == 0) {
        plan->auth = 1;
    } else if (strcmp(name, "dev") == 0 && count >= 2 && strncmp(words[1], "tun", 3) != 0) {
        /* Only a layer-3 tun device can be built through VpnService. */
        plan->bad = 1;
    }
}

/* Reads the config line by line; inline blocks such as <ca>...</ca> are skipped. */
static void parse(char *text, struct plan *plan) {
    int inline_block = 0;
    char *save = NULL;
    for (char *line = strtok_r(text, "\r\n", &save); line != NULL; line = strtok_r(NULL, "\r\n", &save)) {
        char *words[16];
        int count = 0;
        char *rest = NULL;
        for (char *word = strtok_r(line, " \t", &rest); word != NULL && count < 16; word = strtok_r(NULL, " \t", &rest)) {
            words[count++] = word;
        }
        if (count == 0 || words[0][0] == '#' || words[0][0] == ';') continue;
        if (words[0][0] == '<') {
            inline_block = words[0][1] != '/';
            continue;
        }
        if (!inline_block) directive(plan, words, count);
    }
}

static char *copy_text(JNIEnv *env, jbyteArray bytes) {
    jsize length = bytes == NULL ? 0 : (*env)->GetArrayLength(env, bytes);
    char *text = malloc((size_t) length + 1);
    if (text == NULL) return NULL;
    if (length > 0) (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) text);
    text[length] = '\0';
    return text;
}

static int stopped(struct stop *stop) {
    pthread_mutex_lock(&stop->lock);
    int value = stop->stopped;
    pthread_mutex_unlock(&stop->lock);
    return value;
}

static jint finish(struct session *s, int state) {
    report(s, state);
    return state;
}

JNIEXPORT jlong JNICALL
Java_com_belbenix_lpvision_EmbeddedVpnSession_createStop(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    struct stop *stop = calloc(1, sizeof *stop);
    if (stop == NULL) return 0;
    pthread_mutex_init(&stop->lock, NULL);
    pthread_cond_init(&stop->wake, NULL);
    return (jlong) (intptr_t) stop;
}

JNIEXPORT void JNICALL
Java_com_belbenix_lpvision_EmbeddedVpnSession_releaseStop(JNIEnv *env, jobject self, jlong handle) {
    (void) env;
    (void) self;
    struct stop *stop = (struct stop *) (intptr_t) handle;
    if (stop == NULL) return;
    pthread_cond_destroy(&stop->wake);
    pthread_mutex_destroy(&stop->lock);
    free(stop);
}

JNIEXPORT void JNICALL
Java_com_belbenix_lpvision_EmbeddedVpnSession_stopNative(JNIEnv *env, jobject self, jlong handle) {
    (void) env;
    (void) self;
    struct stop *stop = (struct stop *) (intptr_t) handle;
    if (stop == NULL) return;
    pthread_mutex_lock(&stop->lock);
    stop->stopped = 1;
    pthread_cond_broadcast(&stop->wake);
    pthread_mutex_unlock(&stop->lock);
}

JNIEXPORT jint JNICALL
Java_com_belbenix_lpvision_EmbeddedVpnSession_runNative(
    JNIEnv *env, jobject self, jlong handle, jbyteArray config, jbyteArray username, jbyteArray password) {
    struct stop *stop = (struct stop *) (intptr_t) handle;
    struct session s = { env, self, NULL };
    jclass type = (*env)->GetObjectClass(env, self);
    s.handle = (*env)->GetMethodID(env, type, "handle", "(ILjava/lang/String;I)I");
    (*env)->DeleteLocalRef(env, type);
    if (s.handle == NULL) {
        (*env)->ExceptionClear(env);
        return FAILED;
    }
    if (stop == NULL) return finish(&s, FAILED);
    report(&s, STARTING);

    char *text = copy_text(env, config);
    if (text == NULL) return finish(&s, FAILED);
    struct plan plan;
    memset(&plan, 0, sizeof plan);
    parse(text, &plan);
    free(text);
    if (plan.bad || !plan.remote || plan.addresses == 0) return finish(&s, FAILED);
    /* Only whether credentials are there is checked; the password bytes are never read. */
    jsize user = username == NULL ? 0 : (*env)->GetArrayLength(env, username);
    jsize pass = password == NULL ? 0 : (*env)->GetArrayLength(env, password);
    if (plan.auth && (user == 0 || pass == 0)) return finish(&s, AUTH_FAILED);
    if (stopped(stop)) return finish(&s, DISCONNECTED);

    if (call(&s, OP_BUILDER, NULL, 0) != 0) return finish(&s, FAILED);
    for (int i = 0; i < plan.count; i++) {
        struct step *step = &plan.steps[i];
        /* Excluded routes need API 33; without them the tunnel still works, so go on. */
        if (call(&s, step->op, step->value, step->argument) != 0 && step->op != OP_EXCLUDE_ROUTE) {
            return finish(&s, FAILED);
        }
    }
    if (call(&s, OP_MTU, NULL, plan.mtu > 0 ? plan.mtu : 1500) != 0) return finish(&s, FAILED);
    int descriptor = call(&s, OP_ESTABLISH, NULL, 0);
    if (descriptor < 0) return finish(&s, FAILED);
    report(&s, CONNECTED);

    /* Nothing flows through the tunnel; hold it until stopNative. */
    pthread_mutex_lock(&stop->lock);
    while (!stop->stopped) pthread_cond_wait(&stop->wake, &stop->lock);
    pthread_mutex_unlock(&stop->lock);
    close(descriptor);
    return finish(&s, DISCONNECTED);
}
