/*
 * Stand-in for the vendor's libAraBione.so, the natives of cn.com.pelnofen.fp.Bione (the
 * algorithm), beside the scanner stand-in of AraBMApiFp.c.
 * getFingerprintQuality, 0 to 100, from the image itself: the mean over its BLOCK by BLOCK blocks of
 * how much their pixels vary (the standard deviation, counting in full from FULL_DEVIATION on).
 * A blank frame gives 0, a frame full of sharp ridges 100, a faint or partial one between.
 * exit: 0.
 */
#include <jni.h>
#include <math.h>

#define BLOCK 16
#define FULL_DEVIATION 40.0

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_Bione_getFingerprintQuality(JNIEnv *env, jclass cls, jobject image) {
    jclass type = (*env)->GetObjectClass(env, image);
    jbyteArray raw = (*env)->GetObjectField(env, image, (*env)->GetFieldID(env, type, "raw", "[B"));
    int width = (*env)->GetIntField(env, image, (*env)->GetFieldID(env, type, "width", "I"));
    int height = (*env)->GetIntField(env, image, (*env)->GetFieldID(env, type, "height", "I"));
    int blocks = (width / BLOCK) * (height / BLOCK);
    double total = 0;
    unsigned char *pixels;
    if (!blocks) return 0;
    pixels = (unsigned char *)(*env)->GetByteArrayElements(env, raw, NULL);
    for (int b = 0; b < blocks; b++) {
        double sum = 0, squares = 0, mean, deviation;
        for (int y = b / (width / BLOCK) * BLOCK; y < (b / (width / BLOCK) + 1) * BLOCK; y++)
            for (int x = b % (width / BLOCK) * BLOCK; x < (b % (width / BLOCK) + 1) * BLOCK; x++) {
                sum += pixels[y * width + x];
                squares += pixels[y * width + x] * pixels[y * width + x];
            }
        mean = sum / (BLOCK * BLOCK);
        deviation = sqrt(squares / (BLOCK * BLOCK) - mean * mean);
        total += deviation >= FULL_DEVIATION ? 1 : deviation / FULL_DEVIATION;
    }
    (*env)->ReleaseByteArrayElements(env, raw, (jbyte *)pixels, JNI_ABORT);
    return (jint)(100 * total / blocks);
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_Bione_exit(JNIEnv *env, jclass cls) {
    return 0;
}
