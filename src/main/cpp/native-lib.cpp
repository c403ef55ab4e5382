// native-lib: the app's configuration, read by AppBRL.getAppConfig. A JSON object: "OKEY" lists
// key names, comma-separated, and the first one names the key that holds the banner's ad unit id.
// The unit id is only for the ads stand-in in stubs/.
#include <jni.h>

extern "C" JNIEXPORT jstring JNICALL
Java_net_melvotor_speakingclock_AppBRL_getAppConfig(JNIEnv *env, jobject /* this */) {
    return env->NewStringUTF("{\"OKEY\":\"BANNER_UNIT\",\"BANNER_UNIT\":\"local-banner-unit\"}");
}
