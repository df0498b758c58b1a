/*
 * Stand-in for the face data library's detect/search manager. initModel brings up the engine
 * (FaceSearch and ImageIllum, whose native side is the stand-in engine); until it has succeeded
 * (initStatus 0) onDetectCheck only tips "model not loaded". Then each frame goes, synchronously:
 * face box -> light (ImageIllum) and quality -> RGB / NIR liveness -> feature -> 1:N search in
 * FaceSearch (only when quality and the configured liveness pass) -> LivenessModel list to both
 * callbacks (an empty list when the frame shows no face). Rules in StandInEngine.
 */
package com.example.datalibrary.manager;

import android.content.Context;

import com.baidu.idl.main.facesdk.FaceSearch;
import com.baidu.idl.main.facesdk.ImageIllum;
import com.baidu.idl.main.facesdk.engine.StandInEngine;
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon;
import com.baidu.idl.main.facesdk.model.FaceInfo;
import com.baidu.idl.main.facesdk.model.Feature;
import com.example.datalibrary.api.FaceApi;
import com.example.datalibrary.callback.FaceDetectCallBack;
import com.example.datalibrary.listener.SdkInitListener;
import com.example.datalibrary.model.BDFaceCheckConfig;
import com.example.datalibrary.model.BDFaceImageConfig;
import com.example.datalibrary.model.BDFaceSDKConfig;
import com.example.datalibrary.model.BDLiveConfig;
import com.example.datalibrary.model.LivenessModel;
import com.example.datalibrary.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FaceSDKManager {
    public static int initStatus = -1;
    public static boolean initModelSuccess = false;
    private static final FaceSDKManager INSTANCE = new FaceSDKManager();

    private FaceSearch faceSearch;
    private ImageIllum imageIllum;
    private int minFaceSize;

    public static FaceSDKManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initModel(Context context, BDFaceSDKConfig config, SdkInitListener listener) {
        listener.initStart();
        try {
            FaceSearch search = new FaceSearch();
            search.getSize();
            ImageIllum illum = new ImageIllum();
            illum.imageIllum(new BDFaceImageInstance(new byte[1], 1, 1,
                    BDFaceSDKCommon.BDFaceImageType.BDFACE_IMAGE_TYPE_YUV_NV21), new AtomicInteger());
            faceSearch = search;
            imageIllum = illum;
            minFaceSize = config == null ? 0 : config.minFaceSize;
        } catch (Throwable e) {
            initStatus = -1;
            listener.initModelFail(-1, "face engine not loaded: " + e);
            return;
        }
        initStatus = 0;
        listener.initModelSuccess();
    }

    /** Opens the face library with this context and pushes it into the search. */
    public void initDataBases(Context context) {
        FaceApi.getInstance().initDatabases(context);
        initPush(context);
    }

    /** Reloads the in-memory library from the database and makes it the search index. */
    public synchronized void initPush(Context context) {
        if (faceSearch == null) {
            return;
        }
        List<User> users = FaceApi.getInstance().getAllUserList();
        FaceApi.getInstance().setUsers(users);
        faceSearch.featureClear();
        List<Feature> features = new ArrayList<>();
        for (User user : users) {
            byte[] f = user.getFeature();
            if (f != null && f.length > 0 && f.length % 512 == 0) {
                Feature feature = new Feature();
                feature.setId(user.getId());
                feature.setFeature(f);
                features.add(feature);
            }
        }
        faceSearch.pushPersonFeatureList(features);
    }

    public synchronized void onDetectCheck(BDFaceImageConfig rgb, BDFaceImageConfig nir, BDFaceImageConfig depth,
                                           BDFaceCheckConfig check, FaceDetectCallBack callback) {
        if (initStatus != 0 || faceSearch == null) {
            callback.onTip(-1, "人脸模型未加载");
            return;
        }
        if (rgb == null || rgb.data == null || check == null) {
            return;
        }
        List<LivenessModel> models = new ArrayList<>();
        int[] box = StandInEngine.faceBox(rgb.data, rgb.width, rgb.height);
        if (box == null || box[2] - box[0] < minFaceSize) {
            callback.onTip(0, "未检测到人脸");
        } else {
            BDFaceImageInstance image = new BDFaceImageInstance(rgb.data, rgb.width, rgb.height, rgb.imageType);
            AtomicInteger light = new AtomicInteger();
            boolean qualityFail = check.qualityControl
                    && (imageIllum.imageIllum(image, light) != 0 || light.get() < check.illumination);
            byte[] feature = StandInEngine.feature(rgb.data, rgb.width, box);
            float rgbScore = StandInEngine.rgbLiveness(rgb.data, rgb.width, rgb.height, box);
            float nirScore = nir == null || nir.data == null ? 0f
                    : StandInEngine.nirLiveness(feature, nir.data, nir.width, nir.height);
            BDLiveConfig live = check.liveConfig;
            boolean alive = live.liveType < 1 || rgbScore >= live.rgbLiveScore
                    && (live.liveType < 2 || nirScore >= live.nirLiveScore);
            User user = null;
            if (!qualityFail && alive) {
                List<? extends Feature> hits = faceSearch.search(
                        BDFaceSDKCommon.FeatureType.BDFACE_FEATURE_TYPE_LIVE_PHOTO, check.threshold, 1, feature, true);
                if (hits != null && !hits.isEmpty() && hits.get(0).getScore() >= check.threshold) {
                    user = FaceApi.getInstance().getUserById(hits.get(0).getId());
                }
            }
            FaceInfo info = new FaceInfo((box[0] + box[2]) / 2f, (box[1] + box[3]) / 2f,
                    box[2] - box[0], box[3] - box[1]);
            models.add(new LivenessModel(info, image, qualityFail, rgbScore, nirScore, user));
        }
        callback.onFaceDetectCallback(models);
        callback.onFaceDetectDarwCallback(models);
    }
}
