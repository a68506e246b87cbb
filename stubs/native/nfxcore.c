/*
 * Stand-in for the native core engine libnfxcore.so (not in this project): keeps a small state
 * and answers from it; it routes no traffic.
 *
 * It exports the JNI functions that com.jalvirix.app.RustCore declares. RustCore is a Kotlin
 * object whose externals are @JvmStatic (second parameter jclass), except nativeQueryEgressTraffic,
 * an instance method (second parameter jobject). Result codes follow the Kotlin callers: 0 is
 * success, -1 a failure whose reason nativeLastError reports, and counts (bundles loaded, flows
 * acknowledged) are non-negative. The lifecycle is 0 when stopped and 2 when running; start and
 * stop are synchronous, so no other value is reported. The stand-in opens no sockets and reads no
 * packets: traffic counters are zero, flow lists are empty, latency tests report -1 (unreachable).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define JNI_ABI 3          /* ABI 2 adds the bundle exports, ABI 3 the flow ring exports */
#define LIFECYCLE_STOPPED 0
#define LIFECYCLE_RUNNING 2
#define MAX_BUNDLES 64
#define MAX_ID_BYTES 127
#define ID_LEN (MAX_ID_BYTES + 1)
#define RC_REMOTE_MISMATCH 1       /* remote clear names another switch than the engaged one */
#define RC_NO_REMOTE_POLICY 2      /* remote clear with no remote kill switch engaged */

#define STR_(x) #x
#define STR(x) STR_(x)
#define FN(name) JNICALL Java_com_jalvirix_app_RustCore_##name

struct bundle {
    char id[ID_LEN];
    char kind[48];
    char switch_id[ID_LEN]; /* kill_switch bundles: switch named by the payload, else the id */
    int engages;            /* kill_switch bundles: 1 engaged, 0 disengaged, -1 not stated */
    int active;
};

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER; /* guards st */
static struct {
    int initialised, running, lifecycle, tun_fd;
    int file_log, session_key_set, identity_set, hydra_subscribed;
    long hydra_switches;
    int host_kill_switch, remote_kill_switch;
    char remote_switch_id[ID_LEN];
    char data_dir[512], crash_dir[512], last_error[256], active_id[ID_LEN];
    struct bundle bundles[MAX_BUNDLES];
    int nbundles;
} st = { .tun_fd = -1 };

#define LOCKED(stmt) do { pthread_mutex_lock(&mu); stmt; pthread_mutex_unlock(&mu); } while (0)

/* ---- helpers (callers hold mu where they touch st) ---- */

static void __attribute__((format(printf, 1, 2))) set_error(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(st.last_error, sizeof st.last_error, fmt, ap);
    va_end(ap);
}

typedef struct { char *p; size_t len, cap; int oom; } buf_t;

static void __attribute__((format(printf, 2, 3))) bput(buf_t *b, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (n < 0 || b->oom) return;
    if (b->len + (size_t)n + 1 > b->cap) {
        size_t cap = (b->len + (size_t)n + 1) * 2;
        char *p = realloc(b->p, cap);
        if (!p) { b->oom = 1; return; }
        b->p = p;
        b->cap = cap;
    }
    va_start(ap, fmt);
    vsnprintf(b->p + b->len, b->cap - b->len, fmt, ap);
    va_end(ap);
    b->len += (size_t)n;
}

/* Appends s as a JSON string literal, or null when s is NULL or empty. */
static void bstr(buf_t *b, const char *s)
{
    if (!s || !*s) { bput(b, "null"); return; }
    bput(b, "\"");
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') bput(b, "\\%c", c);
        else if (c < 0x20) bput(b, "\\u%04x", c);
        else bput(b, "%c", c);
    }
    bput(b, "\"");
}

static jstring bdone(JNIEnv *env, buf_t *b)
{
    jstring s = (b->oom || !b->p) ? NULL : (*env)->NewStringUTF(env, b->p);
    free(b->p);
    return s;
}

static const char *tf(int v) { return v ? "true" : "false"; }

/* Copies a Java string into a new C string (caller frees); NULL for a null or failed string. */
static char *jdup(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return NULL;
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static const char *skip_ws(const char *p)
{
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

static int blank(const char *s) { return !s || !*skip_ws(s); }

/* True when s holds text starting with open ('{' for an object, '[' for an array). */
static int json_starts(const char *s, char open) { return s && *skip_ws(s) == open; }

static jint read_int(const int *p) { jint r; LOCKED(r = *p); return r; }

static jint set_flag(int *flag, int value) { LOCKED(*flag = value); return 0; }

/* Records an error reason and returns -1, for callers that do not hold mu. */
static jint fail(const char *msg) { LOCKED(set_error("%s", msg)); return -1; }

/* Sets *flag when json is a JSON object, else records err; 0 or -1. */
static jint flag_if_object(JNIEnv *env, jstring json, int *flag, const char *err)
{
    char *s = jdup(env, json);
    int ok = json_starts(s, '{');
    free(s);
    return ok ? set_flag(flag, 1) : fail(err);
}

/* Finds "key": in obj and returns a pointer to its value; a simple scan, not a JSON parser. */
static const char *find_key(const char *obj, const char *key)
{
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    for (const char *p = strstr(obj, pat); p; p = strstr(p + 1, pat)) {
        const char *v = skip_ws(p + strlen(pat));
        if (*v == ':') return skip_ws(v + 1);
    }
    return NULL;
}

/* Copies the string value of key into out; -1 when absent, not a string or too long. */
static int json_string(const char *obj, const char *key, char *out, size_t n)
{
    const char *v = find_key(obj, key);
    if (!v || *v++ != '"') return -1;
    size_t i = 0;
    for (; *v && *v != '"'; v++) {
        if (*v == '\\' && v[1]) v++;
        if (i + 1 >= n) return -1;
        out[i++] = *v;
    }
    out[i] = '\0';
    return *v == '"' ? 0 : -1;
}

/* 1 or 0 for a boolean value of key, -1 when absent or not a boolean. */
static int json_bool(const char *obj, const char *key)
{
    const char *v = find_key(obj, key);
    if (v && !strncmp(v, "true", 4)) return 1;
    if (v && !strncmp(v, "false", 5)) return 0;
    return -1;
}

static struct bundle *find_bundle(const char *id)
{
    for (int i = 0; i < st.nbundles; i++)
        if (!strcmp(st.bundles[i].id, id)) return &st.bundles[i];
    return NULL;
}

/* Records one array element; returns 1 when it was a bundle object with a usable id. */
static int load_element(const char *elem)
{
    struct bundle b = { .engages = -1 };
    if (*elem != '{' || json_string(elem, "bundle_id", b.id, sizeof b.id) || !b.id[0]) return 0;
    if (json_string(elem, "payload_kind", b.kind, sizeof b.kind)) b.kind[0] = '\0';
    if (!strcmp(b.kind, "kill_switch")) {
        const char *payload = find_key(elem, "payload");
        if (payload && *payload == '{') {
            b.engages = json_bool(payload, "engaged");
            if (json_string(payload, "switch_id", b.switch_id, sizeof b.switch_id))
                b.switch_id[0] = '\0';
        }
        if (!b.switch_id[0]) memcpy(b.switch_id, b.id, sizeof b.id);
    }
    struct bundle *slot = find_bundle(b.id);
    if (!slot) {
        if (st.nbundles == MAX_BUNDLES) { /* full: the oldest load makes room */
            if (!strcmp(st.active_id, st.bundles[0].id)) st.active_id[0] = '\0';
            memmove(&st.bundles[0], &st.bundles[1], sizeof(struct bundle) * (MAX_BUNDLES - 1));
            st.nbundles--;
        }
        slot = &st.bundles[st.nbundles++];
    } else if (!strcmp(st.active_id, b.id)) {
        st.active_id[0] = '\0'; /* reloaded content must be activated again */
    }
    *slot = b;
    return 1;
}

/* Walks a JSON array of bundle objects, recording them only when commit is set; returns how many
 * were recorded, or -1 if the array is malformed. Callers check with commit 0 first, so a
 * malformed payload records nothing. */
static int load_array(const char *p, int commit)
{
    int loaded = 0;
    p = skip_ws(p);
    if (*p++ != '[') return -1;
    for (;;) {
        p = skip_ws(p);
        if (*p == ']') return loaded;
        const char *start = p;
        int depth = 0, in_str = 0;
        for (; *p; p++) {
            if (in_str) {
                if (*p == '\\' && p[1]) p++;
                else if (*p == '"') in_str = 0;
            } else if (*p == '"') in_str = 1;
            else if (*p == '{' || *p == '[') depth++;
            else if ((*p == '}' || *p == ']') && depth-- == 0) break;
            else if (*p == ',' && depth == 0) break;
        }
        if (!*p || p == start) return -1;
        if (commit) {
            char *elem = strndup(start, (size_t)(p - start));
            if (!elem) return -1;
            loaded += load_element(elem);
            free(elem);
        }
        if (*p == ']') return loaded;
        p++;
    }
}

/* Stores a non-blank path into dst and sets *done if given; 0, or -1 with the reason recorded. */
static jint store_path(JNIEnv *env, jstring path, char *dst, size_t n, int *done, const char *what)
{
    char *s = jdup(env, path);
    pthread_mutex_lock(&mu);
    jint rc = 0;
    if (blank(s) || strlen(s) >= n) { set_error("%s: path empty or too long", what); rc = -1; }
    else { strcpy(dst, s); if (done) *done = 1; }
    pthread_mutex_unlock(&mu);
    free(s);
    return rc;
}

static void close_tun(void)
{
    if (st.tun_fd >= 0) close(st.tun_fd);
    st.tun_fd = -1;
}

/* ---- engine lifecycle ---- */

JNIEXPORT jint FN(nativeJniAbiVersion)(JNIEnv *env, jclass cls) { return JNI_ABI; }

JNIEXPORT jint FN(nativeInit)(JNIEnv *env, jclass cls, jstring dat_dir)
{
    return store_path(env, dat_dir, st.data_dir, sizeof st.data_dir, &st.initialised, "init");
}

JNIEXPORT jint FN(nativeStart)(JNIEnv *env, jclass cls, jstring config_json)
{
    char *cfg = jdup(env, config_json);
    pthread_mutex_lock(&mu);
    jint rc = -1;
    if (!st.initialised) set_error("start: core not initialised");
    else if (st.running) set_error("start: core already running");
    else if (!json_starts(cfg, '{')) set_error("start: config is not a JSON object");
    else {
        st.running = 1;
        st.lifecycle = LIFECYCLE_RUNNING;
        st.last_error[0] = '\0';
        rc = 0;
    }
    pthread_mutex_unlock(&mu);
    free(cfg);
    return rc;
}

JNIEXPORT jint FN(nativeStop)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    close_tun();
    st.running = 0;
    st.lifecycle = LIFECYCLE_STOPPED;
    pthread_mutex_unlock(&mu);
    return 0; /* stopping a stopped core is a no-op that succeeds */
}

JNIEXPORT jint FN(nativeIsRunning)(JNIEnv *env, jclass cls) { return read_int(&st.running); }

JNIEXPORT jint FN(nativeLifecycleState)(JNIEnv *env, jclass cls) { return read_int(&st.lifecycle); }

/* Takes ownership of fd: it is kept until tunStop or stop, and closed at once on failure. */
JNIEXPORT jint FN(nativeTunStartWithFd)(JNIEnv *env, jclass cls, jint fd)
{
    pthread_mutex_lock(&mu);
    jint rc = -1;
    if (fd < 0) set_error("tun: invalid fd %d", (int)fd);
    else if (!st.running) { set_error("tun: core not running"); close(fd); }
    else {
        if (st.tun_fd != fd) close_tun();
        st.tun_fd = fd;
        rc = 0;
    }
    pthread_mutex_unlock(&mu);
    return rc;
}

JNIEXPORT void FN(nativeTunStop)(JNIEnv *env, jclass cls)
{
    LOCKED(close_tun());
}

JNIEXPORT jint FN(nativeSetFileLogEnabled)(JNIEnv *env, jclass cls, jint enabled)
{
    return set_flag(&st.file_log, enabled != 0);
}

JNIEXPORT jint FN(nativeSetCrashDir)(JNIEnv *env, jclass cls, jstring path)
{
    return store_path(env, path, st.crash_dir, sizeof st.crash_dir, NULL, "crash dir");
}

/* 0 is the harmless probe; the stand-in has no crash triggers, so other kinds are refused. */
JNIEXPORT jint FN(nativeDebugTrigger)(JNIEnv *env, jclass cls, jint trigger)
{
    return trigger == 0 ? 0 : fail("debug trigger: the stand-in has no crash triggers");
}

/* ---- status queries ---- */

JNIEXPORT jstring FN(nativeLastError)(JNIEnv *env, jclass cls)
{
    char msg[sizeof st.last_error];
    LOCKED(memcpy(msg, st.last_error, sizeof msg));
    return msg[0] ? (*env)->NewStringUTF(env, msg) : NULL;
}

JNIEXPORT jstring FN(nativeCapabilities)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env,
        "{\"jni_abi\":" STR(JNI_ABI) ",\"stand_in\":true,\"routes_traffic\":false,"
        "\"tun_fd\":true,\"bundles\":true,\"flows\":true,\"hydra\":true,\"latency_ex\":true,"
        "\"debug_triggers\":false}");
}

JNIEXPORT jstring FN(nativeRuntimeStatus)(JNIEnv *env, jclass cls)
{
    buf_t b = {0};
    pthread_mutex_lock(&mu);
    bput(&b, "{\"initialised\":%s,\"running\":%s,\"lifecycle\":%d,\"tun_active\":%s,"
             "\"tun_fd\":%d,\"kill_switch_engaged\":%s,\"file_log\":%s,\"data_dir\":",
         tf(st.initialised), tf(st.running), st.lifecycle, tf(st.tun_fd >= 0),
         st.tun_fd, tf(st.host_kill_switch || st.remote_kill_switch), tf(st.file_log));
    bstr(&b, st.data_dir);
    bput(&b, ",\"crash_dir\":");
    bstr(&b, st.crash_dir);
    bput(&b, ",\"upload_bytes\":0,\"download_bytes\":0,\"last_error\":");
    bstr(&b, st.last_error);
    bput(&b, "}");
    pthread_mutex_unlock(&mu);
    return bdone(env, &b);
}

JNIEXPORT jlong FN(nativeQueryUpload)(JNIEnv *env, jclass cls) { return 0; }

JNIEXPORT jlong FN(nativeQueryDownload)(JNIEnv *env, jclass cls) { return 0; }

JNIEXPORT jstring FN(nativeQueryEgressTraffic)(JNIEnv *env, jobject self, jstring tag)
{
    char *t = jdup(env, tag);
    buf_t b = {0};
    bput(&b, "{\"tag\":");
    bstr(&b, t);
    bput(&b, ",\"upload\":0,\"download\":0}");
    free(t);
    return bdone(env, &b);
}

/* No flows pass through the stand-in, so its flow ring is always empty. */
JNIEXPORT jstring FN(nativeQueryRecentFlows)(JNIEnv *env, jclass cls, jint limit)
{
    return (*env)->NewStringUTF(env, "[]");
}

JNIEXPORT jstring FN(nativeQueryPendingFlows)(JNIEnv *env, jclass cls, jint limit)
{
    return (*env)->NewStringUTF(env, "[]");
}

/* Returns how many of the keys were removed from the ring: none, since it holds no flows. */
JNIEXPORT jint FN(nativeAcknowledgeUploadedFlows)(JNIEnv *env, jclass cls, jstring keys_json)
{
    char *keys = jdup(env, keys_json);
    int ok = json_starts(keys, '[');
    free(keys);
    return ok ? 0 : fail("acknowledge: keys are not a JSON array");
}

/* ---- latency (no outbound engine here: every node is unreachable) ---- */

JNIEXPORT jlong FN(nativeTestNodeLatency)(JNIEnv *env, jclass cls, jstring outbound_json,
                                          jint timeout_ms)
{
    return -1;
}

JNIEXPORT jstring FN(nativeTestNodeLatencyEx)(JNIEnv *env, jclass cls, jstring outbound_json,
                                              jint timeout_ms)
{
    return (*env)->NewStringUTF(env,
        "{\"ok\":false,\"returned_ms\":-1,\"cold_ms\":-1,\"warm_ms\":null,\"target\":null,"
        "\"target_label\":null,\"used_fallback_target\":false,\"used_cold_fallback\":false,"
        "\"error\":\"no outbound engine in the stand-in\"}");
}

/* ---- hydra ---- */

JNIEXPORT jint FN(nativeHydraSubscribe)(JNIEnv *env, jclass cls, jstring subscription_json)
{
    return flag_if_object(env, subscription_json, &st.hydra_subscribed,
                          "hydra: subscription is not a JSON object");
}

JNIEXPORT jint FN(nativeHydraSwitch)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    jint rc = -1;
    if (!st.hydra_subscribed) set_error("hydra: no subscription");
    else if (!st.running) set_error("hydra: core not running");
    else { st.hydra_switches++; rc = 0; }
    pthread_mutex_unlock(&mu);
    return rc;
}

JNIEXPORT jstring FN(nativeHydraStatus)(JNIEnv *env, jclass cls)
{
    buf_t b = {0};
    LOCKED(bput(&b, "{\"subscribed\":%s,\"running\":%s,\"switch_count\":%ld}",
                tf(st.hydra_subscribed), tf(st.running), st.hydra_switches));
    return bdone(env, &b);
}

/* ---- bundle engine ---- */

JNIEXPORT jstring FN(nativeBundleGetCapability)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env,
        "{\"jni_abi\":" STR(JNI_ABI) ",\"max_bundles\":" STR(MAX_BUNDLES) ",\"max_id_bytes\":"
        STR(MAX_ID_BYTES) ",\"kill_switch\":true,\"remote_kill_switch\":true,"
        "\"session_key\":true,\"client_identity\":true}");
}

JNIEXPORT jstring FN(nativeBundleStatus)(JNIEnv *env, jclass cls)
{
    buf_t b = {0};
    pthread_mutex_lock(&mu);
    bput(&b, "{\"kill_switch_engaged\":%s,\"host_kill_switch\":%s,\"remote_kill_switch\":%s,",
         tf(st.host_kill_switch || st.remote_kill_switch), tf(st.host_kill_switch),
         tf(st.remote_kill_switch));
    if (st.remote_kill_switch) {
        bput(&b, "\"kill_switch_policy\":{\"switch_id\":");
        bstr(&b, st.remote_switch_id);
        bput(&b, "},");
    }
    bput(&b, "\"session_key_set\":%s,\"client_identity_set\":%s,\"bundle_count\":%d,"
             "\"active_bundle_id\":", tf(st.session_key_set), tf(st.identity_set), st.nbundles);
    bstr(&b, st.active_id);
    bput(&b, ",\"bundles\":[");
    for (int i = 0; i < st.nbundles; i++) {
        bput(&b, "%s{\"bundle_id\":", i ? "," : "");
        bstr(&b, st.bundles[i].id);
        bput(&b, ",\"payload_kind\":");
        bstr(&b, st.bundles[i].kind);
        bput(&b, ",\"active\":%s}", tf(st.bundles[i].active));
    }
    bput(&b, "]}");
    pthread_mutex_unlock(&mu);
    return bdone(env, &b);
}

JNIEXPORT jint FN(nativeBundleLoadMany)(JNIEnv *env, jclass cls, jbyteArray payload)
{
    jsize n = payload ? (*env)->GetArrayLength(env, payload) : 0;
    char *text = malloc((size_t)n + 1);
    if (!text) return -1;
    if (n > 0) (*env)->GetByteArrayRegion(env, payload, 0, n, (jbyte *)text);
    text[n] = '\0';
    pthread_mutex_lock(&mu);
    jint rc = (n > 0 && strlen(text) == (size_t)n) ? load_array(text, 0) : -1;
    if (rc == 0) rc = load_array(text, 1);
    if (rc < 0) set_error("load_many: payload is not a JSON array of bundles");
    pthread_mutex_unlock(&mu);
    free(text);
    return rc;
}

JNIEXPORT jint FN(nativeBundleActivate)(JNIEnv *env, jclass cls, jstring bundle_id)
{
    char *id = jdup(env, bundle_id);
    pthread_mutex_lock(&mu);
    struct bundle *b = id ? find_bundle(id) : NULL;
    jint rc = -1;
    if (!b) set_error("activate: bundle %.*s is not loaded", ID_LEN, id ? id : "(null)");
    else {
        for (int i = 0; i < st.nbundles; i++) /* one active bundle per payload kind */
            if (!strcmp(st.bundles[i].kind, b->kind)) st.bundles[i].active = 0;
        b->active = 1;
        strcpy(st.active_id, b->id);
        if (!strcmp(b->kind, "kill_switch") && b->engages >= 0) {
            st.remote_kill_switch = b->engages;
            strcpy(st.remote_switch_id, b->engages ? b->switch_id : "");
        }
        rc = 0;
    }
    pthread_mutex_unlock(&mu);
    free(id);
    return rc;
}

/* A blank key clears it; otherwise it must be an even number of hex digits. No key is kept. */
JNIEXPORT jint FN(nativeBundleSetSessionKey)(JNIEnv *env, jclass cls, jstring hex)
{
    char *h = jdup(env, hex);
    pthread_mutex_lock(&mu);
    jint rc = -1;
    if (!h) set_error("session key: missing");
    else {
        const char *p = skip_ws(h);
        size_t len = strspn(p, "0123456789abcdefABCDEF");
        if (*skip_ws(p + len) || len % 2) set_error("session key: not an even-length hex string");
        else { st.session_key_set = len > 0; rc = 0; }
    }
    pthread_mutex_unlock(&mu);
    free(h);
    return rc;
}

JNIEXPORT jint FN(nativeBundleSetClientIdentity)(JNIEnv *env, jclass cls, jstring json)
{
    return flag_if_object(env, json, &st.identity_set, "client identity: not a JSON object");
}

JNIEXPORT jint FN(nativeBundleSetKillSwitch)(JNIEnv *env, jclass cls)
{
    return set_flag(&st.host_kill_switch, 1);
}

/* Lifts the host-local switch only; a remote switch stays engaged. */
JNIEXPORT jint FN(nativeBundleClearKillSwitch)(JNIEnv *env, jclass cls)
{
    return set_flag(&st.host_kill_switch, 0);
}

JNIEXPORT jint FN(nativeBundleClearRemoteKillSwitch)(JNIEnv *env, jclass cls, jstring switch_id,
                                                     jlong version)
{
    char *id = jdup(env, switch_id);
    pthread_mutex_lock(&mu);
    jint rc = -1;
    if (!id || version <= 0) set_error("clear remote: switch id and positive version required");
    else if (!st.remote_kill_switch) rc = RC_NO_REMOTE_POLICY;
    else if (strcmp(id, st.remote_switch_id)) {
        set_error("clear remote: engaged switch is %s, not %.*s", st.remote_switch_id, ID_LEN, id);
        rc = RC_REMOTE_MISMATCH;
    } else {
        st.remote_kill_switch = 0;
        st.remote_switch_id[0] = '\0';
        rc = 0;
    }
    pthread_mutex_unlock(&mu);
    free(id);
    return rc;
}
