/*
 * jniutil: the addresses util/JNIUtil hands the app. All come from one setting, the environment
 * variable LEITEA_SERVER (the stand-in server's base URL, e.g. http://127.0.0.1:8686), with a
 * loopback default.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_SERVER "http://127.0.0.1:8686"

static jstring server_with(JNIEnv *env, const char *suffix, const char *name)
{
    const char *server = getenv("LEITEA_SERVER");
    char buf[2048];
    size_t len;

    if (server == NULL || *server == '\0')
        server = DEFAULT_SERVER;
    len = strlen(server);
    while (len > 0 && server[len - 1] == '/')
        len--;
    snprintf(buf, sizeof buf, "%.*s%s%s", (int) len, server, suffix, name ? name : "");
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_syrarel_leitea_util_JNIUtil_getServerHost(JNIEnv *env, jclass cls)
{
    return server_with(env, "", NULL);
}

JNIEXPORT jstring JNICALL Java_com_syrarel_leitea_util_JNIUtil_getWebHost(JNIEnv *env, jclass cls)
{
    return server_with(env, "/", NULL);
}

JNIEXPORT jstring JNICALL Java_com_syrarel_leitea_util_JNIUtil_getHost(JNIEnv *env, jclass cls)
{
    return server_with(env, "/", NULL);
}

JNIEXPORT jstring JNICALL Java_com_syrarel_leitea_util_JNIUtil_getQiNiuDomain(JNIEnv *env, jclass cls)
{
    return server_with(env, "/media/", NULL);
}

JNIEXPORT jstring JNICALL Java_com_syrarel_leitea_util_JNIUtil_getUploadUrl(JNIEnv *env, jclass cls, jstring name)
{
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    jstring url = server_with(env, "/upload/", chars);

    (*env)->ReleaseStringUTFChars(env, name, chars);
    return url;
}

JNIEXPORT jstring JNICALL Java_com_syrarel_leitea_util_JNIUtil_getAliHost(JNIEnv *env, jclass cls)
{
    return server_with(env, "", NULL);
}
