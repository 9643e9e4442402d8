/*
 * Stand-in for the SMS key checker library (libsms_keycheker.so), a licence check that is not part
 * of this project: checkSMSKey refuses every key.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_welberex_keychecker_KeyCheckAppActivity_checkSMSKey(JNIEnv *env, jobject activity, jstring key, jint pid, jint gid)
{
	return 0;
}
