/* Stand-in for the face data library's detection callback (FaceSDKManager.onDetectCheck). */
package com.example.datalibrary.callback;

import com.example.datalibrary.model.LivenessModel;

import java.util.List;

public interface FaceDetectCallBack {
    void onFaceDetectCallback(List<LivenessModel> livenessModel);

    void onTip(int code, String msg);

    void onFaceDetectDarwCallback(List<LivenessModel> livenessModelList);
}
