/* Stand-in for the Baidu face SDK's common enums (only the members the app uses). */
package com.baidu.idl.main.facesdk.model;

public class BDFaceSDKCommon {
    /** Pixel layout of a frame; the stand-in engine reads NV21. */
    public enum BDFaceImageType {
        BDFACE_IMAGE_TYPE_YUV_NV21
    }

    /** Kind of feature; the stand-in engine makes one kind, from live camera photos. */
    public enum FeatureType {
        BDFACE_FEATURE_TYPE_LIVE_PHOTO
    }
}
