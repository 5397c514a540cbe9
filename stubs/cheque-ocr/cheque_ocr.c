/*
 * Stand-in for the cheque OCR engine (native library ScanovateImagingCheque2, see
 * fenvotor.sdk.SDKGlobals): the natives of fenvotor.ocr.cheque.SNChequeOCRManager.
 * The engine itself is not served; this stand-in has no licence it could accept, so its
 * licence check always refuses: init answers false and the bank check answers that the licence
 * could not be loaded. Each frame it is given reports that no cheque was found.
 * Built by the build with gcc for the machine it runs on (pom.xml, "cheque-ocr").
 */
#include <jni.h>

/* Cheque2ProcessErrorEnum: PROCESS_CHEQUE2_RESULT_AUTO_CROP_FAIL, no cheque in the frame. */
#define RESULT_CHEQUE_NOT_FOUND 0

static void report_no_cheque(JNIEnv *env, jobject result) {
    jclass cls = (*env)->GetObjectClass(env, result);
    (*env)->SetBooleanField(env, result, (*env)->GetFieldID(env, cls, "success", "Z"), JNI_FALSE);
    (*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, cls, "setEnum", "(I)V"), RESULT_CHEQUE_NOT_FOUND);
}

JNIEXPORT jboolean JNICALL Java_fenvotor_ocr_cheque_SNChequeOCRManager_initChequeOCR(
        JNIEnv *env, jclass cls, jstring modelsFolder, jstring licenseFolder, jobject manager) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_fenvotor_ocr_cheque_SNChequeOCRManager_isBankSupported(
        JNIEnv *env, jclass cls, jstring modelsFolder, jstring licenseFolder, jint bankId, jobject manager) {
    return (*env)->NewStringUTF(env, "Could not load license");
}

JNIEXPORT void JNICALL Java_fenvotor_ocr_cheque_SNChequeOCRManager_processFrontChequeOCR(
        JNIEnv *env, jclass cls, jobject image, jobject result, jint pictureAngle, jobject manager) {
    report_no_cheque(env, result);
}

JNIEXPORT void JNICALL Java_fenvotor_ocr_cheque_SNChequeOCRManager_processBackChequeOCR(
        JNIEnv *env, jclass cls, jobject image, jobject result, jboolean isSamsungS5, jint pictureAngle, jobject manager) {
    report_no_cheque(env, result);
}

JNIEXPORT jboolean JNICALL Java_fenvotor_ocr_cheque_SNChequeOCRManager_isPossibleChequeImageArray(
        JNIEnv *env, jclass cls, jobject result, jobject manager) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_fenvotor_ocr_cheque_SNChequeOCRManager_deallocChequeOCR(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_fenvotor_ocr_cheque_SNChequeOCRManager_clearResult(JNIEnv *env, jclass cls) {
}
