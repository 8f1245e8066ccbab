/*
 * Stand-in for the meter vendor's native library "terumo-lib" (JNI), which the vendor does not
 * ship in source. It builds the NFC-F commands of BloodGlucoseCmd and parses the meter's answers
 * for BloodGlucoseMeter, in the FeliCa-like frame format below. The meter stand-in
 * (stubs/java/com/belvirio/stubs/meter/MeterTag.java) answers in the same format.
 *
 * IDm (8 bytes, the tag id)
 *   [0..1] maker code 0x0E 0x5A (anything else: isTerumo false)
 *   [2]    model 0x47, a blood glucose meter (anything else: isGlucoseMeter false)
 *   [3..7] unit number
 *
 * Commands (reader -> meter); multi-byte numbers are big-endian unless noted
 *   Polling  [0x06, 0x00, 0x88, 0xB4 (system code), 0x01 (request: system code), 0x00 (timeslot)]
 *     reply  [0x14, 0x01, IDm(8), PMm(8), 0x88, 0xB4]; no reply (timeout) to another system code
 *   Read     [0x10, 0x06, IDm(8), 0x01, 0x0B, 0x10 (service 0x100B, little-endian), 0x01, 0x80, 0x00]
 *     reply  the answer frame (below) to the latest write
 *   Write    [0x20, 0x08, IDm(8), 0x01, 0x09, 0x10 (service 0x1009, little-endian), 0x01, 0x80, 0x00,
 *             block(16)], block = [command code, packet sequence 0..7, args..., zero padding]
 *     reply  [0x0C, 0x09, IDm(8), status1, status2]; the meter runs the command and keeps its answer
 *   A meter ignores (does not answer) a read or write whose IDm is not its own.
 *
 *   command codes and args:
 *     0x01 register        starts a session; answers the latest reading and the serial
 *     0x02 read all        answers the first history frame
 *     0x03 ack             same sequence as the read all; answers the next history frame
 *     0x04 clear history   answers [count of erased records (2)] and empties the history
 *     0x05 write clock     args [clock (4)]: seconds since 2000-01-01 00:00, every month counted
 *                          as 31 days, plus 1 (BloodGlucoseCmd.encodeMeasureDate); echoes it back
 *     0x06 release         ends the session; empty answer
 *   Register accepts any sequence; every later numbered command must carry the previous one + 1
 *   (mod 8) and the ack the same as the read all; commands other than register need a session.
 *
 * Answer frame (the reply to Read), 13 + 16 * blocks bytes:
 *   [0] length  [1] 0x07  [2..9] IDm  [10] status1  [11] status2  [12] blocks
 *   [13] command code answered  [14] its packet sequence
 *   [15] flags (high nibble; 0x10 = next: more frames follow, send an ack) | size bits 11..8
 *   [16] size bits 7..0   [17..17+size) payload (at most 192 bytes), then zero padding
 *   status1 0x00 = success; otherwise 0x01 with status2: 0x01 no session, 0x02 wrong sequence,
 *   0x03 unknown command, 0x04 no more frames (ack after the last), 0x05 nothing to answer yet.
 *
 * Register payload
 *   [0..1] value mg/dL  [2] marking  [3] error  [4..7] measure time (clock encoding above)
 *   [8] serial length n  [9..9+n) serial, ASCII
 *
 * Read all payload: the payloads of all frames joined form one history buffer
 *   [0] format 0x01  [1..2] count of records  [3..6] base time in minutes (below)
 *   [7..] entries, the highest set bit of the first byte gives the kind:
 *     0x80 full, 5 bytes:  [0x80 | value bits 9..8, value bits 7..0, offset (3)]
 *                          time = base + offset
 *     0x40 short, 3 bytes: [0x40 | value bits 9..4, value bits 3..0 << 4 | delta bits 11..8,
 *                          delta bits 7..0]   time = previous record's time + delta
 *     0x20 mid, 4 bytes:   [0x20 | value bits 9..5, value bits 4..0 << 3 | delta bits 18..16,
 *                          delta bits 15..8, delta bits 7..0]   time = previous time + delta
 *     0x10 marker, 1 byte: an event mark (low nibble: kind, 0x1 = clock set), not a record
 *     0x00 ends the entries
 *   Times here are minutes since 2000-01-01 00:00, every month counted as 31 days. Records are
 *   numbered from 1 in order.
 */
#include <jni.h>
#include <string.h>

#define MAKER_0 0x0E
#define MAKER_1 0x5A
#define MODEL_GLUCOSE_METER 0x47

#define SYSTEM_CODE_HI 0x88
#define SYSTEM_CODE_LO 0xB4
#define READ_SERVICE 0x100B
#define WRITE_SERVICE 0x1009

#define CMD_REGISTER 0x01
#define CMD_READ_ALL 0x02
#define CMD_ACK 0x03
#define CMD_CLEAR_HISTORY 0x04
#define CMD_WRITE_CLOCK 0x05
#define CMD_RELEASE 0x06

#define FLAG_NEXT 0x10
#define HEAD_SIZE 17
#define HISTORY_HEAD_SIZE 7
#define YEAR_BASE 2000

static jbyteArray new_array(JNIEnv *env, const unsigned char *buf, int len)
{
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (arr != NULL) {
        (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) buf);
    }
    return arr;
}

/* Copies the IDm into out[8]; a missing or short id leaves zeros. */
static void copy_idm(JNIEnv *env, jbyteArray idm, unsigned char *out)
{
    memset(out, 0, 8);
    if (idm != NULL) {
        jsize len = (*env)->GetArrayLength(env, idm);
        (*env)->GetByteArrayRegion(env, idm, 0, len < 8 ? len : 8, (jbyte *) out);
    }
}

/* [len, code, IDm, 1 service (little-endian), 1 block element 0x80 0x00], 16 bytes. */
static int put_head(JNIEnv *env, unsigned char *buf, int code, jbyteArray idm, int service)
{
    buf[1] = (unsigned char) code;
    copy_idm(env, idm, buf + 2);
    buf[10] = 0x01;
    buf[11] = (unsigned char) (service & 0xFF);
    buf[12] = (unsigned char) (service >> 8);
    buf[13] = 0x01;
    buf[14] = 0x80;
    buf[15] = 0x00;
    return 16;
}

static jbyteArray write_cmd(JNIEnv *env, jbyteArray idm, int command, int sequence,
                            const unsigned char *args, int argLen)
{
    unsigned char buf[32];
    memset(buf, 0, sizeof(buf));
    put_head(env, buf, 0x08, idm, WRITE_SERVICE);
    buf[0] = sizeof(buf);
    buf[16] = (unsigned char) command;
    buf[17] = (unsigned char) (sequence & 0x07);
    if (argLen > 0) {
        memcpy(buf + 18, args, argLen);
    }
    return new_array(env, buf, sizeof(buf));
}

/* Reads a byte array into buf (at most cap bytes); returns the array's length, -1 for null. */
static int read_array(JNIEnv *env, jbyteArray arr, unsigned char *buf, int cap)
{
    int len;
    if (arr == NULL) return -1;
    len = (*env)->GetArrayLength(env, arr);
    (*env)->GetByteArrayRegion(env, arr, 0, len < cap ? len : cap, (jbyte *) buf);
    return len;
}

static int success(const unsigned char *res, int len)
{
    int size;
    if (len < HEAD_SIZE || res[0] != len || res[1] != 0x07) return 0;
    if (res[10] != 0 || res[11] != 0) return 0;
    size = ((res[15] & 0x0F) << 8) | res[16];
    return HEAD_SIZE + size <= len;
}

/* Clock encoding (seconds, 31-day months, plus 1) into y, month 0-11, d, h, m, s. */
static void decode_seconds(unsigned long t, int *f)
{
    t = t > 0 ? t - 1 : 0;
    f[5] = (int) (t % 60); t /= 60;
    f[4] = (int) (t % 60); t /= 60;
    f[3] = (int) (t % 24); t /= 24;
    f[2] = (int) (t % 31) + 1; t /= 31;
    f[1] = (int) (t % 12); t /= 12;
    f[0] = (int) t + YEAR_BASE;
}

/* Minutes since 2000 (31-day months) into y, month 0-11, d, h, m, s. */
static void decode_minutes(unsigned long t, int *f)
{
    decode_seconds(t * 60 + 1, f);
}

static unsigned long be32(const unsigned char *p)
{
    return ((unsigned long) p[0] << 24) | ((unsigned long) p[1] << 16)
            | ((unsigned long) p[2] << 8) | p[3];
}

static int set_int(JNIEnv *env, jobject obj, const char *name, int value)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "(I)V");
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) return 0;
    (*env)->CallVoidMethod(env, obj, m, value);
    return !(*env)->ExceptionCheck(env);
}

static int set_time(JNIEnv *env, jobject obj, const int *f)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, "setmMeasureTime", "(IIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) return 0;
    (*env)->CallVoidMethod(env, obj, m, f[0], f[1], f[2], f[3], f[4], f[5]);
    return !(*env)->ExceptionCheck(env);
}

/* ---- BloodGlucoseCmd ---- */

JNIEXPORT jbyteArray JNICALL
Java_com_belvirio_terumo_BloodGlucoseMeter_BloodGlucoseCmd_getPollingCmd(JNIEnv *env, jobject thiz)
{
    const unsigned char buf[6] = { 0x06, 0x00, SYSTEM_CODE_HI, SYSTEM_CODE_LO, 0x01, 0x00 };
    (void) thiz;
    return new_array(env, buf, sizeof(buf));
}

JNIEXPORT jbyteArray JNICALL
Java_com_belvirio_terumo_BloodGlucoseMeter_BloodGlucoseCmd_getReadCmd(JNIEnv *env, jobject thiz,
                                                                    jbyteArray idm)
{
    unsigned char buf[16];
    (void) thiz;
    buf[0] = (unsigned char) put_head(env, buf, 0x06, idm, READ_SERVICE);
    return new_array(env, buf, sizeof(buf));
}

JNIEXPORT jbyteArray JNICALL
Java_com_belvirio_terumo_BloodGlucoseMeter_BloodGlucoseCmd_getRegisterCmd(JNIEnv *env, jobject thiz,
                                                                        jbyteArray idm, jint seq)
{
    (void) thiz;
    return write_cmd(env, idm, CMD_REGISTER, seq, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_belvirio_terumo_BloodGlucoseMeter_BloodGlucoseCmd_getReadAllDataCmd(JNIEnv *env,
                                                                           jobject thiz,
                                                                           jbyteArray idm, jint seq)
{
    (void) thiz;
    return write_cmd(env, idm, CMD_READ_ALL, seq, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_belvirio_terumo_BloodGlucoseMeter_BloodGlucoseCmd_getAckRequestCmd(JNIEnv *env,
                                                                          jobject thiz,
                                                                          jbyteArray idm, jint seq)
{
    (void) thiz;
    return write_cmd(env, idm, CMD_ACK, seq, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_belvirio_terumo_BloodGlucoseMeter_BloodGlucoseCmd_getClearHistoryCmd(JNIEnv *env,
                                                                            jobject thiz,
                                                                            jbyteArray idm,
                                                                            jint seq)
{
    (void) thiz;
    return write_cmd(env, idm, CMD_CLEAR_HISTORY, seq, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_belvirio_terumo_BloodGlucoseMeter_BloodGlucoseCmd_getWriteClockCmd(JNIEnv *env,
                                                                          jobject thiz,
                                                                          jbyteArray idm, jint seq,
                                                                          jint date)
{
    unsigned long d = (unsigned long) (unsigned int) date;
    unsigned char args[4];
    (void) thiz;
    args[0] = (unsigned char) (d >> 24);
    args[1] = (unsigned char) (d >> 16);
    args[2] = (unsigned char) (d >> 8);
    args[3] = (unsigned char) d;
    return write_cmd(env, idm, CMD_WRITE_CLOCK, seq, args, sizeof(args));
}

JNIEXPORT jbyteArray JNICALL
Java_com_belvirio_terumo_BloodGlucoseMeter_BloodGlucoseCmd_getReleaseCmd(JNIEnv *env, jobject thiz,
                                                                       jbyteArray idm, jint seq)
{
    (void) thiz;
    return write_cmd(env, idm, CMD_RELEASE, seq, NULL, 0);
}

/* ---- BloodGlucoseMeter ---- */

JNIEXPORT jboolean JNICALL
Java_com_belvirio_terumo_BloodGlucoseMeter_BloodGlucoseMeter_isTerumo(JNIEnv *env, jobject thiz,
                                                                    jbyteArray idm)
{
    unsigned char buf[8];
    (void) thiz;
    if (read_array(env, idm, buf, sizeof(buf)) < 8) return JNI_FALSE;
    return buf[0] == MAKER_0 && buf[1] == MAKER_1 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_belvirio_terumo_BloodGlucoseMeter_BloodGlucoseMeter_isGlucoseMeter(JNIEnv *env,
                                                                          jobject thiz,
                                                                          jbyteArray idm)
{
    unsigned char buf[8];
    (void) thiz;
    if (read_array(env, idm, buf, sizeof(buf)) < 8) return JNI_FALSE;
    return buf[2] == MODEL_GLUCOSE_METER ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_belvirio_terumo_BloodGlucoseMeter_BloodGlucoseMeter_isSuccess(JNIEnv *env, jclass cls,
                                                                     jbyteArray data)
{
    unsigned char buf[HEAD_SIZE];
    (void) cls;
    return success(buf, read_array(env, data, buf, sizeof(buf))) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_belvirio_terumo_BloodGlucoseMeter_BloodGlucoseMeter_isNext(JNIEnv *env, jclass cls,
                                                                  jbyteArray data)
{
    unsigned char buf[HEAD_SIZE];
    (void) cls;
    if (!success(buf, read_array(env, data, buf, sizeof(buf)))) return JNI_FALSE;
    return (buf[15] & FLAG_NEXT) ? JNI_TRUE : JNI_FALSE;
}

/* Fills data from a register answer; anything else (a failed or empty read) leaves it alone. */
JNIEXPORT void JNICALL
Java_com_belvirio_terumo_BloodGlucoseMeter_BloodGlucoseMeter_parseRegisterRes(JNIEnv *env,
                                                                            jobject thiz,
                                                                            jobject data,
                                                                            jbyteArray res)
{
    unsigned char buf[256];
    char serial[256];
    const unsigned char *p = buf + HEAD_SIZE;
    int len, size, n, i, f[6];
    jclass cls;
    jmethodID m;
    jstring str;
    (void) thiz;

    if (data == NULL) return;
    len = read_array(env, res, buf, sizeof(buf));
    if (len > (int) sizeof(buf) || !success(buf, len) || buf[13] != CMD_REGISTER) return;
    size = ((buf[15] & 0x0F) << 8) | buf[16];
    if (size < 9 || 9 + p[8] > size) return;

    if (!set_int(env, data, "setValue", (p[0] << 8) | p[1])) return;
    if (!set_int(env, data, "setMarking", p[2])) return;
    if (!set_int(env, data, "setError", p[3])) return;
    decode_seconds(be32(p + 4), f);
    if (!set_time(env, data, f)) return;

    n = p[8];
    for (i = 0; i < n; i++) {
        /* Keeps the string plain ASCII, which is also valid modified UTF-8. */
        serial[i] = (p[9 + i] >= 0x20 && p[9 + i] < 0x7F) ? (char) p[9 + i] : '?';
    }
    serial[n] = '\0';
    str = (*env)->NewStringUTF(env, serial);
    if (str == NULL) return;
    cls = (*env)->GetObjectClass(env, data);
    m = (*env)->GetMethodID(env, cls, "setDeviceId", "(Ljava/lang/String;)V");
    if (m != NULL) {
        (*env)->CallVoidMethod(env, data, m, str);
    }
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, str);
}

/*
 * res is the joined history buffer (BloodGlucoseMeter.countAndConcatenate). Walks the entries as
 * countAndConcatenate counts them and fills one element of datas per counted entry.
 */
JNIEXPORT void JNICALL
Java_com_belvirio_terumo_BloodGlucoseMeter_BloodGlucoseMeter_parseReadAllDataRes(JNIEnv *env,
                                                                               jobject thiz,
                                                                               jobjectArray datas,
                                                                               jbyteArray res)
{
    jbyte *raw;
    const unsigned char *b;
    int len, count, i, n = 0, value, f[6];
    unsigned long base, time = 0, delta;
    (void) thiz;

    if (datas == NULL || res == NULL) return;
    count = (*env)->GetArrayLength(env, datas);
    len = (*env)->GetArrayLength(env, res);
    if (count == 0 || len < HISTORY_HEAD_SIZE) return;
    raw = (*env)->GetByteArrayElements(env, res, NULL);
    if (raw == NULL) return;
    b = (const unsigned char *) raw;
    base = be32(b + 3);

    for (i = HISTORY_HEAD_SIZE; i < len && n < count;) {
        jobject data;
        if (b[i] & 0x80) {
            if (i + 5 > len) break;
            value = ((b[i] & 0x03) << 8) | b[i + 1];
            time = base + (((unsigned long) b[i + 2] << 16) | (b[i + 3] << 8) | b[i + 4]);
            i += 5;
        } else if (b[i] & 0x40) {
            if (i + 3 > len) break;
            value = ((b[i] & 0x3F) << 4) | (b[i + 1] >> 4);
            delta = ((b[i + 1] & 0x0F) << 8) | b[i + 2];
            time += delta;
            i += 3;
        } else if (b[i] & 0x20) {
            if (i + 4 > len) break;
            value = ((b[i] & 0x1F) << 5) | (b[i + 1] >> 3);
            delta = ((unsigned long) (b[i + 1] & 0x07) << 16) | (b[i + 2] << 8) | b[i + 3];
            time += delta;
            i += 4;
        } else if (b[i] & 0x10) {
            i += 1;
            continue;
        } else {
            break;
        }

        data = (*env)->GetObjectArrayElement(env, datas, n);
        n++;
        if (data == NULL) {
            if ((*env)->ExceptionCheck(env)) break;
            continue;
        }
        decode_minutes(time, f);
        if (!set_int(env, data, "setDataNum", n) || !set_int(env, data, "setValue", value)
                || !set_time(env, data, f)) {
            (*env)->DeleteLocalRef(env, data);
            break;
        }
        (*env)->DeleteLocalRef(env, data);
    }
    (*env)->ReleaseByteArrayElements(env, res, raw, JNI_ABORT);
}
