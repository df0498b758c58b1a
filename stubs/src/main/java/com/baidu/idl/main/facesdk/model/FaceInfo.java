/* Stand-in for the Baidu face SDK's detected face: centre and size in image pixels. */
package com.baidu.idl.main.facesdk.model;

public class FaceInfo {
    public final float centerX;
    public final float centerY;
    public final float width;
    public final float height;

    public FaceInfo(float centerX, float centerY, float width, float height) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
    }
}
