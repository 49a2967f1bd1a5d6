/* Stand-in for the native licence library "vizengine" that Verifier loads: it always refuses.
 * Every check answers false, points stay 0, and every string is empty (no product ids, no keys). */
#include <jni.h>

#define V(name) Java_com_dorrolor_combination_lock_Verifier_##name

JNIEXPORT jboolean JNICALL V(AppManager)(JNIEnv *env, jobject self, jint version, jstring strings, jobject obj) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL V(VersionApp)(JNIEnv *env, jobject self, jint version, jstring strings, jobject obj) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL V(getAppVersionBool)(JNIEnv *env, jobject self, jobject obj, jint key) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL V(getAppVersionString)(JNIEnv *env, jobject self, jint key) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jboolean JNICALL V(checkDebugAccount)(JNIEnv *env, jobject self, jstring deviceId) { return JNI_FALSE; }
JNIEXPORT jint JNICALL V(putPoint)(JNIEnv *env, jobject self, jobject obj, jint point) { return 0; }
JNIEXPORT jint JNICALL V(getPoint)(JNIEnv *env, jobject self, jobject obj) { return 0; }
JNIEXPORT jstring JNICALL V(getStrings)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL V(getVersionString)(JNIEnv *env, jobject self, jint key) { return (*env)->NewStringUTF(env, ""); }
