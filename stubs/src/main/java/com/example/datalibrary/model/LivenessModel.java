/* Stand-in for the face data library's per-face detection result. */
package com.example.datalibrary.model;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.model.FaceInfo;

public class LivenessModel {
    private final FaceInfo faceInfo;
    private final BDFaceImageInstance bdFaceImageInstance;
    private final boolean qualityCheck;
    private final float rgbLivenessScore;
    private final float irLivenessScore;
    private final User user;

    public LivenessModel(FaceInfo faceInfo, BDFaceImageInstance bdFaceImageInstance, boolean qualityCheck,
                         float rgbLivenessScore, float irLivenessScore, User user) {
        this.faceInfo = faceInfo;
        this.bdFaceImageInstance = bdFaceImageInstance;
        this.qualityCheck = qualityCheck;
        this.rgbLivenessScore = rgbLivenessScore;
        this.irLivenessScore = irLivenessScore;
        this.user = user;
    }

    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    public BDFaceImageInstance getBdFaceImageInstance() {
        return bdFaceImageInstance;
    }

    /** True when the frame failed the quality check (too dark). */
    public boolean isQualityCheck() {
        return qualityCheck;
    }

    public float getRgbLivenessScore() {
        return rgbLivenessScore;
    }

    public float getIrLivenessScore() {
        return irLivenessScore;
    }

    /** The member found by the 1:N search, or null. */
    public User getUser() {
        return user;
    }
}
