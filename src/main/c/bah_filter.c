/*
 * libbah_filter: the native core of the JalleTia DNS filter, bound by
 * com.jalletia.android.filter.FilterNative (JNI).
 *
 * A session holds the blocked and allowed domain sets and the traffic tally.
 * A name matches a set entry when it equals it or is a subdomain of it; the
 * allowed set wins. handlePacket returns the action code followed by its
 * payload: for a blocked name a whole IPv4/UDP NXDOMAIN reply for the tunnel,
 * for any other query the DNS message to forward upstream, and for anything
 * that is not an IPv4/UDP DNS query just the drop code.
 *
 * The tally is one block per flush: it starts at the session's creation or
 * the previous flush (the service flushes every minute) and counts the
 * distinct names and all queries seen since. A flush with no queries gives [].
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { ACTION_DROP = 0, ACTION_REPLY = 1, ACTION_FORWARD = 2 };
enum { RCODE_SERVFAIL = 2, RCODE_NXDOMAIN = 3 };

/* ---- a set of strings (open addressing, FNV-1a) ---- */

typedef struct {
    char **slots;
    size_t cap, len;
} strset;

static uint64_t fnv(const char *s, size_t n) {
    uint64_t h = 1469598103934665603ULL;
    for (size_t i = 0; i < n; i++) h = (h ^ (uint8_t)s[i]) * 1099511628211ULL;
    return h;
}

static char **set_slot(char **slots, size_t cap, const char *k, size_t n) {
    size_t i = fnv(k, n) & (cap - 1);
    while (slots[i] && !(strlen(slots[i]) == n && memcmp(slots[i], k, n) == 0)) i = (i + 1) & (cap - 1);
    return &slots[i];
}

static int set_has(const strset *s, const char *k, size_t n) {
    return s->cap && *set_slot(s->slots, s->cap, k, n) != NULL;
}

/* Adds k[0..n); 1 when it was new, 0 when present, -1 out of memory. */
static int set_add(strset *s, const char *k, size_t n) {
    if ((s->len + 1) * 2 > s->cap) {
        size_t cap = s->cap ? s->cap * 2 : 64;
        char **slots = calloc(cap, sizeof *slots);
        if (!slots) return -1;
        for (size_t i = 0; i < s->cap; i++)
            if (s->slots[i]) *set_slot(slots, cap, s->slots[i], strlen(s->slots[i])) = s->slots[i];
        free(s->slots);
        s->slots = slots;
        s->cap = cap;
    }
    char **slot = set_slot(s->slots, s->cap, k, n);
    if (*slot) return 0;
    if (!(*slot = malloc(n + 1))) return -1;
    memcpy(*slot, k, n);
    (*slot)[n] = 0;
    s->len++;
    return 1;
}

static void set_clear(strset *s) {
    for (size_t i = 0; i < s->cap; i++) free(s->slots[i]);
    free(s->slots);
    memset(s, 0, sizeof *s);
}

/* The name or any parent domain of it is in the set. */
static int set_matches(const strset *s, const char *name, size_t n) {
    for (size_t i = 0; i < n; i++)
        if ((i == 0 || name[i - 1] == '.') && set_has(s, name + i, n - i)) return 1;
    return 0;
}

/* Lowercase ASCII, no trailing dots. */
static size_t normalize(char *s, size_t n) {
    for (size_t i = 0; i < n; i++)
        if (s[i] >= 'A' && s[i] <= 'Z') s[i] += 'a' - 'A';
    while (n && s[n - 1] == '.') n--;
    return n;
}

/* ---- a JSON array of strings into a set; 0 on success ---- */

static const char *skip_ws(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

static int parse_domains(const char *p, strset *out) {
    static const char hex[] = "0123456789abcdef";
    char buf[1024];
    p = skip_ws(p);
    if (*p++ != '[') return -1;
    p = skip_ws(p);
    if (*p == ']') return 0;
    for (;;) {
        if (*p++ != '"') return -1;
        size_t n = 0, over = 0; /* over: longer than any name, so never matched */
        while (*p != '"') {
            unsigned c = (uint8_t)*p++;
            if (!c) return -1;
            if (c == '\\') {
                switch (c = (uint8_t)*p++) {
                case 'b': c = '\b'; break;
                case 'f': c = '\f'; break;
                case 'n': c = '\n'; break;
                case 'r': c = '\r'; break;
                case 't': c = '\t'; break;
                case 'u':
                    c = 0;
                    for (int k = 0; k < 4; k++, p++) {
                        const char *d = strchr(hex, *p | 0x20);
                        if (!*p || !d) return -1;
                        c = c << 4 | (unsigned)(d - hex);
                    }
                    if (c > 0x7f) { /* as UTF-8 */
                        if (n + 3 > sizeof buf) { over = 1; continue; }
                        if (c > 0x7ff) buf[n++] = (char)(0xe0 | c >> 12), buf[n++] = (char)(0x80 | (c >> 6 & 0x3f));
                        else buf[n++] = (char)(0xc0 | c >> 6);
                        c = 0x80 | (c & 0x3f);
                    }
                    break;
                case '"': case '\\': case '/': break;
                default: return -1;
                }
            }
            if (n + 1 > sizeof buf) over = 1;
            else buf[n++] = (char)c;
        }
        p++;
        n = normalize(buf, n);
        if (n && !over && set_add(out, buf, n) < 0) return -1;
        p = skip_ws(p);
        if (*p == ']') return 0;
        if (*p++ != ',') return -1;
        p = skip_ws(p);
    }
}

/* ---- packets ---- */

typedef struct {
    size_t ihl;     /* IPv4 header length */
    size_t dns;     /* offset of the DNS message */
    size_t len;     /* IPv4 total length */
    size_t q_end;   /* offset just past the first question */
    char name[256]; /* the first question's name, lowercase, dot-joined */
    size_t name_len;
} query;

/* An IPv4/UDP packet to port 53 carrying a DNS query with a question; 1 if so. */
static int parse_query(const uint8_t *p, size_t n, query *q) {
    if (n < 20 || p[0] >> 4 != 4) return 0;
    q->ihl = (size_t)(p[0] & 0x0f) * 4;
    q->len = (size_t)p[2] << 8 | p[3];
    if (q->ihl < 20 || q->len > n || q->len < q->ihl + 8 + 12 || p[9] != 17) return 0;
    const uint8_t *udp = p + q->ihl;
    if (((udp[2] << 8) | udp[3]) != 53) return 0;
    q->dns = q->ihl + 8;
    const uint8_t *dns = p + q->dns;
    if (dns[2] & 0x80 || ((dns[4] << 8) | dns[5]) < 1) return 0; /* a response, or no question */
    size_t i = q->dns + 12;
    q->name_len = 0;
    for (;;) {
        if (i >= q->len) return 0;
        size_t l = p[i++];
        if (l == 0) break;
        if (l > 63 || i + l > q->len || q->name_len + l + 1 >= sizeof q->name) return 0;
        if (q->name_len) q->name[q->name_len++] = '.';
        memcpy(q->name + q->name_len, p + i, l);
        q->name_len += l;
        i += l;
    }
    if (i + 4 > q->len) return 0; /* QTYPE, QCLASS */
    q->q_end = i + 4;
    q->name_len = normalize(q->name, q->name_len);
    return 1;
}

static uint32_t sum16(uint32_t sum, const uint8_t *p, size_t n) {
    for (size_t i = 0; i + 1 < n; i += 2) sum += (uint32_t)p[i] << 8 | p[i + 1];
    if (n & 1) sum += (uint32_t)p[n - 1] << 8;
    return sum;
}

static uint16_t fold(uint32_t sum) {
    while (sum >> 16) sum = (sum & 0xffff) + (sum >> 16);
    return (uint16_t)~sum;
}

static void put16(uint8_t *p, unsigned v) {
    p[0] = (uint8_t)(v >> 8);
    p[1] = (uint8_t)v;
}

/* The IPv4/UDP packet carrying dns[0..n) back to the sender of the query req. */
static jbyteArray wrap_reply(JNIEnv *env, const uint8_t *req, const query *q, const uint8_t *dns, size_t n) {
    size_t total = 28 + n;
    if (total > 0xffff) return (*env)->NewByteArray(env, 0);
    uint8_t *out = calloc(1, total);
    if (!out) return NULL;
    const uint8_t *rudp = req + q->ihl;
    out[0] = 0x45;
    put16(out + 2, (unsigned)total);
    out[6] = 0x40; /* don't fragment */
    out[8] = 64;   /* TTL */
    out[9] = 17;   /* UDP */
    memcpy(out + 12, req + 16, 4); /* from the query's destination */
    memcpy(out + 16, req + 12, 4); /* to its source */
    put16(out + 10, fold(sum16(0, out, 20)));
    uint8_t *udp = out + 20;
    memcpy(udp, rudp + 2, 2);
    memcpy(udp + 2, rudp, 2);
    put16(udp + 4, (unsigned)(8 + n));
    memcpy(udp + 8, dns, n);
    uint32_t pseudo = sum16(0, out + 12, 8) + 17 + (uint32_t)(8 + n);
    uint16_t ck = fold(sum16(pseudo, udp, 8 + n));
    put16(udp + 6, ck ? ck : 0xffff);
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)total);
    if (arr) (*env)->SetByteArrayRegion(env, arr, 0, (jsize)total, (const jbyte *)out);
    free(out);
    return arr;
}

/* The answer to the query req with rcode, its id, opcode, RD and question kept; the action
   byte is put before it when action >= 0. */
static jbyteArray error_reply(JNIEnv *env, const uint8_t *req, const query *q, int rcode, int action) {
    size_t qlen = q->q_end - q->dns - 12;
    uint8_t dns[12 + 512];
    if (qlen > sizeof dns - 12) return (*env)->NewByteArray(env, 0);
    const uint8_t *rdns = req + q->dns;
    memset(dns, 0, 12);
    memcpy(dns, rdns, 2);
    dns[2] = (uint8_t)(0x80 | (rdns[2] & 0x79)); /* QR, opcode, RD */
    dns[3] = (uint8_t)(0x80 | rcode);             /* RA */
    dns[5] = 1;
    memcpy(dns + 12, rdns + 12, qlen);
    jbyteArray pkt = wrap_reply(env, req, q, dns, 12 + qlen);
    if (!pkt || action < 0) return pkt;
    jsize n = (*env)->GetArrayLength(env, pkt);
    jbyteArray out = (*env)->NewByteArray(env, n + 1);
    if (!out) return NULL;
    jbyte a = (jbyte)action;
    (*env)->SetByteArrayRegion(env, out, 0, 1, &a);
    jbyte *b = (*env)->GetByteArrayElements(env, pkt, NULL);
    (*env)->SetByteArrayRegion(env, out, 1, n, b);
    (*env)->ReleaseByteArrayElements(env, pkt, b, JNI_ABORT);
    return out;
}

static uint8_t *copy_bytes(JNIEnv *env, jbyteArray arr, size_t *n) {
    *n = (size_t)(*env)->GetArrayLength(env, arr);
    uint8_t *p = malloc(*n ? *n : 1);
    if (p) (*env)->GetByteArrayRegion(env, arr, 0, (jsize)*n, (jbyte *)p);
    return p;
}

/* ---- sessions ---- */

typedef struct {
    strset blocked, allowed, seen;
    jlong block_start, total;
} session;

#define FN(name) Java_com_jalletia_android_filter_FilterNative_##name

static int load_set(JNIEnv *env, jstring json, strset *out) {
    const char *s = (*env)->GetStringUTFChars(env, json, NULL);
    if (!s) return -1;
    int rc = parse_domains(s, out);
    (*env)->ReleaseStringUTFChars(env, json, s);
    return rc;
}

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jobject self, jstring blocked, jstring allowed, jlong now) {
    (void)self;
    session *s = calloc(1, sizeof *s);
    if (!s) return 0;
    if (load_set(env, blocked, &s->blocked) || load_set(env, allowed, &s->allowed)) {
        set_clear(&s->blocked);
        set_clear(&s->allowed);
        free(s);
        return 0;
    }
    s->block_start = now;
    return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jobject self, jlong handle) {
    (void)env, (void)self;
    session *s = (session *)(intptr_t)handle;
    if (!s) return;
    set_clear(&s->blocked);
    set_clear(&s->allowed);
    set_clear(&s->seen);
    free(s);
}

JNIEXPORT jbyteArray JNICALL FN(handlePacket)(JNIEnv *env, jobject self, jlong handle, jbyteArray packet, jlong now) {
    (void)self, (void)now;
    session *s = (session *)(intptr_t)handle;
    size_t n;
    uint8_t *p = copy_bytes(env, packet, &n);
    if (!p) return NULL;
    query q;
    jbyteArray out;
    if (!s || !parse_query(p, n, &q)) {
        jbyte drop = ACTION_DROP;
        out = (*env)->NewByteArray(env, 1);
        if (out) (*env)->SetByteArrayRegion(env, out, 0, 1, &drop);
    } else {
        s->total++;
        set_add(&s->seen, q.name, q.name_len);
        if (!set_matches(&s->allowed, q.name, q.name_len) && set_matches(&s->blocked, q.name, q.name_len)) {
            out = error_reply(env, p, &q, RCODE_NXDOMAIN, ACTION_REPLY);
        } else {
            jsize len = (jsize)(q.len - q.dns);
            out = (*env)->NewByteArray(env, len + 1);
            jbyte fwd = ACTION_FORWARD;
            if (out) {
                (*env)->SetByteArrayRegion(env, out, 0, 1, &fwd);
                (*env)->SetByteArrayRegion(env, out, 1, len, (const jbyte *)p + q.dns);
            }
        }
    }
    free(p);
    return out;
}

JNIEXPORT jstring JNICALL FN(flushTally)(JNIEnv *env, jobject self, jlong handle, jlong now) {
    (void)self;
    session *s = (session *)(intptr_t)handle;
    char json[160] = "[]";
    if (s && s->total > 0)
        snprintf(json, sizeof json, "[{\"start\":%lld,\"distinct_domain_count\":%zu,\"total_query_count\":%lld}]",
                 (long long)s->block_start, s->seen.len, (long long)s->total);
    if (s) {
        set_clear(&s->seen);
        s->total = 0;
        s->block_start = now;
    }
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jbyteArray JNICALL FN(buildReply)(JNIEnv *env, jobject self, jbyteArray request, jbyteArray answer) {
    (void)self;
    size_t n, an;
    uint8_t *p = copy_bytes(env, request, &n), *a = copy_bytes(env, answer, &an);
    query q;
    jbyteArray out = !p || !a ? NULL
        : parse_query(p, n, &q) ? wrap_reply(env, p, &q, a, an) : (*env)->NewByteArray(env, 0);
    free(p);
    free(a);
    return out;
}

JNIEXPORT jbyteArray JNICALL FN(buildServfail)(JNIEnv *env, jobject self, jbyteArray request) {
    (void)self;
    size_t n;
    uint8_t *p = copy_bytes(env, request, &n);
    query q;
    jbyteArray out = !p ? NULL
        : parse_query(p, n, &q) ? error_reply(env, p, &q, RCODE_SERVFAIL, -1) : (*env)->NewByteArray(env, 0);
    free(p);
    return out;
}

JNIEXPORT jint JNICALL FN(actionReply)(JNIEnv *env, jobject self) { (void)env, (void)self; return ACTION_REPLY; }
JNIEXPORT jint JNICALL FN(actionDrop)(JNIEnv *env, jobject self) { (void)env, (void)self; return ACTION_DROP; }
JNIEXPORT jint JNICALL FN(actionForward)(JNIEnv *env, jobject self) { (void)env, (void)self; return ACTION_FORWARD; }
