/*
 * Stand-in for the vendor's libAraBMApiFp.so, the natives of cn.com.pelnofen.fp.FingerprintScanner:
 * no Pelnofen scanner can be had here, so this plain device answers from its settings and frames.
 *
 * Settings, Java system properties read at each call: pelnofen.sensor, a folder of frames, 8-bit
 * binary PGM files (P5, maxval 255) taken in file-name order, open() starting again at the first;
 * pelnofen.serial, the serial number (DEFAULT_SERIAL when unset).
 *
 * What each call answers, with FingerprintScanner's codes:
 * - powerOn, open: DEVICE_NOT_FOUND with no sensor folder; open when open: DEVICE_REOPEN; powerOff: 0.
 *   Every other call answers DEVICE_NOT_OPEN before open.
 * - getSN: the serial; getDriverVersion, getFirmwareVersion, getSensorName: what the stand-in is.
 * - capture: the next frame at 500 dpi; NO_FINGER when none is left; DECODE_ERROR for a file that is
 *   no such PGM. hasFinger: whether a frame is waiting. prepare, finish: 0.
 * - Features: the format byte asked for, then the digest of the image: for each block of a GRID by
 *   GRID grid, its mean and the direction of its ridges (0 along the rows, 255 across them).
 *   captureAndGetFeature captures and extracts; extractFeatureOnChip extracts from the given
 *   pixels (WRONG_PARAMETER when they are missing or too short).
 * - Two features match when their digests differ by less than MATCH_DIFF a byte on average: the
 *   score is 100 less that difference, 0 for no match.
 * - The chip: CAPACITY records (fid 0..499) of user id, finger index and feature. FID_OUT_OF_RANGE,
 *   FID_ENROLLED for a fid taken, FID_NOT_ENROLLED for one empty or a verify with no such finger,
 *   NO_MATCH when identify finds none. A downloaded template has user id and finger index 0.
 * - setLfdLevel: 0..5 kept, WRONG_PARAMETER otherwise.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define RESULT_OK 0
#define DEVICE_NOT_OPEN -1003
#define WRONG_PARAMETER -1006
#define DECODE_ERROR -1007
#define DEVICE_NOT_FOUND -1012
#define DEVICE_REOPEN -1013
#define NO_FINGER -2005
#define NO_MATCH -2006
#define FID_OUT_OF_RANGE -2007
#define FID_ENROLLED -2013
#define FID_NOT_ENROLLED -2014

#define DEFAULT_SERIAL "10000001"
#define DPI 500
#define FEATURE_FORMAT_BIONE 1
#define GRID 8
#define FEATURE_SIZE (1 + 2 * GRID * GRID)
#define MATCH_DIFF 10
#define CAPACITY 500
#define LFD_LEVEL_ULTRA_HIGH 5

static int opened, nextFrame, frameCount, lfdLevel;
static struct dirent **frames;
static char sensor[4096];
static struct {
    int used, userID, fingerIndex;
    unsigned char feature[FEATURE_SIZE];
} chip[CAPACITY];

/* Copies a Java system property into buf: "" when it is unset. */
static void property(JNIEnv *env, const char *name, char *buf, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
    const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : "";
    snprintf(buf, size, "%s", text);
    if (value) (*env)->ReleaseStringUTFChars(env, value, text);
}

/* Reads the sensor setting: 0 when it names a folder, else DEVICE_NOT_FOUND. */
static int findSensor(JNIEnv *env) {
    struct stat st;
    property(env, "pelnofen.sensor", sensor, sizeof sensor);
    return sensor[0] && stat(sensor, &st) == 0 && S_ISDIR(st.st_mode) ? RESULT_OK : DEVICE_NOT_FOUND;
}

static jobject result(JNIEnv *env, int error, int arg1, double arg2, jobject data) {
    jclass type = (*env)->FindClass(env, "cn/com/pelnofen/util/Result");
    jmethodID init = (*env)->GetMethodID(env, type, "<init>", "(IIDLjava/lang/Object;)V");
    return (*env)->NewObject(env, type, init, error, arg1, arg2, data);
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *data, int size) {
    jbyteArray array = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *)data);
    return array;
}

static jobject text(JNIEnv *env, const char *value) {
    return result(env, opened ? RESULT_OK : DEVICE_NOT_OPEN, 0, 0, opened ? (*env)->NewStringUTF(env, value) : NULL);
}

static int visible(const struct dirent *entry) {
    return entry->d_name[0] != '.';
}

/* Reads the next frame: its pixels in *pixels (to free) and its size. */
static int readFrame(unsigned char **pixels, int *width, int *height) {
    char path[sizeof sensor + 256];
    int max, ok;
    FILE *file;
    *pixels = NULL;
    if (!opened) return DEVICE_NOT_OPEN;
    if (nextFrame >= frameCount) return NO_FINGER;
    snprintf(path, sizeof path, "%s/%s", sensor, frames[nextFrame++]->d_name);
    if (!(file = fopen(path, "rb"))) return DECODE_ERROR;
    ok = fscanf(file, "P5 %d %d %d", width, height, &max) == 3 && max == 255 && *width > 0 && *height > 0
        && fgetc(file) != EOF && (*pixels = malloc((size_t)*width * *height))
        && fread(*pixels, 1, (size_t)*width * *height, file) == (size_t)*width * *height;
    fclose(file);
    if (ok) return RESULT_OK;
    free(*pixels);
    return DECODE_ERROR;
}

static void extract(int format, const unsigned char *p, int w, int h, unsigned char *feature) {
    feature[0] = format;
    for (int b = 0; b < GRID * GRID; b++) {
        long sum = 0, count = 0, across = 0, along = 0;
        for (int y = b / GRID * h / GRID; y < (b / GRID + 1) * h / GRID; y++)
            for (int x = b % GRID * w / GRID; x < (b % GRID + 1) * w / GRID; x++, count++) {
                sum += p[y * w + x];
                if (x + 1 < w) across += abs(p[y * w + x + 1] - p[y * w + x]);
                if (y + 1 < h) along += abs(p[(y + 1) * w + x] - p[y * w + x]);
            }
        feature[1 + 2 * b] = count ? sum / count : 0;
        feature[2 + 2 * b] = across + along ? 255 * across / (across + along) : 128;
    }
}

/* Captures the next frame and writes its feature in the format asked for. */
static int captureFeature(int format, unsigned char *feature) {
    unsigned char *pixels;
    int width, height, error = readFrame(&pixels, &width, &height);
    if (!error) extract(format, pixels, width, height, feature);
    free(pixels);
    return error;
}

static int score(const unsigned char *a, const unsigned char *b) {
    int diff = 0;
    for (int i = 1; i < FEATURE_SIZE; i++) diff += abs(a[i] - b[i]);
    diff /= FEATURE_SIZE - 1;
    return diff < MATCH_DIFF ? 100 - diff : 0;
}

/* The fid whose feature best matches among those of a finger (of one user unless anyUser), -1 for none. */
static int bestMatch(int anyUser, int userID, int fingerIndex, const unsigned char *feature, int *best) {
    int fid = -1;
    *best = 0;
    for (int i = 0; i < CAPACITY; i++) {
        if (chip[i].used && chip[i].fingerIndex == fingerIndex && (anyUser || chip[i].userID == userID)) {
            int s = score(chip[i].feature, feature);
            if (fid < 0 || s > *best) {
                fid = i;
                *best = s;
            }
        }
    }
    return fid;
}

static int checkFid(int fid, int mustBeUsed) {
    if (!opened) return DEVICE_NOT_OPEN;
    if (fid < 0 || fid >= CAPACITY) return FID_OUT_OF_RANGE;
    if (chip[fid].used != mustBeUsed) return mustBeUsed ? FID_NOT_ENROLLED : FID_ENROLLED;
    return RESULT_OK;
}

static void store(int fid, int userID, int fingerIndex, const void *feature) {
    chip[fid].used = 1;
    chip[fid].userID = userID;
    chip[fid].fingerIndex = fingerIndex;
    memcpy(chip[fid].feature, feature, FEATURE_SIZE);
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_##name

NATIVE(void, loadSettings)(JNIEnv *env, jobject self, jobject context) {
}

NATIVE(jint, powerOn)(JNIEnv *env, jobject self) {
    return findSensor(env);
}

NATIVE(jint, powerOff)(JNIEnv *env, jobject self) {
    return RESULT_OK;
}

NATIVE(jint, open)(JNIEnv *env, jobject self) {
    if (opened) return DEVICE_REOPEN;
    if (findSensor(env)) return DEVICE_NOT_FOUND;
    frameCount = scandir(sensor, &frames, visible, alphasort);
    nextFrame = 0;
    opened = 1;
    return RESULT_OK;
}

NATIVE(jint, close)(JNIEnv *env, jobject self) {
    if (!opened) return DEVICE_NOT_OPEN;
    for (int i = 0; i < frameCount; i++) free(frames[i]);
    free(frames);
    frames = NULL;
    opened = 0;
    return RESULT_OK;
}

NATIVE(jobject, getDriverVersion)(JNIEnv *env, jobject self) {
    return text(env, "stand-in driver 1.0");
}

NATIVE(jobject, getFirmwareVersion)(JNIEnv *env, jobject self) {
    return text(env, "stand-in firmware 1.0");
}

NATIVE(jobject, getSN)(JNIEnv *env, jobject self) {
    char serial[64];
    property(env, "pelnofen.serial", serial, sizeof serial);
    return text(env, serial[0] ? serial : DEFAULT_SERIAL);
}

NATIVE(jobject, getSensorName)(JNIEnv *env, jobject self) {
    return text(env, "stand-in sensor of PGM frames");
}

NATIVE(jobject, capture)(JNIEnv *env, jobject self) {
    unsigned char *pixels;
    int width, height, error = readFrame(&pixels, &width, &height);
    jobject image = NULL;
    if (!error) {
        jclass type = (*env)->FindClass(env, "cn/com/pelnofen/fp/FingerprintImage");
        jmethodID init = (*env)->GetMethodID(env, type, "<init>", "([BIII)V");
        image = (*env)->NewObject(env, type, init, bytes(env, pixels, width * height), width, height, DPI);
    }
    free(pixels);
    return result(env, error, 0, 0, image);
}

NATIVE(jobject, captureAndGetFeature)(JNIEnv *env, jobject self, jint format, jint lfd) {
    unsigned char feature[FEATURE_SIZE];
    int error = captureFeature(format, feature);
    return result(env, error, 0, 0, error ? NULL : bytes(env, feature, FEATURE_SIZE));
}

NATIVE(jobject, extractFeatureOnChip)(JNIEnv *env, jobject self, jint format, jbyteArray raw, jint width,
                                      jint height, jint dpi) {
    unsigned char feature[FEATURE_SIZE];
    jbyte *pixels;
    if (!opened) return result(env, DEVICE_NOT_OPEN, 0, 0, NULL);
    if (!raw || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, raw) < (jlong)width * height)
        return result(env, WRONG_PARAMETER, 0, 0, NULL);
    pixels = (*env)->GetByteArrayElements(env, raw, NULL);
    extract(format, (unsigned char *)pixels, width, height, feature);
    (*env)->ReleaseByteArrayElements(env, raw, pixels, JNI_ABORT);
    return result(env, RESULT_OK, 0, 0, bytes(env, feature, FEATURE_SIZE));
}

NATIVE(jint, enrollOnChip)(JNIEnv *env, jobject self, jint userID, jint fingerIndex, jint fid) {
    unsigned char feature[FEATURE_SIZE];
    int error = checkFid(fid, 0);
    if (!error) error = captureFeature(FEATURE_FORMAT_BIONE, feature);
    if (!error) store(fid, userID, fingerIndex, feature);
    return error;
}

NATIVE(jobject, verifyOnChip)(JNIEnv *env, jobject self, jint userID, jint fingerIndex) {
    unsigned char feature[FEATURE_SIZE];
    int best, fid, error = captureFeature(FEATURE_FORMAT_BIONE, feature);
    if (error) return result(env, error, 0, 0, NULL);
    fid = bestMatch(0, userID, fingerIndex, feature, &best);
    return fid < 0 ? result(env, FID_NOT_ENROLLED, 0, 0, NULL) : result(env, RESULT_OK, best, fid, NULL);
}

NATIVE(jobject, identifyOnChip)(JNIEnv *env, jobject self, jint fingerIndex) {
    unsigned char feature[FEATURE_SIZE];
    int best, fid, error = captureFeature(FEATURE_FORMAT_BIONE, feature);
    if (error) return result(env, error, 0, 0, NULL);
    fid = bestMatch(1, 0, fingerIndex, feature, &best);
    return best ? result(env, RESULT_OK, chip[fid].userID, fid, NULL) : result(env, NO_MATCH, 0, 0, NULL);
}

NATIVE(jint, clearDatabaseOfChip)(JNIEnv *env, jobject self) {
    if (!opened) return DEVICE_NOT_OPEN;
    memset(chip, 0, sizeof chip);
    return RESULT_OK;
}

NATIVE(jint, deleteTemplateFromChip)(JNIEnv *env, jobject self, jint fid) {
    int error = checkFid(fid, 1);
    if (!error) chip[fid].used = 0;
    return error;
}

NATIVE(jint, getCapacityOfChip)(JNIEnv *env, jobject self) {
    return opened ? CAPACITY : DEVICE_NOT_OPEN;
}

NATIVE(jint, getEnrolledCountOnChip)(JNIEnv *env, jobject self) {
    int count = 0;
    for (int i = 0; i < CAPACITY; i++) count += chip[i].used;
    return opened ? count : DEVICE_NOT_OPEN;
}

NATIVE(jobject, getEnrolledListFromChip)(JNIEnv *env, jobject self) {
    jint fids[CAPACITY];
    int count = 0;
    jintArray list;
    if (!opened) return result(env, DEVICE_NOT_OPEN, 0, 0, NULL);
    for (int i = 0; i < CAPACITY; i++)
        if (chip[i].used) fids[count++] = i;
    list = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, list, 0, count, fids);
    return result(env, RESULT_OK, 0, 0, list);
}

NATIVE(jobject, getFeatureFromChip)(JNIEnv *env, jobject self, jint format, jint fid, jint fIndex) {
    int error = checkFid(fid, 1);
    return result(env, error, 0, 0, error ? NULL : bytes(env, chip[fid].feature, FEATURE_SIZE));
}

NATIVE(jint, downloadTemplateAndStoreOnChip)(JNIEnv *env, jobject self, jint format, jint fid,
                                             jbyteArray feature1, jbyteArray feature2, jbyteArray feature3) {
    jbyte feature[FEATURE_SIZE];
    int error = checkFid(fid, 0);
    if (error) return error;
    if (!feature1 || (*env)->GetArrayLength(env, feature1) != FEATURE_SIZE) return WRONG_PARAMETER;
    (*env)->GetByteArrayRegion(env, feature1, 0, FEATURE_SIZE, feature);
    store(fid, 0, 0, feature);
    return RESULT_OK;
}

NATIVE(jint, prepare)(JNIEnv *env, jobject self) {
    return opened ? RESULT_OK : DEVICE_NOT_OPEN;
}

NATIVE(jint, finish)(JNIEnv *env, jobject self) {
    return opened ? RESULT_OK : DEVICE_NOT_OPEN;
}

NATIVE(jobject, hasFinger)(JNIEnv *env, jobject self) {
    jclass type = (*env)->FindClass(env, "java/lang/Boolean");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, type, "valueOf", "(Z)Ljava/lang/Boolean;");
    if (!opened) return result(env, DEVICE_NOT_OPEN, 0, 0, NULL);
    return result(env, RESULT_OK, 0, 0, (*env)->CallStaticObjectMethod(env, type, valueOf, nextFrame < frameCount));
}

NATIVE(jint, setLfdLevel)(JNIEnv *env, jobject self, jint level) {
    if (!opened) return DEVICE_NOT_OPEN;
    if (level < 0 || level > LFD_LEVEL_ULTRA_HIGH) return WRONG_PARAMETER;
    lfdLevel = level;
    return RESULT_OK;
}
