/*
 * Turns the shared face settings into the face library's config objects. Each getter builds a new
 * object from SingleBaseConfig's current instance at call time, so a config already built does not
 * follow later setting changes. The check config also embeds a freshly built liveness config.
 */
package com.bellenor.facepass.face.utils;

import com.bellenor.facepass.face.model.BaseConfig;
import com.bellenor.facepass.face.model.SingleBaseConfig;
import com.example.datalibrary.model.BDFaceCheckConfig;
import com.example.datalibrary.model.BDFaceSDKConfig;
import com.example.datalibrary.model.BDLiveConfig;

/** Builds the face library's engine, check and liveness settings from the face settings. */
public class FaceUtils {
    /**
     * Created eagerly and holds no state; every call reads the settings anew.
     */
    private static final FaceUtils INSTANCE = new FaceUtils();

    public static FaceUtils getInstance() {
        return INSTANCE;
    }

    public BDFaceSDKConfig getBDFaceSDKConfig() {
        BDFaceSDKConfig config = new BDFaceSDKConfig();
        config.minFaceSize = SingleBaseConfig.getBaseConfig().getMinimumFace();
        return config;
    }

    public BDFaceCheckConfig getBDFaceCheckConfig() {
        BaseConfig base = SingleBaseConfig.getBaseConfig();
        BDFaceCheckConfig config = new BDFaceCheckConfig();
        config.qualityControl = base.isQualityControl();
        config.illumination = base.getIllumination();
        config.threshold = base.getThreshold();
        // Re-reads SingleBaseConfig rather than reusing base.
        config.liveConfig = getBDLiveConfig();
        return config;
    }

    public BDLiveConfig getBDLiveConfig() {
        BaseConfig base = SingleBaseConfig.getBaseConfig();
        BDLiveConfig config = new BDLiveConfig();
        config.liveType = base.getType();
        config.rgbLiveScore = base.getRgbLiveScore();
        config.nirLiveScore = base.getNirLiveScore();
        return config;
    }
}
