/*
 * Stand-in for the face data library's camera-frame holder: size, direction, mirror, layout and
 * the latest frame. The stand-in engine reads upright, unmirrored frames (direction 0, mirror 0).
 */
package com.example.datalibrary.model;

import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon;

public class BDFaceImageConfig {
    public final int width;
    public final int height;
    public final int direction;
    public final int mirror;
    public final BDFaceSDKCommon.BDFaceImageType imageType;
    public byte[] data;

    public BDFaceImageConfig(int width, int height, int direction, int mirror,
                             BDFaceSDKCommon.BDFaceImageType imageType) {
        this.width = width;
        this.height = height;
        this.direction = direction;
        this.mirror = mirror;
        this.imageType = imageType;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
