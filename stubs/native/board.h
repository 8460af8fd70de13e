/*
 * Stand-in for the board's native libraries and the hardware behind them: the part that both
 * libraries share. The real board can't be had here, so its state is kept as one small text file
 * a value, holding a decimal number, in the folder named by the environment variable
 * VALRIVIK_DEVICE_DIR.
 *
 * Each library includes this file once and names its manager class through BOARD_COMMON.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static JavaVM *jvm;
/* cached in native_init: a native thread's FindClass would find another class loader's copy */
static jclass managerClass;
static jmethodID syncCallback;
static jmethodID eventCallback;
static jfieldID nativeContext;
/* weak, so that the manager can still be finalized */
static jweak managerRef;
static jint currentRequestId = -1;
static pthread_mutex_t nodeLock = PTHREAD_MUTEX_INITIALIZER;

/* the open device's folder, kept in mNativeContext; NULL while the device is closed */
static const char *board_folder(JNIEnv *env)
{
    return (const char *) (intptr_t) (*env)->GetStaticLongField(env, managerClass, nativeContext);
}

static int board_read(const char *folder, const char *node, int *value)
{
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", folder, node);
    FILE *file = fopen(path, "r");
    if (file == NULL)
    {
        return 0;
    }
    int read = fscanf(file, "%d", value) == 1;
    fclose(file);
    return read;
}

static void board_init(JNIEnv *env, jclass clazz, const char *syncName, const char *eventName)
{
    (*env)->GetJavaVM(env, &jvm);
    managerClass = (*env)->NewGlobalRef(env, clazz);
    syncCallback = (*env)->GetStaticMethodID(env, clazz, syncName, "(Ljava/lang/Object;II[S)V");
    eventCallback = (*env)->GetMethodID(env, clazz, eventName, "([BI)V");
    nativeContext = (*env)->GetStaticFieldID(env, clazz, "mNativeContext", "J");
}

static void board_setup(JNIEnv *env, jobject manager)
{
    const char *setting = getenv("VALRIVIK_DEVICE_DIR");
    if (setting == NULL || *setting == '\0')
    {
        fprintf(stderr, "VALRIVIK_DEVICE_DIR is not set: the device stays closed\n");
        return;
    }
    char *folder = strdup(setting);
    for (char *slash = strchr(folder + 1, '/'); slash != NULL; slash = strchr(slash + 1, '/'))
    {
        *slash = '\0';
        mkdir(folder, 0755);
        *slash = '/';
    }
    mkdir(folder, 0755);
    managerRef = (*env)->NewWeakGlobalRef(env, manager);
    (*env)->SetStaticLongField(env, managerClass, nativeContext, (jlong) (intptr_t) folder);
}

static void board_release(JNIEnv *env)
{
    char *folder = (char *) board_folder(env);
    (*env)->SetStaticLongField(env, managerClass, nativeContext, 0);
    free(folder);
    if (managerRef != NULL)
    {
        (*env)->DeleteWeakGlobalRef(env, managerRef);
        managerRef = NULL;
    }
}

/* writes value into its node; a changed value is told to the manager as a one-byte event */
static jboolean board_set(JNIEnv *env, jobject manager, const char *node, jint value)
{
    const char *folder = board_folder(env);
    if (folder == NULL)
    {
        return JNI_FALSE;
    }
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", folder, node);
    pthread_mutex_lock(&nodeLock);
    int old;
    int changed = !board_read(folder, node, &old) || old != value;
    FILE *file = fopen(path, "w");
    int written = file != NULL && fprintf(file, "%d\n", value) > 0;
    if (file != NULL && fclose(file) != 0)
    {
        written = 0;
    }
    pthread_mutex_unlock(&nodeLock);
    if (written && changed)
    {
        jbyteArray payload = (*env)->NewByteArray(env, 1);
        jbyte low = (jbyte) value;
        (*env)->SetByteArrayRegion(env, payload, 0, 1, &low);
        (*env)->CallVoidMethod(env, manager, eventCallback, payload, 0);
        (*env)->DeleteLocalRef(env, payload);
    }
    return written ? JNI_TRUE : JNI_FALSE;
}

struct answer
{
    jint requestId;
    jint length;
    jshort values[4];
};

static void *board_answer(void *arg)
{
    struct answer *answer = arg;
    JNIEnv *env;
    if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) == JNI_OK)
    {
        jshortArray values = (*env)->NewShortArray(env, answer->length);
        (*env)->SetShortArrayRegion(env, values, 0, answer->length, answer->values);
        jobject manager = (*env)->NewLocalRef(env, managerRef);
        (*env)->CallStaticVoidMethod(env, managerClass, syncCallback, manager, answer->requestId,
                                     answer->length, values);
        if ((*env)->ExceptionCheck(env))
        {
            (*env)->ExceptionDescribe(env);
        }
        (*jvm)->DetachCurrentThread(jvm);
    }
    free(answer);
    return NULL;
}

/* answers the current request from a thread of its own; no answer while the device is closed */
static jint board_query(JNIEnv *env, const char *node)
{
    const char *folder = board_folder(env);
    if (folder == NULL)
    {
        return 0;
    }
    struct answer *answer = malloc(sizeof *answer);
    answer->requestId = currentRequestId;
    int value;
    pthread_mutex_lock(&nodeLock);
    int read = board_read(folder, node, &value);
    pthread_mutex_unlock(&nodeLock);
    if (read)
    {
        answer->length = 1;
        answer->values[0] = (jshort) value;
    }
    else
    {
        /* the empty answer: four 0xff */
        answer->length = 4;
        for (int i = 0; i < 4; i++)
        {
            answer->values[i] = 0xff;
        }
    }
    pthread_t thread;
    if (pthread_create(&thread, NULL, board_answer, answer) != 0)
    {
        free(answer);
        return 0;
    }
    pthread_detach(thread);
    return 1;
}

/* the natives that both managers declare; prefix is the manager's mangled JNI class name */
#define BOARD_COMMON(prefix, syncName, eventName)                                                  \
    JNIEXPORT void JNICALL prefix##_native_1init(JNIEnv *env, jclass clazz)                        \
    {                                                                                              \
        board_init(env, clazz, syncName, eventName);                                               \
    }                                                                                              \
    JNIEXPORT void JNICALL prefix##_native_1setup(JNIEnv *env, jobject thiz, jobject ref)          \
    {                                                                                              \
        board_setup(env, ref);                                                                     \
    }                                                                                              \
    JNIEXPORT void JNICALL prefix##_native_1release(JNIEnv *env, jclass clazz)                     \
    {                                                                                              \
        board_release(env);                                                                        \
    }                                                                                              \
    JNIEXPORT void JNICALL prefix##_setCurrentRequestIdNative(JNIEnv *env, jclass clazz, jint id)  \
    {                                                                                              \
        currentRequestId = id;                                                                     \
    }
