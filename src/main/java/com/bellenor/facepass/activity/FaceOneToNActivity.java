/*
 * Runs face detection on camera frames for a payment screen. The parent activity supplies frame
 * sizes through initFaceConfig and initNirFaceConfig, then delivers frames through onCameraData
 * and onNirCameraData. Each RGB frame, together with the most recently stored NIR data and the
 * check config, is handed to FaceSDKManager.onDetectCheck. Its callbacks route results to upLoad
 * and showFrame. EventBus messages received on the main thread either close the screen or pass
 * balance data to showUserInfo.
 */
package com.bellenor.facepass.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon;
import com.example.datalibrary.callback.FaceDetectCallBack;
import com.example.datalibrary.manager.FaceSDKManager;
import com.example.datalibrary.model.BDFaceCheckConfig;
import com.example.datalibrary.model.BDFaceImageConfig;
import com.example.datalibrary.model.BDLiveConfig;
import com.example.datalibrary.model.LivenessModel;
import com.bellenor.facepass.R;
import com.bellenor.facepass.bean.AccountBalanceBean;
import com.bellenor.facepass.bean.MessageEvent;
import com.bellenor.facepass.face.model.SingleBaseConfig;
import com.bellenor.facepass.face.utils.FaceUtils;
import com.bellenor.facepass.log.MyLog;
import com.bellenor.facepass.utils.TwoScreenUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 支付人脸页面
 */
public class FaceOneToNActivity extends FacePageActivity {
    /**
     * RGB frame descriptor, created once the camera size is known; onCameraData reuses it and only
     * replaces its data for each frame.
     */
    private BDFaceImageConfig bdFaceImageConfig;
    /**
     * NIR frame descriptor, assigned only when the parent calls initNirFaceConfig; until then the
     * detector receives null for it.
     */
    private BDFaceImageConfig bdNirFaceImageConfig;


    /**
     * 显示成功布局
     */
    private LinearLayout ll_faceSucView;
    /**
     * 显示失败布局
     */
    private LinearLayout ll_faceTipsView;
    /**
     * Detection thresholds read from the FaceUtils singleton in initFaceCheck and passed with
     * every RGB frame.
     */
    private BDFaceCheckConfig bdFaceCheckConfig;
    private BDLiveConfig bdLiveConfig;

    String TAG = "FaceOneToNActivity";

    /**
     * 人员名字
     */
    private TextView tvUserName;
    /**
     * 余额
     */
    private TextView tvBalance;
    /**
     * 金额
     */
    private TextView tvPayPrice;
    /**
     * 人员头像
     */
    private ImageView ivUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy so the activity stops receiving events once it is
        // destroyed.
        EventBus.getDefault().register(this);
        FaceSDKManager.getInstance().initDataBases(this);
        initFaceCheck();

        tvUserName = findViewById(R.id.tv_user_name);
        tvBalance = findViewById(R.id.tv_balance);
        tvPayPrice = findViewById(R.id.tv_pay_price);
        ivUser = findViewById(R.id.iv_user);
        ll_faceSucView = findViewById(R.id.ll_faceSucView);
        ll_faceTipsView = findViewById(R.id.ll_faceTipsView);


        MyLog.i(TAG,"onCreate");
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent msg) {
        // A null type would throw NullPointerException in this string switch; types not listed
        // here are ignored.
        String type = msg.getType();
        switch (type) {
            case "twoscreencancel":
                finish();
                break;
            case "get_balance_success":
                // The payload is cast without a check, so data that is not an AccountBalanceBean
                // throws ClassCastException.
                showUserInfo((AccountBalanceBean) msg.getData());
                break;
        }
    }

    @Override
    protected void initFaceConfig(int width, int height) {
        // Width and height come from the parent; orientation and mirroring come from the shared
        // base config, and frames are read as NV21.
        bdFaceImageConfig = new BDFaceImageConfig(width, height,
                SingleBaseConfig.getBaseConfig().getRgbDetectDirection(),
                SingleBaseConfig.getBaseConfig().getMirrorDetectRGB(),
                BDFaceSDKCommon.BDFaceImageType.BDFACE_IMAGE_TYPE_YUV_NV21);
    }

    @Override
    void initNirFaceConfig(int width, int height) {

        bdNirFaceImageConfig = new BDFaceImageConfig(width, height,
                SingleBaseConfig.getBaseConfig().getNirDetectDirection(),
                SingleBaseConfig.getBaseConfig().getMirrorDetectNIR(),
                BDFaceSDKCommon.BDFaceImageType.BDFACE_IMAGE_TYPE_YUV_NV21);
    }

    private void initFaceCheck() {
        bdFaceCheckConfig = FaceUtils.getInstance().getBDFaceCheckConfig();
        bdLiveConfig = FaceUtils.getInstance().getBDLiveConfig();
    }


    @Override
    void onNirCameraData(byte[] nv21) {
        // NIR frames are only stored here; detection runs when the next RGB frame arrives, using
        // whatever NIR data was set last.
        bdNirFaceImageConfig.setData(nv21);
    }

    @Override
    void onCameraData(byte[] nv21) {
        bdFaceImageConfig.setData(nv21);
        // Every RGB frame triggers a detection pass. Final results go to upLoad, drawing results
        // go to showFrame, and tips are dropped.
        FaceSDKManager.getInstance().onDetectCheck(bdFaceImageConfig, bdNirFaceImageConfig,null, bdFaceCheckConfig,
                new FaceDetectCallBack() {
                    @Override
                    public void onFaceDetectCallback(List<LivenessModel> livenessModelList) {
                        upLoad(livenessModelList);
                    }

                    @Override
                    public void onFaceDetectDarwCallback(List<LivenessModel> livenessModelList) {
                        showFrame(livenessModelList);
                    }

                    @Override
                    public void onTip(int code, String msg) {
                    }

                });
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The two-screen helper sees each key release first; if it consumes the event, default
        // activity handling is skipped.
        if (TwoScreenUtil.Companion.getInstance().dispatchKeyEvent(event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    private void showUserInfo(AccountBalanceBean accountBalanceBean) {
    }

}
