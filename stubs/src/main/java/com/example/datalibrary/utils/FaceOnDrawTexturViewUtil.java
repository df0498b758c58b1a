/*
 * Stand-in for the face data library's drawing helper: maps a face from camera-image pixels to
 * the view showing the preview, scaled to fill the view and centred (the overflow is cropped).
 */
package com.example.datalibrary.utils;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.example.datalibrary.gl.view.GlMantleSurfacView;

public class FaceOnDrawTexturViewUtil {

    /**
     * pointXY = {centre x, centre y, width, height} in image pixels, rewritten in view pixels;
     * faceWidth is the face's width in image pixels.
     */
    public static void converttPointXY(float[] pointXY, GlMantleSurfacView view, BDFaceImageInstance image, float faceWidth) {
        if (view == null || image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return;
        }
        float scale = Math.max((float) view.getWidth() / image.getWidth(), (float) view.getHeight() / image.getHeight());
        pointXY[0] = pointXY[0] * scale + (view.getWidth() - image.getWidth() * scale) / 2;
        pointXY[1] = pointXY[1] * scale + (view.getHeight() - image.getHeight() * scale) / 2;
        pointXY[2] = faceWidth * scale;
        pointXY[3] = pointXY[3] * scale;
    }
}
