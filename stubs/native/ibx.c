/*
 * Stand-in for the native security library IBX (libIBX.so), the maker's native code, which can't
 * be had. It holds only the calls that the SDK makes through com.selvelin.iwalk.CesCore:
 * native_init, Powork and Ckwork. Each answer is computed from its argument: a tag and the
 * argument's FNV-1a hash in hex. The Maven build compiles it with gcc (build.sh).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

static jstring answer(JNIEnv *env, jstring arg, const char *tag) {
    uint32_t hash = 2166136261u;
    if (arg != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, arg, NULL);
        for (const char *p = text; *p; p++) {
            hash = (hash ^ (unsigned char) *p) * 16777619u;
        }
        (*env)->ReleaseStringUTFChars(env, arg, text);
    }
    char out[32];
    snprintf(out, sizeof out, "%s:%08x", tag, hash);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void JNICALL Java_com_selvelin_iwalk_CesCore_native_1init(JNIEnv *env, jobject self, jobject context) {
}

JNIEXPORT jstring JNICALL Java_com_selvelin_iwalk_CesCore_Powork(JNIEnv *env, jobject self, jstring conApp) {
    return answer(env, conApp, "po");
}

JNIEXPORT jstring JNICALL Java_com_selvelin_iwalk_CesCore_Ckwork(JNIEnv *env, jobject self, jstring ckInf) {
    return answer(env, ckInf, "ck");
}
