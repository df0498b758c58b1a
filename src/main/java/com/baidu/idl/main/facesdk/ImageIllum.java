/*
 * Measures an image's illumination in native code and hands the score back through an
 * AtomicInteger, reusing one single-element int array as the native output slot.
 */
package com.baidu.idl.main.facesdk;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;

import java.util.concurrent.atomic.AtomicInteger;

public class ImageIllum {

    private native int nativeImageIllum(BDFaceImageInstance src , int[] illumScore);

    private int[] imageIllumScore = new int[1];

    /**
     * 判断图片光照
     *
     * @param imageFrame 检测图片
     * @param score      光照值
     * @return 0 检测成功
     * -1 检测失败
     */
    public int imageIllum(BDFaceImageInstance imageFrame, AtomicInteger score) {
        if (imageFrame == null || score == null) {
            return -1;
        }
        int error = nativeImageIllum(imageFrame, imageIllumScore);
        // score is set whatever error says, so callers should check the return value before using
        // it.
        score.set(imageIllumScore[0]);
        return error;
    }

}
