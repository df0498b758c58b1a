/* Stand-in for the Baidu face SDK's image handle: a frame's bytes, size and pixel layout. */
package com.baidu.idl.main.facesdk.model;

public class BDFaceImageInstance {
    private final byte[] data;
    private final int width;
    private final int height;
    private final BDFaceSDKCommon.BDFaceImageType imageType;

    public BDFaceImageInstance(byte[] data, int width, int height, BDFaceSDKCommon.BDFaceImageType imageType) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.imageType = imageType;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public BDFaceSDKCommon.BDFaceImageType getImageType() {
        return imageType;
    }
}
