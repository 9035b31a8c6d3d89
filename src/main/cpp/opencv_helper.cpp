// Native side of com.cmcm.ospicture.photoblur.OpenCVHelper: finds faces with OpenCV's LBP cascade
// and blurs them, or blurs where the user painted the mask. The longs are cv::Mat addresses
// (Mat.getNativeObjAddr): src is the photo (CV_8UC4 RGBA), dst the result of src's size and type,
// mask a CV_8UC4 Mat the size of the photo as shown on screen.
#include <jni.h>

#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

#include <vector>

#include "com_cmcm_ospicture_photoblur_OpenCVHelper.h"

namespace {

// event sent to postEventFromNative with the faces found, as x, y, width, height per face
const int EVENT_FACES = 1;

jobject gWeakThis = nullptr;
jclass gHelperClass = nullptr;
jmethodID gPostEvent = nullptr;

void postEvent(JNIEnv* env, int what, jobject data) {
    if (gHelperClass != nullptr) {
        env->CallStaticVoidMethod(gHelperClass, gPostEvent, gWeakThis, what, data);
    }
}

// Levels 0 mild, 1 moderate, 2 severe, 3 extreme: the kernel is a growing part of the photo's
// shorter side, and always odd.
int kernelSize(const cv::Mat& src, int level) {
    static const int divisors[] = {30, 18, 10, 6};
    int k = std::min(src.rows, src.cols) / divisors[std::max(0, std::min(level, 3))];
    return std::max(3, k | 1);
}

// dst = src blurred where area (CV_8UC1, src's size) is non-zero, src elsewhere.
void blurArea(const cv::Mat& src, cv::Mat& dst, const cv::Mat& area, int level) {
    int k = kernelSize(src, level);
    cv::Mat blurred;
    cv::GaussianBlur(src, blurred, cv::Size(k, k), 0);
    src.copyTo(dst);
    blurred.copyTo(dst, area);
}

}  // namespace

JNIEXPORT void JNICALL Java_com_cmcm_ospicture_photoblur_OpenCVHelper_nativeSetup(
        JNIEnv* env, jclass clazz, jobject weak_this) {
    if (gWeakThis != nullptr) {
        env->DeleteGlobalRef(gWeakThis);
    }
    gWeakThis = env->NewGlobalRef(weak_this);
    // cached here: from another thread FindClass can't see the app's class loader
    if (gHelperClass == nullptr) {
        gHelperClass = (jclass) env->NewGlobalRef(clazz);
        gPostEvent = env->GetStaticMethodID(clazz, "postEventFromNative",
                                            "(Ljava/lang/Object;ILjava/lang/Object;)V");
    }
}

JNIEXPORT jboolean JNICALL Java_com_cmcm_ospicture_photoblur_OpenCVHelper_nativeBlurWithoutMask(
        JNIEnv* env, jclass, jstring cascadeXml, jlong srcMat, jlong dstMat, jlong maskMat,
        jint blurLevel) {
    cv::Mat& src = *(cv::Mat*) srcMat;
    cv::Mat& dst = *(cv::Mat*) dstMat;
    cv::Mat& mask = *(cv::Mat*) maskMat;
    if (src.empty() || mask.empty()) {
        return JNI_FALSE;
    }
    const char* path = env->GetStringUTFChars(cascadeXml, nullptr);
    cv::CascadeClassifier cascade;
    bool loaded = cascade.load(path);
    env->ReleaseStringUTFChars(cascadeXml, path);
    if (!loaded) {
        return JNI_FALSE;
    }

    cv::Mat gray;
    cv::cvtColor(src, gray, cv::COLOR_RGBA2GRAY);
    cv::equalizeHist(gray, gray);
    std::vector<cv::Rect> faces;
    int minFace = std::max(24, std::min(src.rows, src.cols) / 20);
    cascade.detectMultiScale(gray, faces, 1.1, 3, 0, cv::Size(minFace, minFace));

    std::vector<jint> rects;
    cv::Mat area = cv::Mat::zeros(src.size(), CV_8UC1);
    for (const cv::Rect& face : faces) {
        rects.insert(rects.end(), {face.x, face.y, face.width, face.height});
        cv::rectangle(area, face, cv::Scalar(255), cv::FILLED);
    }
    jintArray data = env->NewIntArray((jsize) rects.size());
    env->SetIntArrayRegion(data, 0, (jsize) rects.size(), rects.data());
    postEvent(env, EVENT_FACES, data);
    env->DeleteLocalRef(data);

    blurArea(src, dst, area, blurLevel);
    cv::Mat shown;
    cv::resize(area, shown, mask.size(), 0, 0, cv::INTER_NEAREST);
    // 255 in every channel where it blurred, 0 elsewhere
    cv::merge(std::vector<cv::Mat>(4, shown), mask);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cmcm_ospicture_photoblur_OpenCVHelper_nativeBlurWithMask(
        JNIEnv*, jclass, jlong srcMat, jlong dstMat, jlong maskMat, jint blurLevel) {
    cv::Mat& src = *(cv::Mat*) srcMat;
    cv::Mat& dst = *(cv::Mat*) dstMat;
    cv::Mat& mask = *(cv::Mat*) maskMat;
    if (src.empty() || mask.empty()) {
        return JNI_FALSE;
    }
    // the user's strokes are wherever the mask's alpha isn't 0
    cv::Mat alpha, area;
    cv::extractChannel(mask, alpha, 3);
    cv::resize(alpha, area, src.size(), 0, 0, cv::INTER_NEAREST);
    blurArea(src, dst, area, blurLevel);
    return JNI_TRUE;
}
