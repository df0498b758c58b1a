/*
 * Runs the face-recognition step of a payment: upLoad receives each batch of liveness results,
 * limits the search to a five second window, maps the first face into the preview's coordinates
 * and checks that it sits inside the on-screen circle before payHint picks the outcome. The
 * outcomes are timeout, recognized user, quality prompt, failed liveness or unknown person. A
 * recognized user sets isRecognized, so upLoad ignores all later frames, and starts getFaceInfo,
 * which asks MainViewModel.preCreate for the member's balance against the stored price. Results
 * leave the fragment only as EventBus MessageEvents keyed by strings such as get_payment_fail and
 * get_balance_success. initView must run before any frame arrives, because the views, thresholds
 * and surface view it loads are later dereferenced with !!.
 */
package com.bellenor.facepass.fragment

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.LogUtils
import com.example.datalibrary.fragment.BaseFragment
import com.example.datalibrary.gl.view.GlMantleSurfacView
import com.example.datalibrary.model.LivenessModel
import com.example.datalibrary.model.User
import com.example.datalibrary.utils.FaceOnDrawTexturViewUtil
import com.example.datalibrary.utils.FileUtils
import com.kongzue.dialogx.dialogs.WaitDialog
import com.tencent.bugly.crashreport.CrashReport
import com.bellenor.facepass.R
import com.bellenor.facepass.activity.FacePageActivity
import com.bellenor.facepass.bean.FaceInfoBean
import com.bellenor.facepass.bean.MessageEvent
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.face.model.SingleBaseConfig
import com.bellenor.facepass.log.MyLog
import com.bellenor.facepass.utils.MMKVUtils
import com.bellenor.facepass.viewmodel.MainViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class PaymentFragment : BaseFragment() {

    private var TAG: String = "PaymentFragment"
    /**
     * Prompt line under the preview: cleared when no face is present, otherwise rewritten each
     * frame with the framing, liveness or not-recognized message.
     */
    private var preToastText: TextView? = null
    /**
     * Shows the orange loading icon while the face is outside the circle and the grey one while it
     * is inside.
     */
    private var progressBarView: ImageView? = null
    /**
     * Wall-clock millis at which the current five second window began; written only when
     * shouldStartTimer is true.
     */
    private var searchStartTime: Long = 0L

    /**
     * Scratch buffer reused every frame, holding centre x, centre y and two size slots; it goes
     * through converttPointXY before being compared with the circle bounds.
     */
    private val pointXY = FloatArray(4)
    /**
     * Set to true once a user matches; while it is true upLoad returns at once, and this class
     * only ever sets it to true.
     */
    private var isRecognized = false
    /**
     * This icon and isMaskImage are switched between their success and fail images by payHint.
     */
    private var isCheckImageView: ImageView? = null
    private var isMaskImage: ImageView? = null
    override fun getContentLayout(): Any {
        return R.layout.fragment_payment
    }


    /**
     * Result text whose colour and wording payHint sets for the timeout and success cases.
     */
    private var detectRegTxt: TextView? = null
    /**
     * Hidden, and payHintRl shown, as soon as a timeout or a recognized user is displayed.
     */
    private var progressLayout: RelativeLayout? = null
    private var payHintRl: RelativeLayout? = null
    private var detectRegImageItem: ImageView? = null
    /**
     * Liveness mode from the config: 1 checks only the RGB score, 2 checks both NIR and RGB, and
     * any other value skips the liveness checks in payHint.
     */
    private var mLiveType: Int = 0
    /**
     * Frames whose rgbLivenessScore is below this threshold are rejected; nirLiveScore plays the
     * same role for the IR score in mode 2.
     */
    private var mRgbLiveScore = 0f

    private var nirLiveScore = 0f
    /**
     * Taken from FacePageActivity; its circleX, circleY and circleRadius define the square the
     * face box must fit inside.
     */
    private var glMantleSurfacView: GlMantleSurfacView? = null

    private var mainViewModel: MainViewModel? = null

    override fun initView(contentView: View?) {
        super.initView(contentView)
        MyLog.i(TAG, "initview")
        mainViewModel = ViewModelProvider(this)[MainViewModel::class.java]
        // upLoad and payHint use these views with !!, so they have to be bound here before frames
        // arrive.
        if (contentView != null) {
            preToastText = contentView.findViewById(R.id.pre_toast_text)
            progressBarView = contentView.findViewById(R.id.progress_bar_view)
            isMaskImage = contentView.findViewById(R.id.is_mask_image)
            isCheckImageView = contentView.findViewById(R.id.is_check_image_view)
            detectRegTxt = contentView.findViewById(R.id.detect_reg_txt)
            progressLayout = contentView.findViewById(R.id.progress_layout)
            payHintRl = contentView.findViewById(R.id.pay_hintRl)
            detectRegImageItem = contentView.findViewById(R.id.detect_reg_image_item)
        }
        // Thresholds and mode are read once, so config changes are not seen until initView runs
        // again.
        mRgbLiveScore = SingleBaseConfig.getBaseConfig().rgbLiveScore
        nirLiveScore = SingleBaseConfig.getBaseConfig().nirLiveScore
        mLiveType = SingleBaseConfig.getBaseConfig().type
        // The hosting activity must be a FacePageActivity, otherwise this cast throws
        // ClassCastException.
        glMantleSurfacView = (requireActivity() as FacePageActivity).glMantleSurfacView
    }

    /**
     * 显示好识别的人脸框
     */
    override fun upLoad(models: List<LivenessModel>?) {
        // The base class gets every batch, including ones that arrive after recognition or
        // timeout, because this call precedes the early returns.
        super.upLoad(models)
        if (isRecognized) {
            return
        }
        // The timer starts on the first frame after construction or after a recognized user resets
        // shouldStartTimer, so each attempt gets its own five second window.
        if (shouldStartTimer) {
            shouldStartTimer = false
            searchStartTime = System.currentTimeMillis()
        }
        // Example: window started at 1000 and now is 6001, so elapsed is 5001 > 5000 and the
        // timeout path runs; at exactly 5000 the search continues.
        var searchElapsedTime = System.currentTimeMillis() - searchStartTime
        // After 5000 ms without a recognized user every later frame lands here and keeps showing
        // the timeout state until shouldStartTimer is reset.
        if (searchElapsedTime > 5 * 1000) {
            payHint(null)
            LogUtils.d("endSearchTime: $searchElapsedTime")
            return
        }
        // An empty batch clears the prompt but leaves the window running, so time without a face
        // still counts toward the timeout.
        if (models == null || models.size == 0) {
            preToastText!!.text = ""
            return
        }
        // Only the first model is used; any further faces in the batch are ignored.
        val model: LivenessModel = models[0]
        pointXY[0] = model.faceInfo.centerX
        pointXY[1] = model.faceInfo.centerY
        pointXY[2] = model.faceInfo.width
        // Both size slots take faceInfo.width, so the box tested below is a square with that side.
        pointXY[3] = model.faceInfo.width
        FaceOnDrawTexturViewUtil.converttPointXY(pointXY, glMantleSurfacView, model.bdFaceImageInstance, model.faceInfo.width.toFloat())
        // Bounding square of the circle, e.g. circleX 400, circleY 300, radius 200 gives left 200,
        // right 600, top 100, bottom 500.
        val left = glMantleSurfacView!!.circleX - glMantleSurfacView!!.circleRadius
        val right = glMantleSurfacView!!.circleX + glMantleSurfacView!!.circleRadius
        val top = glMantleSurfacView!!.circleY - glMantleSurfacView!!.circleRadius
        val bottom = glMantleSurfacView!!.circleY + glMantleSurfacView!!.circleRadius
        // The whole box must lie within that square: with centre 400,300 and size 300 the box
        // spans 250..550 by 150..450 and passes, while size 500 starts at x 150 < 200 and fails.
        if (pointXY[0] - pointXY[2] / 2 < left || pointXY[0] + pointXY[2] / 2 > right || pointXY[1] - pointXY[3] / 2 < top || pointXY[1] + pointXY[3] / 2 > bottom) {
            preToastText!!.text = "请保持面部在取景框内"
            progressBarView!!.setImageResource(R.mipmap.ic_loading_orange)
        } else {
            preToastText!!.text = "正在识别中..."
            progressBarView!!.setImageResource(R.mipmap.ic_loading_grey)
            //支付提示
            payHint(model)
        }
    }


    /**
     * True at construction and again after each recognized user; upLoad consumes it to stamp
     * searchStartTime.
     */
    private var shouldStartTimer = true
    /**
     * Guards the failure event so only the first timeout posts it; nothing in this class sets it
     * back to true.
     */
    var isFirstTimeout = true

    /**
     * A null model means the search window ran out; otherwise the model comes from a face already
     * inside the circle.
     */
    private fun payHint(livenessModel: LivenessModel?) {
        if (livenessModel == null) {
            isMaskImage!!.setImageResource(R.mipmap.ic_mask_fail)
            isCheckImageView!!.setImageResource(R.mipmap.ic_icon_fail_sweat)
            detectRegTxt!!.setTextColor(Color.parseColor("#FECD33"))
            detectRegTxt!!.text = "识别超时"
            progressLayout!!.visibility = View.GONE
            payHintRl!!.visibility = View.VISIBLE
            if (isFirstTimeout) {
                LogUtils.d("识别超时")
                isFirstTimeout = false
                // Reports a no-face payment failure to subscribers, carrying
                // Constants.PAY_FAIL_NO_FACE.
                EventBus.getDefault().post(
                    MessageEvent(
                        "get_payment_fail",
                        Constants.PAY_FAIL_NO_FACE
                    )
                )
            }
            return
        }
        val user = livenessModel.user
        if (user != null) {
            // Resetting shouldStartTimer makes the next attempt start a fresh five second window.
            shouldStartTimer = true
            // Posted before the balance query starts, so subscribers learn of the match before any
            // balance result.
            EventBus.getDefault().post(MessageEvent("1", ""))
            progressLayout!!.visibility = View.GONE
            payHintRl!!.visibility = View.VISIBLE
            isMaskImage?.setImageResource(R.mipmap.ic_mask_success)
            isCheckImageView?.setImageResource(R.mipmap.ic_icon_success_star)
            detectRegTxt?.setTextColor(Color.parseColor("#00BAF2"))
            detectRegTxt?.text = FileUtils.spotString(user.userName) + " 识别成功"
            // Set only after the success UI is shown; from the next frame on upLoad returns
            // immediately.
            isRecognized = true
            //查询成功后，调用查询余额接口
            getFaceInfo(user)
        } else {

            // A flagged quality check only prompts the user to face the camera; liveness is not
            // evaluated for that frame.
            if (livenessModel.isQualityCheck) {
                preToastText!!.text = "请正对摄像头"
                return
            }
            //单目活体
            if (mLiveType == 1) {
                val rgbLivenessScore = livenessModel.rgbLivenessScore
                LogUtils.d(
                    TAG,
                    "单目：rgbLivenessScore:$rgbLivenessScore" + "mRgbLiveScore:" + mRgbLiveScore
                )
                MyLog.i(
                    TAG,
                    "单目活体------>rgbLivenessScore:$rgbLivenessScore" + "mRgbLiveScore:" + mRgbLiveScore
                )
                // A score equal to the threshold passes: with threshold 0.8, 0.79 fails and 0.8
                // passes.
                if (rgbLivenessScore < mRgbLiveScore) {
                    preToastText!!.text = "活体检测未通过"
                    return
                }
            }
            //双目
            else if (mLiveType == 2) {
                val rgbLivenessScore = livenessModel.rgbLivenessScore
                val irLivenessScore = livenessModel.irLivenessScore
                LogUtils.d(
                    TAG,
                    "nirLivenessScore：$irLivenessScore" + "nirLiveScore：" + nirLiveScore +
                            "rgbLivenessScore:" + rgbLivenessScore + "mRgbLiveScore:" + mRgbLiveScore
                )
                MyLog.i(
                    TAG,
                    "双目活体------>nirLivenessScore：$irLivenessScore" + "nirLiveScore：" + nirLiveScore +
                            "rgbLivenessScore:" + rgbLivenessScore + "mRgbLiveScore:" + mRgbLiveScore
                )
                // Failing either score rejects the frame, e.g. IR 0.9 against 0.7 passes but RGB
                // 0.6 against 0.8 still fails.
                if (irLivenessScore < nirLiveScore || rgbLivenessScore < mRgbLiveScore) {
                    preToastText!!.text = "活体检测未通过"
                    return
                }
            }

            // Reached when no user matched and liveness passed or was skipped because mLiveType
            // was neither 1 nor 2.
            LogUtils.d(TAG, "未识别到人员信息:" + user?.userName)
            preToastText!!.text = "未识别到人员信息"
        }
    }


    private fun getFaceInfo(user: User) {
        val memberId = user.userId
        // The stored price must be a numeric string; it is parsed here, before the coroutine and
        // its try block.
        val payPrice = MMKVUtils.getString(Constants.KEY_PAY_PRICE).toDouble()
        // The dialog is dismissed inside the callback and again in finally, so every path that
        // reaches the coroutine closes it.
        val dialog = WaitDialog.show("加载中...")
        MyLog.i(TAG, "查询余额--start")
        // Scoped to the view lifecycle, so the query is cancelled when the fragment's view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A null userId makes memberId!! throw inside the try, where the Exception branch
                // reports it.
                mainViewModel?.preCreate(memberId!!, payPrice) {
                    dialog.doDismiss()
                    if (it != null) {
                        MyLog.i(TAG, "traceid:${it.traceid}查询余额--end")
                        if (it.isSuccess) {
                            it.data?.let {
                                //查询余额        成功
                                if (it.availablebalanceamount < payPrice) {
                                    EventBus.getDefault().post(
                                        MessageEvent(
                                            "get_payment_fail",
                                            Constants.PAY_FAIL_INSUFFICIENT_BALANCE
                                        )
                                    )
                                } else {
                                    // On sufficient balance the member, price and order data are
                                    // bundled and handed on through get_balance_success.
                                    var faceinfoBean = FaceInfoBean()
                                    // Null uid, user name and image name become empty strings in
                                    // the bean.
                                    faceinfoBean.memberid = it.uid ?: ""
                                    faceinfoBean.membername = user.userName ?: ""
                                    faceinfoBean.payPrice = payPrice
                                    faceinfoBean.imgurl = user.imageName ?: ""
                                    faceinfoBean.actualbalance = it.actualbalanceamount
                                    faceinfoBean.orderplaceid = it.orderplaceid
                                    EventBus.getDefault().post(
                                        MessageEvent(
                                            "get_balance_success",
                                            faceinfoBean
                                        )
                                    )
                                }

                            }
                        } else {
                            // A response that is not a success forwards the server message, or a
                            // generic unknown-error text when it is null.
                            EventBus.getDefault()
                                .post(MessageEvent("get_payment_fail", it.message ?: "未知错误"))
                        }
                    } else {
                        // A null response posts the same generic unknown-error failure.
                        EventBus.getDefault()
                            .post(MessageEvent("get_payment_fail", "未知错误"))
                    }

                }
            } catch (e: CancellationException) {
                e.printStackTrace()
                CrashReport.postCatchedException(e)
            } catch (e: Exception) {
                e.printStackTrace()
                CrashReport.postCatchedException(e)
            } finally {
                dialog.doDismiss()
            }
        }

    }


}
