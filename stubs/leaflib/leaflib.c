/*
 * Stand-in for the native credential library that WlTransaction loads with
 * System.loadLibrary("leaflib"). The real library is the maker's and no
 * registry serves it; this one runs a plain protocol of its own, so that each
 * branch of WlTransaction can happen. Every answer is computed from the
 * credential (cp, kmd, dUid) and the reader's messages.
 *
 * tag(x) is FNV-1a 32 over kmd and then x, written big-endian.
 *   credential -> reader  HELLO  01 seq(4) dUid
 *   reader -> credential  AUTH   02 tag(HELLO)(4) nonce(1 or more)  state 1
 *   credential -> reader  CRED   03 cp tag(nonce cp)(4)
 *   reader -> credential  DONE   04 metadata(4)                     state 3
 * Over NFC the reader opens with the SELECT of AID F222222222 and gets
 * HELLO 90 00; AUTH is answered with CRED 90 00; DONE completes.
 * The certificate is seq(4) tag(cp nonce metadata)(4), or -1 before DONE. seq
 * then goes up by one and is kept for the next transaction unless clearSequence
 * is 1.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define MTU 420

static int mode = -1; /* -1 none started, 0 BLE central, 1 NFC card */
static int state, turn; /* turn: 0 HELLO, 1 awaits AUTH, 2 CRED, 3 awaits DONE */
static uint32_t seq;
static uint8_t cp[MTU], kmd[MTU], duid[MTU], nonce[MTU], hello[MTU], meta[4], cert[8];
static int cpLen, kmdLen, duidLen, nonceLen, helloLen;

static uint32_t fnv(uint32_t h, const uint8_t *p, int n) {
    while (n-- > 0)
        h = (h ^ *p++) * 16777619u;
    return h;
}

static uint32_t tag(const uint8_t *a, int an, const uint8_t *b, int bn, const uint8_t *c, int cn) {
    return fnv(fnv(fnv(fnv(2166136261u, kmd, kmdLen), a, an), b, bn), c, cn);
}

static void put32(uint8_t *out, uint32_t v) {
    out[0] = v >> 24; out[1] = v >> 16; out[2] = v >> 8; out[3] = v;
}

/* Writes the credential's next message; 0 once complete, -1 out of turn. */
static int next(uint8_t *out) {
    int n;
    if (state == 3)
        return 0;
    if (turn == 0 && 5 + duidLen <= MTU) {
        out[0] = 1;
        put32(out + 1, seq);
        memcpy(out + 5, duid, duidLen);
        n = helloLen = 5 + duidLen;
        memcpy(hello, out, n);
    } else if (turn == 2 && 5 + cpLen <= MTU) {
        out[0] = 3;
        memcpy(out + 1, cp, cpLen);
        put32(out + 1 + cpLen, tag(nonce, nonceLen, cp, cpLen, 0, 0));
        n = 5 + cpLen;
    } else
        return -1;
    turn++;
    return n;
}

/* Takes the reader's reply; -1 when out of turn or malformed, -2 when its tag is wrong. */
static int handle(const uint8_t *msg, int len) {
    uint8_t t[4];
    if (turn == 1 && len > 5 && msg[0] == 2) {
        put32(t, tag(hello, helloLen, 0, 0, 0, 0));
        if (memcmp(t, msg + 1, 4) != 0)
            return -2;
        nonceLen = len - 5;
        memcpy(nonce, msg + 5, nonceLen);
        state = 1;
    } else if (turn == 3 && len == 5 && msg[0] == 4) {
        memcpy(meta, msg + 1, 4);
        put32(cert, seq);
        put32(cert + 4, tag(cp, cpLen, nonce, nonceLen, meta, 4));
        seq++;
        state = 3;
    } else
        return -1;
    turn++;
    return 0;
}

static int readArray(JNIEnv *env, jbyteArray in, jint len, uint8_t *out) {
    if (len < 0 || len > MTU || len > (*env)->GetArrayLength(env, in))
        return -1;
    (*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *) out);
    return len;
}

JNIEXPORT void JNICALL Java_com_galvavel_leafble_WlTransaction_startTransaction(JNIEnv *env, jobject self,
        jboolean useNfc, jbyteArray jcp, jint jcpLength, jbyteArray jkmd, jbyteArray jduid, jint clearSequence) {
    mode = -1;
    memset(meta, 0, sizeof meta);
    cpLen = readArray(env, jcp, jcpLength, cp);
    kmdLen = readArray(env, jkmd, (*env)->GetArrayLength(env, jkmd), kmd);
    duidLen = readArray(env, jduid, (*env)->GetArrayLength(env, jduid), duid);
    if (cpLen < 0 || kmdLen < 0 || duidLen < 0)
        return;
    if (clearSequence == 1)
        seq = 0;
    state = turn = 0;
    mode = useNfc ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_galvavel_leafble_WlTransaction_centralNextMessage(JNIEnv *env, jobject self, jbyteArray msg) {
    uint8_t out[MTU];
    int n;
    if (mode != 0 || (*env)->GetArrayLength(env, msg) < MTU)
        return -1;
    n = next(out);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, msg, 0, n, (jbyte *) out);
    return n;
}

JNIEXPORT jint JNICALL Java_com_galvavel_leafble_WlTransaction_centralHandleMessage(JNIEnv *env, jobject self, jbyteArray msg, jint length) {
    uint8_t in[MTU];
    if (mode != 0 || readArray(env, msg, length, in) < 0)
        return -1;
    return handle(in, length);
}

JNIEXPORT jint JNICALL Java_com_galvavel_leafble_WlTransaction_nfcSlaveTranseive(JNIEnv *env, jobject self, jbyteArray rspOut, jbyteArray cmd, jint length) {
    static const uint8_t select[] = {0x00, 0xA4, 0x04, 0x00, 0x05, 0xF2, 0x22, 0x22, 0x22, 0x22};
    uint8_t in[MTU], out[MTU];
    int n;
    if (mode != 1 || readArray(env, cmd, length, in) < 0 || (*env)->GetArrayLength(env, rspOut) < MTU)
        return -1;
    if (state == 3)
        return 0;
    if (turn == 0 ? length < 10 || memcmp(in, select, 10) != 0 : handle(in, length) < 0)
        return -1;
    if (state == 3)
        return 0;
    n = next(out);
    if (n < 0 || n > MTU - 2)
        return -1;
    out[n++] = 0x90;
    out[n++] = 0x00;
    (*env)->SetByteArrayRegion(env, rspOut, 0, n, (jbyte *) out);
    return n;
}

JNIEXPORT jint JNICALL Java_com_galvavel_leafble_WlTransaction_getTransactionCert(JNIEnv *env, jobject self, jbyteArray tc) {
    if (mode < 0 || state != 3 || (*env)->GetArrayLength(env, tc) < (jint) sizeof cert)
        return -1;
    (*env)->SetByteArrayRegion(env, tc, 0, sizeof cert, (jbyte *) cert);
    return sizeof cert;
}

JNIEXPORT jint JNICALL Java_com_galvavel_leafble_WlTransaction_getState(JNIEnv *env, jobject self) {
    return mode < 0 ? 0 : state;
}

JNIEXPORT void JNICALL Java_com_galvavel_leafble_WlTransaction_getMetadata(JNIEnv *env, jobject self, jbyteArray metadata) {
    if ((*env)->GetArrayLength(env, metadata) >= 4)
        (*env)->SetByteArrayRegion(env, metadata, 0, 4, (jbyte *) meta);
}
