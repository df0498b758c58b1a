/* Stand-in for the face data library's SDK set-up listener (FaceSDKManager.initModel). */
package com.example.datalibrary.listener;

public interface SdkInitListener {
    void initStart();

    void initLicenseSuccess();

    void initLicenseFail(int errorCode, String msg);

    void initModelSuccess();

    void initModelFail(int errorCode, String msg);
}
