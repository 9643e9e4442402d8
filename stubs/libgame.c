/*
 * Stand-in for the game's native engine (libgame.so), which is not part of this project.
 * It implements each native method that the Java shell calls and does nothing but report the call:
 * one line "name(arguments) on <thread>" through android.util.Log with the tag "engine".
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *call)
{
	char line[512];
	jclass threadClass = (*env)->FindClass(env, "java/lang/Thread");
	jobject thread = (*env)->CallStaticObjectMethod(env, threadClass,
		(*env)->GetStaticMethodID(env, threadClass, "currentThread", "()Ljava/lang/Thread;"));
	jstring name = (*env)->CallObjectMethod(env, thread,
		(*env)->GetMethodID(env, threadClass, "getName", "()Ljava/lang/String;"));
	const char *threadName = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(line, sizeof line, "%s on %s", call, threadName);
	(*env)->ReleaseStringUTFChars(env, name, threadName);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	(*env)->CallStaticIntMethod(env, log,
		(*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
		(*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, line));
}

static void reportTouch(JNIEnv *env, const char *name, jint id, jfloat x, jfloat y)
{
	char call[128];
	snprintf(call, sizeof call, "%s(%d, %.1f, %.1f)", name, id, x, y);
	report(env, call);
}

static void reportPurchase(JNIEnv *env, const char *name, jstring item, jint code)
{
	char call[256];
	const char *text = item ? (*env)->GetStringUTFChars(env, item, NULL) : "null";
	snprintf(call, sizeof call, "%s(%s, %d)", name, text, code);
	if (item)
		(*env)->ReleaseStringUTFChars(env, item, text);
	report(env, call);
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onBackButton(JNIEnv *env, jclass c)
{ report(env, "onBackButton()"); }

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onMenuButton(JNIEnv *env, jclass c)
{ report(env, "onMenuButton()"); }

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onSearchButton(JNIEnv *env, jclass c)
{ report(env, "onSearchButton()"); }

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onTouchBegin(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y)
{ reportTouch(env, "onTouchBegin", id, x, y); }

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onTouchMove(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y)
{ reportTouch(env, "onTouchMove", id, x, y); }

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onTouchEnd(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y)
{ reportTouch(env, "onTouchEnd", id, x, y); }

JNIEXPORT void JNICALL Java_com_telvinix_AlabamaSmithPompeii_InAppBilling_onPurchaseEvent(JNIEnv *env, jclass c, jstring item, jint code)
{ reportPurchase(env, "InAppBilling.onPurchaseEvent", item, code); }

JNIEXPORT void JNICALL Java_com_telvinix_AlabamaSmithPompeii_InAppBilling_onBillingSupported(JNIEnv *env, jclass c)
{ report(env, "InAppBilling.onBillingSupported()"); }

JNIEXPORT void JNICALL Java_com_telvinix_billing_InAppBilling_onPurchaseEvent(JNIEnv *env, jclass c, jstring item, jint type)
{ reportPurchase(env, "billing.InAppBilling.onPurchaseEvent", item, type); }

JNIEXPORT void JNICALL Java_com_telvinix_FortumoBilling_onPaymentSuccess(JNIEnv *env, jclass c)
{ report(env, "onPaymentSuccess()"); }

JNIEXPORT void JNICALL Java_com_telvinix_FortumoBilling_onPaymentFailed(JNIEnv *env, jclass c)
{ report(env, "onPaymentFailed()"); }

JNIEXPORT void JNICALL Java_com_telvinix_FortumoBilling_onPaymentCanceled(JNIEnv *env, jclass c)
{ report(env, "onPaymentCanceled()"); }

JNIEXPORT void JNICALL Java_com_telvinix_FortumoBilling_onPaymentPending(JNIEnv *env, jclass c)
{ report(env, "onPaymentPending()"); }
