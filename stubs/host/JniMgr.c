/*
 * Stand-in for the game's native (C++) side, which is not part of this project and is not rebuilt
 * here. It is the libJniMgr that JniMgr.loadLibrary(true, "JniMgr") loads:
 * - each native callback of com.wd.jni.JniMgr prints one line through Java's System.out (looked up
 *   at each call), its name and arguments, data as hex;
 * - init(int) is the host's part: it reads typed commands from standard input, one a line, and
 *   calls JniMgr.MainProcess() about every 10 ms between them.
 */
#include <jni.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static void say(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jclass printStream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, println, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, printStream);
	(*env)->DeleteLocalRef(env, out);
	(*env)->DeleteLocalRef(env, system);
}

static void sayInt(JNIEnv *env, const char *name, jint value)
{
	char line[64];
	snprintf(line, sizeof line, "%s %d", name, (int) value);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnNetworkFail(JNIEnv *env, jclass cls, jint error)
{
	sayInt(env, "OnNetworkFail", error);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnReconnect(JNIEnv *env, jclass cls)
{
	say(env, "OnReconnect");
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnConnect(JNIEnv *env, jclass cls)
{
	say(env, "OnConnect");
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnCommand(JNIEnv *env, jclass cls, jint typeIdx, jint cmdId, jbyteArray data)
{
	jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
	jbyte *bytes = n > 0 ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	char *line = malloc(64 + 2 * (size_t) n);
	int at = sprintf(line, "OnCommand %d %d ", (int) typeIdx, (int) cmdId);
	for (jsize i = 0; i < n; i++)
		at += sprintf(line + at, "%02x", (unsigned char) bytes[i]);
	if (bytes != NULL)
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	say(env, line);
	free(line);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnTimeout(JNIEnv *env, jclass cls)
{
	say(env, "OnTimeout");
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnDisconnect(JNIEnv *env, jclass cls)
{
	say(env, "OnDisconnect");
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnReady(JNIEnv *env, jclass cls)
{
	say(env, "OnReady");
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnAccessDenied(JNIEnv *env, jclass cls, jint type)
{
	sayInt(env, "OnAccessDenied", type);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnOutPlay(JNIEnv *env, jclass cls, jint typeIdx)
{
	sayInt(env, "OnOutPlay", typeIdx);
}

/* A Java exception thrown by a call is printed and cleared, so the host goes on. */
static void checkException(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static void sayResult(JNIEnv *env, const char *name, jboolean result)
{
	checkException(env);
	char line[64];
	snprintf(line, sizeof line, "%s %s", name, result ? "true" : "false");
	say(env, line);
}

/* Runs one typed line; returns 0 for quit. */
static int command(JNIEnv *env, jclass cls, const char *line)
{
	char host[256], user[256], password[256];
	int port, cmdId, typeIdx, gameId, textAt = -1;
	if (sscanf(line, "connect %255s %d %255s %255s", host, &port, user, password) == 4) {
		jclass gameData = (*env)->FindClass(env, "com/wd/jni/GameData");
		jint version = (*env)->GetStaticIntField(env, gameData, (*env)->GetStaticFieldID(env, gameData, "version", "I"));
		jmethodID connect = (*env)->GetStaticMethodID(env, cls, "Connect",
			"(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IZ)Z");
		jstring jUser = (*env)->NewStringUTF(env, user);
		jstring jPassword = (*env)->NewStringUTF(env, password);
		jstring jHost = (*env)->NewStringUTF(env, host);
		jboolean ok = (*env)->CallStaticBooleanMethod(env, cls, connect, version, jUser, jPassword, jHost, port, JNI_TRUE);
		sayResult(env, "Connect", ok);
		(*env)->DeleteLocalRef(env, jHost);
		(*env)->DeleteLocalRef(env, jPassword);
		(*env)->DeleteLocalRef(env, jUser);
		(*env)->DeleteLocalRef(env, gameData);
	} else if (sscanf(line, "send %d %d %d %n", &cmdId, &typeIdx, &gameId, &textAt) == 3 && textAt >= 0) {
		const char *text = line + textAt;
		jsize n = (jsize) strlen(text);
		jbyteArray bytes = (*env)->NewByteArray(env, n);
		(*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) text);
		jmethodID sendData = (*env)->GetStaticMethodID(env, cls, "SendData", "(III[B)Z");
		sayResult(env, "SendData", (*env)->CallStaticBooleanMethod(env, cls, sendData, cmdId, typeIdx, gameId, bytes));
		(*env)->DeleteLocalRef(env, bytes);
	} else if (strcmp(line, "close") == 0) {
		(*env)->CallStaticBooleanMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "Close", "()Z"));
		checkException(env);
	} else if (strcmp(line, "quit") == 0) {
		return 0;
	} else {
		say(env, "usage: connect HOST PORT USER PASSWORD | send CMD TYPEIDX GAMEID TEXT | close | quit");
	}
	return 1;
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_init(JNIEnv *env, jclass cls, jint id)
{
	char buf[4096];
	size_t len = 0;
	int running = 1, eof = 0;
	jmethodID mainProcess = (*env)->GetStaticMethodID(env, cls, "MainProcess", "()V");
	while (running && !eof) {
		struct pollfd in = { 0, POLLIN, 0 };
		if (poll(&in, 1, 10) > 0) {
			ssize_t n = read(0, buf + len, sizeof buf - 1 - len);
			if (n <= 0)
				eof = 1;
			else
				len += (size_t) n;
		}
		char *end;
		/* A line that fills the buffer, or the last one at the end of the input, is run whole. */
		while (running && len > 0 && ((end = memchr(buf, '\n', len)) != NULL || eof || len == sizeof buf - 1)) {
			size_t lineLen = end != NULL ? (size_t) (end - buf) : len;
			buf[lineLen] = '\0';
			if (lineLen > 0 && buf[lineLen - 1] == '\r')
				buf[lineLen - 1] = '\0';
			running = command(env, cls, buf);
			size_t used = end != NULL ? lineLen + 1 : len;
			memmove(buf, buf + used, len - used);
			len -= used;
		}
		(*env)->CallStaticVoidMethod(env, cls, mainProcess);
		checkException(env);
	}
	(*env)->CallStaticBooleanMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "Close", "()Z"));
	checkException(env);
}
