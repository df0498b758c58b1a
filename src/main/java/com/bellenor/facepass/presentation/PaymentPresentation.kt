/*
 * Drives a cashier screen on a secondary display, where hardware keys enter an amount and start a
 * charge, and EventBus messages report the result. Keystrokes go from dispatchKeyEvent into
 * handleKeyEvent, which edits the amount text. Enter calls surePayment, which validates the
 * amount, sets payStatus to collecting and informs the shared view model. A success or failure
 * event updates payStatus and the view model, then payDelayClose returns everything to idle after
 * two seconds. payStatus is the state every method shares: showPayStatus redraws the status panel
 * from it, and key handling is gated on it.
 */
package com.bellenor.facepass.presentation

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Display
import android.view.KeyEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.bellenor.facepass.R
import com.bellenor.facepass.activity.MainActivity
import com.bellenor.facepass.bean.MessageEvent
import com.bellenor.facepass.common.Constants.CASHIER_FAST_MODE
import com.bellenor.facepass.common.Constants.CASHIER_FLEXIBLE_MODE
import com.bellenor.facepass.common.Constants.CASHIER_MODE_KEY
import com.bellenor.facepass.common.Constants.KEY_FIXED_MONEY
import com.bellenor.facepass.common.Constants.KEY_PAY_PRICE
import com.bellenor.facepass.databinding.PresentationReceivePaymentBinding
import com.bellenor.facepass.log.MyLog
import com.bellenor.facepass.utils.DeviceUtils
import com.bellenor.facepass.utils.MMKVUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * modeType picks flexible or fast cashier behaviour and defaults to flexible; btnClick is called
 * with 1 when Escape is pressed.
 */
class PaymentPresentation(context: Context, display: Display, private val modeType: Int = CASHIER_FLEXIBLE_MODE, var btnClick: (Int) -> Unit) : BasePresentation(context, display) {
    private var binding: PresentationReceivePaymentBinding? = null
    private var TAG = "PaymentPresentation"
    /**
     * Resolved on first use by casting the context to MainActivity, so the presentation must be
     * built with that activity's context or the first access throws.
     */
    private val viewModel by lazy {
        (context as MainActivity).viewModel
    }
    var payStatus = -1//支付状态。未开始:-1,收款中:0，收款成功：1,收款失败：2，金额为0：3
    var payFailInfo = ""
    /**
     * Main-looper handler that carries only the delayed return to idle; surePayment clears all its
     * pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyLog.i(TAG, "onCreate")
        // Registered here and unregistered in onDetachedFromWindow, so payment results reach this
        // screen only while it is attached.
        EventBus.getDefault()?.register(this)
        binding = PresentationReceivePaymentBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        // Persists the current cashier mode each time the screen is created.
        MMKVUtils.put(CASHIER_MODE_KEY,modeType)

        initView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        when (event.type) {
            "get_payment_success" -> {//收款成功
                // A success event must carry a Double in data; any other type makes this cast
                // throw.
                viewModel.payprice.value = event.data as Double
                payStatus = 1
                viewModel.setState(2)
                payDelayClose()
            }
            "get_payment_fail" -> {//收款失败
                payStatus = 2
                viewModel.setState(3)
                payFailInfo = "" + event.data
                viewModel.setFailInfo("" + event.data)
                payDelayClose()
            }
        }

        // Runs for every event type, so an unrelated message just redraws the current status.
        showPayStatus()
    }

    /**
     * Keeps the result visible for 2000 ms, then returns to the idle state. In flexible mode the
     * amount is cleared unless the payment failed; fast mode keeps it for the next charge. An amount
     * confirmed before then drops the pending return.
     */
    private fun payDelayClose() {
        handler.postDelayed({
            if (modeType == CASHIER_FLEXIBLE_MODE && payStatus != 2) {
                binding?.editPrice?.setText("")
            }
            payStatus = -1
            showPayStatus()
            viewModel.setState(0)
        }, 2000)
    }

    private fun initView() {
        showPaymentMode(modeType)
        binding?.let {
            if (modeType == CASHIER_FAST_MODE) {
                // Fast mode prefills the amount saved by the last confirmed charge, or leaves the
                // field empty if none was saved.
                it.editPrice.setText(MMKVUtils.getString(KEY_FIXED_MONEY, ""))
            }
            binding!!.tvServiceSn.text = "设备编号：" + DeviceUtils.getSN(context)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        MyLog.d(TAG, "按键事件：" + event.keyCode)
        handleKeyEvent(event)  // 调用该方法捕获按键事件
        // Returning true consumes every key, so the presentation's default key handling never
        // runs.
        return true
    }

    private fun handleKeyEvent(event: KeyEvent) {
        // While a charge is in progress or its result is shown, only Delete gets through, so
        // digits, Enter, Back and Escape are ignored until payStatus is back to -1.
        if (payStatus != -1) {//支付状态未开始才能按金额相关按钮
            if (event.keyCode != KeyEvent.KEYCODE_DEL) {
                return
            }
        }
        // Maps keys to the character to insert; Delete and any unlisted key give an empty string,
        // which the insert branch below skips.
        val inputContent = when (event.keyCode) {
            KeyEvent.KEYCODE_0 -> "0"
            KeyEvent.KEYCODE_1 -> "1"
            KeyEvent.KEYCODE_2 -> "2"
            KeyEvent.KEYCODE_3 -> "3"
            KeyEvent.KEYCODE_4 -> "4"
            KeyEvent.KEYCODE_5 -> "5"
            KeyEvent.KEYCODE_6 -> "6"
            KeyEvent.KEYCODE_7 -> "7"
            KeyEvent.KEYCODE_8 -> "8"
            KeyEvent.KEYCODE_9 -> "9"
            KeyEvent.KEYCODE_PERIOD -> "."//小数点
            KeyEvent.KEYCODE_NUMPAD_DOT -> "."//小数点
            KeyEvent.KEYCODE_DEL -> ""//删除
            else -> ""
        }

        binding?.let {
            var text = it.editPrice.text.toString().trim()
            var cursorPosition = it.editPrice.selectionStart
            // Any non-empty text moves the insert point to its end, so input always appends and
            // Delete always removes the last character, wherever the caret is.
            if (text.isNotEmpty()) {
                cursorPosition = text.length
            }

            if (event.keyCode == KeyEvent.KEYCODE_DEL) {
                if (payStatus == -1) {
                    if (cursorPosition > 0) {
                        text = StringBuilder(text).delete(cursorPosition - 1, cursorPosition).toString()

                        // 设置编辑文本内容和光标位置
                        it.editPrice.setText(text)
                        it.editPrice.setSelection(cursorPosition - 1)
                    }
                } else {
                    // Outside the idle state Delete acts as the clear button: it dismisses a
                    // zero-amount or failure result, cancels a charge in progress by posting
                    // twoscreencancel, and on success wipes the amount.
                    when (payStatus) {
                        3, 2 -> {
                            payStatus = -1
                            viewModel.setState(0)
                        }

                        0 -> {
                            payStatus = -1
                            EventBus.getDefault().post(MessageEvent("twoscreencancel"))
                            viewModel.setState(0)
                        }

                        else -> {
                            it.editPrice.setText("")
                        }
                    }

                    showPayStatus()
                }
            } else {//0-9按键处理
                // At most 7 characters including the decimal point, e.g. 9999.99 fits but 99999.99
                // cannot be typed.
                if (inputContent.isNotEmpty() && text.length < 7) {//限制长度为7位
                    val strBuild = StringBuilder(text)
                    strBuild.insert(cursorPosition, inputContent)
                    val newText = strBuild.toString()

                    // A second point splits the text into three parts and is dropped, and a third
                    // decimal digit makes the fraction longer than 2 and is dropped, e.g. 12.35
                    // followed by 6 stays 12.35.
                    if (newText.contains(".")) {//输入的有小数点
                        // A lone point can only arise on empty text; rejecting it keeps the amount
                        // from starting with a point.
                        if (newText.length == 1 && newText.startsWith(".")) {//只输入了一个"."
                            it.editPrice.setText("")
                            it.editPrice.setSelection(0)
                            return
                        }
                        val parts = newText.split(".")
                        if (parts.size == 2) {//已有一个小数点，还能输入数字
                            if (parts[1].length <= 2) {//限制小数长度只能2位
                                it.editPrice.setText(newText)
                                it.editPrice.setSelection(cursorPosition + 1)
                            }
                        }
                    } else {
                        if (newText.length >= 2) {
                            // A leading zero followed by a digit clears the whole field, e.g. 0
                            // then 1 leaves it empty, while 0 then . gives 0. through the decimal
                            // branch above.
                            if (newText[0] == '0' && Character.isDigit(newText[1])) {//限制输入为“00”，"01"，"0011"等无效情况
                                it.editPrice.setText("")
                                it.editPrice.setSelection(0)
                                return
                            }
                        }
                        it.editPrice.setText(newText)
                        it.editPrice.setSelection(cursorPosition + 1)
                    }
                }
            }

            when (event.keyCode) {
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    // Reached only in the idle state because of the guard at the top, so a charge
                    // cannot be restarted while one is pending or its result is shown.
                    surePayment()
                }

                KeyEvent.KEYCODE_BACK -> {
                    when (payStatus) {
                        3, 2 -> {
                            payStatus = -1
                            viewModel.setState(0)
                        }

                        0 -> {
                            payStatus = -1
                            EventBus.getDefault().post(MessageEvent("twoscreencancel"))
                            viewModel.setState(0)
                        }

                        else -> {
                            it.editPrice.setText("")
                        }
                    }

                    showPayStatus()
                }

                KeyEvent.KEYCODE_ESCAPE -> {
                    if (payStatus == 0) {//收款中状态清空
                        EventBus.getDefault().post(MessageEvent("twoscreencancel"))
                        viewModel.setState(0)
                    }

                    btnClick.invoke(1)
                }
            }
        }
    }

    private fun surePayment() {
        handler.removeCallbacksAndMessages(null)
        val priceStr = binding?.editPrice?.text.toString().trim()
        // Text that parses to zero or not at all gives 0.0, so e.g. "0.00" shows state 3 instead
        // of starting a charge.
        val price = priceStr.toDoubleOrNull() ?: 0.0
        MyLog.d("surePayment", "price:$priceStr")
        if (priceStr.isEmpty() || price == 0.0) {//金额为空或者为0
            // Nothing schedules a return from state 3; only Delete clears it, since every other
            // key is blocked while payStatus is not -1.
            payStatus = 3
            showPayStatus()
            return
        }

        payStatus = 0
        showPayStatus()
        viewModel.setState(1)
        // The confirmed amount is stored as text under KEY_PAY_PRICE; fast mode also keeps it as
        // the amount initView prefills next time.
        MMKVUtils.put(KEY_PAY_PRICE, priceStr)
        if (modeType == CASHIER_FAST_MODE) {
            MMKVUtils.put(KEY_FIXED_MONEY, priceStr)
        }
    }

    private fun showPaymentMode(modeType: Int) {
        binding?.let {
            // Only two modes are distinguished: any modeType other than flexible is labelled as
            // fast.
            if (modeType == CASHIER_FLEXIBLE_MODE) {
                it.tvModeName.text = "灵活收款模式"
                it.tvModeDes.text = "说明：输入金额后点击“确认”完成收款，收款完成后金额会重置为0.00，适用点菜等价格会经常变化的收款场景。\n\n可点击“设置”切换收款模式。"
            } else {
                it.tvModeName.text = "快速收款模式"
                it.tvModeDes.text = "说明：输入金额后点击“确认”完成收款，收款完成后金额会保持为上次输入的金额，适用于按人收费等连续固定金额收款场景。\n\n可点击“设置”切换收款模式。"
            }
        }
    }

    private fun showPayStatus() {
        binding?.let {
            val priceStr = it.editPrice.text.toString().trim()
            val statusBinding = it.statusLayout
            when (payStatus) {
                0 -> {//收款中
                    statusBinding.payStatusView.visibility = View.VISIBLE
                    statusBinding.ivPayStatus.setImageResource(R.mipmap.ic_payment_success)
                    statusBinding.tvPayStatus.setTextColor(Color.parseColor("#101010"))
                    val content = "收款中-${priceStr}元"
                    val spannableText = SpannableString(content)
                    // Only the amount inside the message is coloured, located by its first index
                    // in the built string, e.g. for 12.5 the span covers the four characters after
                    // the dash.
                    spannableText.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_f94a56)),
                        content.indexOf(priceStr, 0),
                        content.indexOf(priceStr, 0) + priceStr.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    statusBinding.tvPayStatus.text = spannableText
                    statusBinding.tvPayStatus.visibility = View.VISIBLE
                    statusBinding.tvPayDes.visibility = View.GONE
                    statusBinding.tvPayCancel.text = "您可点击“清除”按钮取消收款"
                    statusBinding.tvPayCancel.visibility = View.VISIBLE
                }

                1 -> {//收款成功
                    statusBinding.payStatusView.visibility = View.VISIBLE
                    statusBinding.ivPayStatus.setImageResource(R.mipmap.ic_payment_success)
                    statusBinding.tvPayStatus.setTextColor(Color.parseColor("#101010"))
                    statusBinding.tvPayStatus.visibility = View.VISIBLE
                    statusBinding.tvPayStatus.text = "收款成功"
                    statusBinding.tvPayDes.visibility = View.GONE
                    statusBinding.tvPayCancel.visibility = View.GONE
                }

                2 -> {//收款失败
                    statusBinding.payStatusView.visibility = View.VISIBLE
                    statusBinding.ivPayStatus.setImageResource(R.mipmap.ic_payment_fail)
                    statusBinding.tvPayStatus.text = "收款失败"
                    statusBinding.tvPayStatus.setTextColor(Color.parseColor("#F94A56"))
                    // payFailInfo is set by the failure event just before this redraw, so the
                    // panel shows that event's text.
                    statusBinding.tvPayDes.text = payFailInfo
                    statusBinding.tvPayDes.visibility = View.VISIBLE
                    statusBinding.tvPayCancel.visibility = View.GONE
                }

                3 -> {//收款金额为0
                    statusBinding.payStatusView.visibility = View.VISIBLE
                    statusBinding.ivPayStatus.setImageResource(R.mipmap.ic_payment_error)
                    statusBinding.tvPayStatus.text = "收款金额不能为0"
                    statusBinding.tvPayStatus.setTextColor(Color.parseColor("#101010"))
                    statusBinding.tvPayDes.visibility = View.GONE
                    statusBinding.tvPayCancel.text = "您可点击“清除”按钮返回修改金额"
                    statusBinding.tvPayCancel.visibility = View.VISIBLE
                }

                else -> {//未开始
                    // Idle, meaning -1 or any value not listed above, hides the whole status
                    // panel.
                    statusBinding.payStatusView.visibility = View.GONE
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }
}
