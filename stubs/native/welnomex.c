/*
 * Stand-in for the probe's native library libwelnomex, which can't be had.
 *
 * It holds every native method of ProbeSystem, ProbeUtils, ThreadManager,
 * EventAgent, NetworkAgent and the command agent. Figures come from the OS
 * (times and CPU times in microseconds). Each event call writes one line naming
 * the call and its arguments to the file named by the system property
 * am.probe.stdout (appending), else to standard output; an end line carries the
 * microseconds since the matching begin on the same thread.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <sys/syscall.h>
#include <time.h>
#include <unistd.h>

/* ---------------------------------------------------------------- output */

typedef struct {
    char buf[16384];
    size_t len;
} line_t;

static pthread_mutex_t out_lock = PTHREAD_MUTEX_INITIALIZER;

static void put(line_t *l, const char *fmt, ...)
{
    va_list ap;
    if (l->len >= sizeof(l->buf) - 1)
        return;
    va_start(ap, fmt);
    int n = vsnprintf(l->buf + l->len, sizeof(l->buf) - l->len, fmt, ap);
    va_end(ap);
    if (n > 0)
        l->len += (size_t)n;
    if (l->len >= sizeof(l->buf))
        l->len = sizeof(l->buf) - 1;
}

static void put_str(JNIEnv *env, line_t *l, jstring s)
{
    if (s == NULL) {
        put(l, "null");
        return;
    }
    /* one line a call: line breaks and tabs are written escaped */
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    put(l, "\"");
    for (const char *c = utf; *c; c++)
        put(l, *c == '\n' ? "\\n" : *c == '\t' ? "\\t" : *c == '\r' ? "\\r" : "%c", *c);
    put(l, "\"");
    (*env)->ReleaseStringUTFChars(env, s, utf);
}

/* The value of a Java system property, copied into buf; NULL when unset. */
static char *system_property(JNIEnv *env, const char *name, char *buf, size_t size)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, get, key);
    if (value == NULL)
        return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buf, size, "%s", utf);
    (*env)->ReleaseStringUTFChars(env, value, utf);
    return buf;
}

static void emit(JNIEnv *env, line_t *l)
{
    char path[4096];
    FILE *out = NULL;
    if (system_property(env, "am.probe.stdout", path, sizeof(path)) != NULL)
        out = fopen(path, "a");
    pthread_mutex_lock(&out_lock);
    fprintf(out ? out : stdout, "%s\n", l->buf);
    fflush(out ? out : stdout);
    pthread_mutex_unlock(&out_lock);
    if (out)
        fclose(out);
}

/* ----------------------------------------------------------------- clocks */

static jlong micros(clockid_t clock)
{
    struct timespec ts;
    clock_gettime(clock, &ts);
    return (jlong)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

enum { K_SQL, K_JCA, K_JMS, K_MAIL, K_JNDI, K_MQ, K_EJB, K_GPS, K_JDO, K_COUNT };

static __thread jlong begin_at[K_COUNT];

static void begin_line(line_t *l, int kind, const char *name)
{
    begin_at[kind] = micros(CLOCK_MONOTONIC);
    l->len = 0;
    put(l, "%s(", name);
}

static void end_line(line_t *l, const char *name)
{
    l->len = 0;
    put(l, "%s(", name);
}

static void close_end(JNIEnv *env, line_t *l, int kind)
{
    put(l, ") %lldus", (long long)(micros(CLOCK_MONOTONIC) - begin_at[kind]));
    emit(env, l);
}

static void close_begin(JNIEnv *env, line_t *l)
{
    put(l, ")");
    emit(env, l);
}

/* Events whose arguments are strings: SQL, JCA, mail, JNDI, EJB, JDO. */
static void event(JNIEnv *env, int kind, int end, const char *name, int n, jstring *args)
{
    line_t l;
    if (end)
        end_line(&l, name);
    else
        begin_line(&l, kind, name);
    for (int i = 0; i < n; i++) {
        if (i)
            put(&l, ", ");
        put_str(env, &l, args[i]);
    }
    if (end)
        close_end(env, &l, kind);
    else
        close_begin(env, &l);
}

static void event3(JNIEnv *env, int kind, int end, const char *name, jstring a, jstring b, jstring c)
{
    jstring args[] = { a, b, c };
    event(env, kind, end, name, 3, args);
}

/* ------------------------------------------------------------ ProbeSystem */

static int read_proc_stat(unsigned long long *busy, unsigned long long *total)
{
    unsigned long long v[8] = {0};
    FILE *f = fopen("/proc/stat", "r");
    if (f == NULL)
        return 0;
    int n = fscanf(f, "cpu %llu %llu %llu %llu %llu %llu %llu %llu",
                   &v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7]);
    fclose(f);
    if (n < 4)
        return 0;
    *total = 0;
    for (int i = 0; i < 8; i++)
        *total += v[i];
    *busy = *total - v[3] - v[4];
    return 1;
}

static unsigned long long last_busy, last_total;

JNIEXPORT jdouble JNICALL Java_com_welnomex_probe_ProbeSystem_nativeUpdatePlatformCPU(JNIEnv *env, jclass cls)
{
    unsigned long long busy, total;
    if (!read_proc_stat(&busy, &total))
        return -1;
    double pct = total == last_total ? 0.0
                 : 100.0 * (double)(busy - last_busy) / (double)(total - last_total);
    last_busy = busy;
    last_total = total;
    return pct;
}

JNIEXPORT jlong JNICALL Java_com_welnomex_probe_ProbeSystem_nativeUpdatePlatformCPUTime(JNIEnv *env, jclass cls)
{
    unsigned long long busy, total;
    if (!read_proc_stat(&busy, &total))
        return -1;
    return (jlong)(busy * 1000000ULL / (unsigned long long)sysconf(_SC_CLK_TCK));
}

static jlong process_cpu_micros(void)
{
    struct rusage ru;
    getrusage(RUSAGE_SELF, &ru);
    return (jlong)(ru.ru_utime.tv_sec + ru.ru_stime.tv_sec) * 1000000
           + ru.ru_utime.tv_usec + ru.ru_stime.tv_usec;
}

static jlong last_proc_cpu, last_proc_wall;

JNIEXPORT jdouble JNICALL Java_com_welnomex_probe_ProbeSystem_nativeUpdateAppServerCPU(JNIEnv *env, jclass cls)
{
    jlong cpu = process_cpu_micros();
    jlong wall = micros(CLOCK_MONOTONIC);
    double pct = 0.0;
    if (last_proc_wall != 0 && wall > last_proc_wall)
        pct = 100.0 * (double)(cpu - last_proc_cpu)
              / ((double)(wall - last_proc_wall) * (double)sysconf(_SC_NPROCESSORS_ONLN));
    last_proc_cpu = cpu;
    last_proc_wall = wall;
    return pct;
}

JNIEXPORT jlong JNICALL Java_com_welnomex_probe_ProbeSystem_nativeUpdateAppServerCPUTime(JNIEnv *env, jclass cls)
{
    return process_cpu_micros();
}

JNIEXPORT jlong JNICALL Java_com_welnomex_probe_ProbeSystem_nativeGetCurrentThreadCPUTime(JNIEnv *env, jclass cls)
{
    return micros(CLOCK_THREAD_CPUTIME_ID);
}

JNIEXPORT jint JNICALL Java_com_welnomex_probe_ProbeSystem_nativeGetCurrentThreadID(JNIEnv *env, jclass cls)
{
    return (jint)syscall(SYS_gettid);
}

JNIEXPORT jlong JNICALL Java_com_welnomex_probe_ProbeSystem_nativeGetTimeMicroSeconds(JNIEnv *env, jclass cls)
{
    return micros(CLOCK_REALTIME);
}

JNIEXPORT jint JNICALL Java_com_welnomex_probe_ProbeSystem_getProcessId(JNIEnv *env, jclass cls)
{
    return (jint)getpid();
}

JNIEXPORT jobjectArray JNICALL Java_com_welnomex_probe_ProbeSystem_getArgumentVector(JNIEnv *env, jclass cls)
{
    char buf[65536];
    size_t len = 0;
    FILE *f = fopen("/proc/self/cmdline", "r");
    if (f != NULL) {
        len = fread(buf, 1, sizeof(buf) - 1, f);
        fclose(f);
    }
    buf[len] = '\0';
    int count = 0;
    for (size_t i = 0; i < len; i++)
        if (buf[i] == '\0')
            count++;
    jobjectArray argv = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    size_t start = 0;
    for (int i = 0; i < count; i++) {
        jstring arg = (*env)->NewStringUTF(env, buf + start);
        (*env)->SetObjectArrayElement(env, argv, i, arg);
        (*env)->DeleteLocalRef(env, arg);
        start += strlen(buf + start) + 1;
    }
    return argv;
}

/* "key : value" of /proc/cpuinfo's first processor, copied into buf. */
static int cpuinfo(const char *key, char *buf, size_t size)
{
    char line[512];
    int found = 0;
    FILE *f = fopen("/proc/cpuinfo", "r");
    if (f == NULL)
        return 0;
    while (!found && fgets(line, sizeof(line), f) != NULL) {
        char *colon = strchr(line, ':');
        if (colon == NULL || strncmp(line, key, strlen(key)) != 0)
            continue;
        char *value = colon + 1;
        while (*value == ' ')
            value++;
        value[strcspn(value, "\n")] = '\0';
        snprintf(buf, size, "%s", value);
        found = 1;
    }
    fclose(f);
    return found;
}

JNIEXPORT jboolean JNICALL Java_com_welnomex_probe_ProbeSystem_initializeProbe(JNIEnv *env, jclass cls)
{
    char type[256] = "unknown";
    char mhz[64] = "0";
    cpuinfo("model name", type, sizeof(type));
    cpuinfo("cpu MHz", mhz, sizeof(mhz));

    (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "numberOfCPUs", "I"),
                              (jint)sysconf(_SC_NPROCESSORS_CONF));
    (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "numberOnline", "I"),
                              (jint)sysconf(_SC_NPROCESSORS_ONLN));
    (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "cpuSpeed", "I"),
                              (jint)atof(mhz));
    (*env)->SetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, "cpuType", "Ljava/lang/String;"),
                                 (*env)->NewStringUTF(env, type));
    (*env)->SetStaticLongField(env, cls, (*env)->GetStaticFieldID(env, cls, "totalMemory", "J"),
                               (jlong)sysconf(_SC_PHYS_PAGES) * (jlong)sysconf(_SC_PAGESIZE));
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeSystem_stopNative(JNIEnv *env, jclass cls)
{
}

static jint sampling_rates[4];
static jint sampling_use_default;

JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeSystem_setNativeSamplingRates(JNIEnv *env, jclass cls,
                                                                                  jintArray rates, jint useDefault)
{
    line_t l = { .len = 0 };
    jsize n = (*env)->GetArrayLength(env, rates);
    if (n > 4)
        n = 4;
    (*env)->GetIntArrayRegion(env, rates, 0, n, sampling_rates);
    sampling_use_default = useDefault;
    put(&l, "setNativeSamplingRates(");
    for (jsize i = 0; i < n; i++)
        put(&l, i ? ", %d" : "%d", sampling_rates[i]);
    put(&l, ") useDefault=%d", sampling_use_default);
    emit(env, &l);
}

/* ------------------------------------------------------------- ProbeUtils */

#define EVENT2(jname, kind, end, label) \
    JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeUtils_##jname(JNIEnv *env, jclass cls, jstring a, jstring b) \
    { jstring args[] = { a, b }; event(env, kind, end, label, 2, args); }

EVENT2(beginNativeSQLRequest, K_SQL, 0, "beginSQLRequest")
EVENT2(endNativeSQLRequest, K_SQL, 1, "endSQLRequest")
EVENT2(beginNativeJCARequest, K_JCA, 0, "beginJCARequest")
EVENT2(endNativeJCARequest, K_JCA, 1, "endJCARequest")
EVENT2(beginNativeMailRequest, K_MAIL, 0, "beginMailRequest")
EVENT2(endNativeMailRequest, K_MAIL, 1, "endMailRequest")
EVENT2(beginNativeJNDIRequest, K_JNDI, 0, "beginJNDIRequest")
EVENT2(endNativeJNDIRequest, K_JNDI, 1, "endJNDIRequest")

static void jms(JNIEnv *env, int end, jint type, jstring queue, jstring url, jstring selector)
{
    line_t l;
    if (end)
        end_line(&l, "endJMSRequest");
    else
        begin_line(&l, K_JMS, "beginJMSRequest");
    put(&l, "%d, ", type);
    put_str(env, &l, queue);
    put(&l, ", ");
    put_str(env, &l, url);
    put(&l, ", ");
    put_str(env, &l, selector);
    if (end)
        close_end(env, &l, K_JMS);
    else
        close_begin(env, &l);
}

JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeUtils_beginNativeJMSRequest(JNIEnv *env, jclass cls, jint type,
                                                                                jstring q, jstring u, jstring s)
{
    jms(env, 0, type, q, u, s);
}

JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeUtils_endNativeJMSRequest(JNIEnv *env, jclass cls, jint type,
                                                                              jstring q, jstring u, jstring s)
{
    jms(env, 1, type, q, u, s);
}

JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeUtils_beginNativeMQRequest(JNIEnv *env, jclass cls,
                                                                               jstring mgr, jstring queue, jint type)
{
    line_t l;
    begin_line(&l, K_MQ, "beginMQRequest");
    put_str(env, &l, mgr);
    put(&l, ", ");
    put_str(env, &l, queue);
    put(&l, ", %d", type);
    close_begin(env, &l);
}

JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeUtils_endNativeMQRequest(JNIEnv *env, jclass cls, jstring mgr,
                                                                             jstring queue, jint type,
                                                                             jbyteArray token, jboolean gpsSend)
{
    line_t l;
    end_line(&l, "endMQRequest");
    put_str(env, &l, mgr);
    put(&l, ", ");
    put_str(env, &l, queue);
    put(&l, ", %d, token=", type);
    if (token == NULL) {
        put(&l, "null");
    } else {
        jsize n = (*env)->GetArrayLength(env, token);
        jbyte *bytes = (*env)->GetByteArrayElements(env, token, NULL);
        for (jsize i = 0; i < n; i++)
            put(&l, "%02x", (unsigned char)bytes[i]);
        (*env)->ReleaseByteArrayElements(env, token, bytes, JNI_ABORT);
    }
    put(&l, ", gpsSend=%s", gpsSend ? "true" : "false");
    close_end(env, &l, K_MQ);
}

JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeUtils_sendNativeCTGRecord(JNIEnv *env, jclass cls,
                                                                              jstring gateway, jstring server,
                                                                              jstring prog, jlong snapShotTime,
                                                                              jint count, jlong avgTimeTaken)
{
    line_t l = { .len = 0 };
    put(&l, "sendCTGRecord(");
    put_str(env, &l, gateway);
    put(&l, ", ");
    put_str(env, &l, server);
    put(&l, ", ");
    put_str(env, &l, prog);
    put(&l, ", %lld, count=%d, avg=%lld)", (long long)snapShotTime, count, (long long)avgTimeTaken);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeUtils_sendNativeMQIRecord(JNIEnv *env, jclass cls,
                                                                              jstring mgr, jstring queue,
                                                                              jlong snapShotTime, jbyteArray type,
                                                                              jintArray count, jlongArray avg,
                                                                              jint arrLength)
{
    line_t l = { .len = 0 };
    jbyte *t = (*env)->GetByteArrayElements(env, type, NULL);
    jint *c = (*env)->GetIntArrayElements(env, count, NULL);
    jlong *a = (*env)->GetLongArrayElements(env, avg, NULL);
    put(&l, "sendMQIRecord(");
    put_str(env, &l, mgr);
    put(&l, ", ");
    put_str(env, &l, queue);
    put(&l, ", %lld", (long long)snapShotTime);
    for (jint i = 0; i < arrLength; i++)
        put(&l, ", type=%d count=%d avg=%lld", t[i], c[i], (long long)a[i]);
    put(&l, ")");
    (*env)->ReleaseByteArrayElements(env, type, t, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, count, c, JNI_ABORT);
    (*env)->ReleaseLongArrayElements(env, avg, a, JNI_ABORT);
    emit(env, &l);
}

JNIEXPORT jstring JNICALL Java_com_welnomex_probe_ProbeUtils_getBuildTime(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, __DATE__ " " __TIME__);
}

JNIEXPORT jboolean JNICALL Java_com_welnomex_probe_ProbeUtils_customServiceStart(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeUtils_customServiceShutDown(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeUtils_nativeSendException(JNIEnv *env, jclass cls, jstring ex,
                                                                              jstring cn, jstring mn, jstring st)
{
    line_t l = { .len = 0 };
    put(&l, "sendException(");
    put_str(env, &l, ex);
    put(&l, ", ");
    put_str(env, &l, cn);
    put(&l, ", ");
    put_str(env, &l, mn);
    put(&l, ", ");
    put_str(env, &l, st);
    put(&l, ")");
    emit(env, &l);
}

static long gps_counter;
static __thread long gps_current;

JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeUtils_startNativeGpsInvokeRequest(JNIEnv *env, jclass cls)
{
    line_t l;
    gps_current = __sync_add_and_fetch(&gps_counter, 1);
    begin_line(&l, K_GPS, "startGpsInvokeRequest");
    close_begin(env, &l);
}

JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeUtils_endNativeGpsInvokeRequest(JNIEnv *env, jclass cls)
{
    line_t l;
    end_line(&l, "endGpsInvokeRequest");
    close_end(env, &l, K_GPS);
}

JNIEXPORT jbyteArray JNICALL Java_com_welnomex_probe_ProbeUtils_getNativeGpsToken(JNIEnv *env, jclass cls)
{
    char token[64];
    if (gps_current == 0)
        gps_current = __sync_add_and_fetch(&gps_counter, 1);
    int n = snprintf(token, sizeof(token), "%d.%ld.%ld", (int)getpid(), (long)syscall(SYS_gettid), gps_current);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)token);
    return bytes;
}

JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeUtils_beginNativeJDORequest(JNIEnv *env, jclass cls, jstring a,
                                                                                jstring b, jstring c)
{
    event3(env, K_JDO, 0, "beginJDORequest", a, b, c);
}

JNIEXPORT void JNICALL Java_com_welnomex_probe_ProbeUtils_endNativeJDORequest(JNIEnv *env, jclass cls, jstring a,
                                                                              jstring b, jstring c)
{
    event3(env, K_JDO, 1, "endJDORequest", a, b, c);
}

/* ---------------------------------------------------------- ThreadManager */

JNIEXPORT void JNICALL Java_com_welnomex_probe_ThreadManager_beginNativeEJBReq(JNIEnv *env, jclass cls, jstring a,
                                                                               jstring b, jstring c)
{
    event3(env, K_EJB, 0, "beginEJBRequest", a, b, c);
}

JNIEXPORT void JNICALL Java_com_welnomex_probe_ThreadManager_endNativeEJBReq(JNIEnv *env, jclass cls, jstring a,
                                                                             jstring b, jstring c)
{
    event3(env, K_EJB, 1, "endEJBRequest", a, b, c);
}

/* ------------------------------------------- event and network agents */

/* One thread each: startThread waits until stopThread has been called as often. */
typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t changed;
    long starts;
    long stops;
} agent_t;

static agent_t event_agent = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER, 0, 0 };
static agent_t network_agent = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER, 0, 0 };

static void agent_run(agent_t *a)
{
    pthread_mutex_lock(&a->lock);
    long mine = ++a->starts;
    while (a->stops < mine)
        pthread_cond_wait(&a->changed, &a->lock);
    pthread_mutex_unlock(&a->lock);
}

static void agent_stop(agent_t *a)
{
    pthread_mutex_lock(&a->lock);
    a->stops++;
    pthread_cond_broadcast(&a->changed);
    pthread_mutex_unlock(&a->lock);
}

#define AGENT(cls, countName, agent) \
    JNIEXPORT jint JNICALL Java_com_welnomex_probe_event_##cls##_##countName(JNIEnv *env, jobject self) \
    { return 1; } \
    JNIEXPORT void JNICALL Java_com_welnomex_probe_event_##cls##_startThread(JNIEnv *env, jobject self, jint index) \
    { agent_run(&agent); } \
    JNIEXPORT void JNICALL Java_com_welnomex_probe_event_##cls##_stopThread(JNIEnv *env, jobject self, jint index) \
    { agent_stop(&agent); }

AGENT(EventAgent, getEvtAgentCount, event_agent)
AGENT(NetworkAgent, getNetAgentCount, network_agent)

/* ---------------------------------------------------------- command agent */

static int c_levels[2];

JNIEXPORT void JNICALL Java_com_welnomex_probe_CommandAgent_setNativeLogLevel(JNIEnv *env, jclass cls, jint type,
                                                                              jint level)
{
    c_levels[type == 3 ? 0 : 1] = level;
    fprintf(stderr, "[%s] level set to %d\n", type == 3 ? "CTRC" : "CMSG", level);
}
