/*
 * Runs face detection on camera frames, then shows the matched member's balance and price and lets
 * them confirm a payment. initFaceConfig and initNirFaceConfig build image configs from the camera
 * sizes, and the frame callbacks load each frame's bytes into them. onCameraData then runs the SDK
 * check and hands the results to upLoad and showFrame. EventBus messages drive the rest: a balance
 * result swaps the tips panel for the member panel, and payment or second-screen cancel events
 * close the activity. The EventBus subscription lasts from onCreate to onDestroy.
 */
package com.bellenor.facepass.activity

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.example.datalibrary.callback.FaceDetectCallBack
import com.example.datalibrary.manager.FaceSDKManager
import com.example.datalibrary.model.BDFaceCheckConfig
import com.example.datalibrary.model.BDFaceImageConfig
import com.example.datalibrary.model.BDLiveConfig
import com.example.datalibrary.model.LivenessModel
import com.kongzue.dialogx.dialogs.WaitDialog
import com.bellenor.facepass.R
import com.bellenor.facepass.bean.FaceInfoBean
import com.bellenor.facepass.bean.MessageEvent
import com.bellenor.facepass.face.model.SingleBaseConfig
import com.bellenor.facepass.face.utils.FaceUtils
import com.bellenor.facepass.log.MyLog
import com.bellenor.facepass.utils.MoneyUtils
import com.bellenor.facepass.utils.TwoScreenUtil
import com.bellenor.facepass.viewmodel.MainViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 在这里检测用户比对人脸
 */
class FaceActivity : FacePageActivity() {

    /**
     * Holds the RGB frame config; it stays null until initFaceConfig runs, after which each frame
     * only replaces its data.
     */
    private var bdFaceImageConfig //RGB图像
            : BDFaceImageConfig? =
        null

    /**
     * Holds the NIR frame config; its data is refreshed in onNirCameraData and read later in
     * onCameraData.
     */
    private var bdNirFaceImageConfig //Nir图像
            : BDFaceImageConfig? =
        null
    private var ll_faceSucView: LinearLayout? = null
    private var ll_faceTipsView: LinearLayout? = null
    private var tvBalance: TextView? = null
    private var tvPayPrice: TextView? = null
    private var tvSuerPay: TextView? = null
    private var tvUserName: TextView? = null
    private var ivUser: ImageView? = null
    /**
     * Filled from the FaceUtils singleton in initFaceCheck and passed to every detection call.
     */
    private var bdFaceCheckConfig //比对人脸所需要的相关检测参数
            : BDFaceCheckConfig? = null
    private var bdLiveConfig //活体检测
            : BDLiveConfig? = null
    private val TAG = "FaceActivity"


    private val vm: MainViewModel by viewModels()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This registration is paired with unregister in onDestroy, so the activity stops
        // receiving events once it is destroyed.
        EventBus.getDefault().register(this)
        // Loads the face databases before any frame reaches the detection step.
        FaceSDKManager.getInstance().initDataBases(this)
        //初始检测配置
        initFaceCheck()
        tvUserName = findViewById(R.id.tv_user_name)
        tvBalance = findViewById(R.id.tv_balance)
        tvPayPrice = findViewById(R.id.tv_pay_price)
        tvSuerPay = findViewById(R.id.tv_suer_pay)
        ivUser = findViewById(R.id.iv_user)
        ll_faceSucView = findViewById(R.id.ll_faceSucView)
        ll_faceTipsView = findViewById(R.id.ll_faceTipsView)
        MyLog.i(TAG, "onCreate")

    }

    /**
     * MAIN thread mode delivers events on the UI thread, so the handler can change view visibility
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        when (event.type) {
            "get_balance_success" -> {
                ll_faceTipsView?.visibility = View.GONE
                ll_faceSucView?.visibility = View.VISIBLE
                // The event data must be a FaceInfoBean or null; a null value leaves the panel
                // empty, because showUserInfo ignores it.
                showUserInfo(event.data as FaceInfoBean?)
            }

            "twoscreencancel" -> {
                this.finish()
            }

            "get_payment_success" -> {
                this.finish()
            }

            "get_payment_fail" -> {
                this.finish()
            }

            else -> {
            }
        }
    }

    private fun showUserInfo(bean: FaceInfoBean?) {
        bean?.let {
            //更新余额，支付金额，用户图片，姓名
            val formatBalance = MoneyUtils.formatCurrency(bean.actualbalance)
            tvBalance?.text = "￥" + formatBalance
            val formatFaceCost = MoneyUtils.formatCurrency(bean.payPrice)
            tvPayPrice?.text = "￥" + formatFaceCost
            tvUserName?.text = bean.membername
            // When imgurl is null, no load is made and the image view keeps whatever it showed
            // before.
            if (null != bean.imgurl) {
                ivUser?.let { imageView ->
                    Glide.with(this).load(bean.imgurl).transform(
                        RoundedCorners(
                            SizeUtils.dp2px(8f)
                        )
                    ).into(imageView)
                }
            }
            // Each call to showUserInfo replaces this listener, so a click always pays for the
            // most recently shown bean.
            tvSuerPay?.setOnClickListener {
                val waitDialog = WaitDialog.show("支付中...")
                // Disabling the button and graying it while the request is pending stops a second
                // tap from sending a second payment.
                tvSuerPay?.isEnabled = false
                tvSuerPay?.setBackgroundResource(R.drawable.shape_gray_redius10_common1)
                MyLog.i(TAG, "发起支付--start")
                vm.payCreate(
                    bean.memberid ?: "",
                    bean.payPrice,
                    bean.actualbalance,
                    bean.orderplaceid
                ) {
                    waitDialog.doDismiss()
                    LogUtils.d("payCreate: ", "$it")
                    MyLog.i(TAG, "traceid:" + it?.traceid + "支付--end")
                    // A non-null result always ends the page: success posts the paid price,
                    // failure posts the server message or a fallback text. A null result keeps the
                    // page open and restores the button so the user can try again.
                    if (it != null) {
                        if (it.isSuccess == true) {
                            EventBus.getDefault()
                                .post(MessageEvent("get_payment_success", bean.payPrice))
                        } else {
                            EventBus.getDefault().post(MessageEvent("get_payment_fail",it.message?:"未知错误"))
                        }
                        finish()
                    } else {
                        tvSuerPay?.isEnabled = true
                        tvSuerPay?.setBackgroundResource(R.drawable.shape_btn_common)
                    }
                }

            }
        }
    }


    override fun initFaceConfig(cameraWidth: Int, cameraHeight: Int) {
        // Direction and mirroring come from the shared base config, and frames are read as NV21
        // YUV.
        bdFaceImageConfig = BDFaceImageConfig(
            cameraWidth,
            cameraHeight,
            SingleBaseConfig.getBaseConfig().rgbDetectDirection,
            SingleBaseConfig.getBaseConfig().mirrorDetectRGB,
            BDFaceSDKCommon.BDFaceImageType.BDFACE_IMAGE_TYPE_YUV_NV21
        )

    }

    override fun initNirFaceConfig(cameraWidth: Int, cameraHeight: Int) {
        bdNirFaceImageConfig = BDFaceImageConfig(
            cameraWidth,
            cameraHeight,
            SingleBaseConfig.getBaseConfig().nirDetectDirection,
            SingleBaseConfig.getBaseConfig().mirrorDetectNIR,
            BDFaceSDKCommon.BDFaceImageType.BDFACE_IMAGE_TYPE_YUV_NV21
        )
    }

    /**
     * 初检配置
     */
    private fun initFaceCheck() {
        bdFaceCheckConfig = FaceUtils.getInstance().bdFaceCheckConfig
        bdLiveConfig = FaceUtils.getInstance().bdLiveConfig
    }

    override fun onNirCameraData(nirData: ByteArray?) {
        // A null NIR frame is dropped, so the config keeps the previous frame's bytes.
        if (nirData == null) {
            return
        }
        //给NIR图像添加数据
        if (bdNirFaceImageConfig != null) {
            bdNirFaceImageConfig!!.setData(nirData)
        }

    }

    /**
     * Every RGB frame triggers a full check that uses the latest NIR bytes stored by
     * onNirCameraData.
     */
    override fun onCameraData(rgbData: ByteArray) {
        if (bdFaceImageConfig != null) {
            bdFaceImageConfig!!.setData(rgbData)
        }
        FaceSDKManager.getInstance().onDetectCheck(
            bdFaceImageConfig, bdNirFaceImageConfig, null, bdFaceCheckConfig,
            object : FaceDetectCallBack {
                override fun onFaceDetectCallback(livenessModel: MutableList<out LivenessModel>?) {
                    // Detection results go to upLoad, while the draw callback below sends them to
                    // showFrame for the face box.
                    upLoad(livenessModel)
                }

                override fun onTip(code: Int, errorMsg: String) {
                    // SDK tips are only logged and never shown to the user.
                    LogUtils.d("onTip: ", "code:$code msg:$errorMsg")

                }

                override fun onFaceDetectDarwCallback(livenessModelList: List<out LivenessModel>) {
                    showFrame(livenessModelList)

                }


            }
        )

    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // A key release goes first to TwoScreenUtil. If that consumes it, the default handling is
        // skipped.
        if (TwoScreenUtil.getInstance().dispatchKeyEvent(event!!)) {
            return true

        }
        return super.onKeyUp(keyCode, event)

    }


}
