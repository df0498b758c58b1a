/*
 * Shows a login screen on a secondary display that is driven entirely by key events: digit and dot
 * keys type into whichever of the account or password fields has focus, up and down move focus
 * between them, and Enter submits. Submitting chains two view-model calls: login, then a shop-info
 * lookup for this device's serial number. Only when both succeed does it store the token,
 * credentials and shop info as JSON in MMKV, call loginResult and start the MQTT service. The
 * isLoggingIn flag is set by loginSubmit and read by handleKeyEvent, so keys go unhandled while a
 * request is in flight.
 */
package com.bellenor.facepass.presentation

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Display
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.bellenor.facepass.R
import com.bellenor.facepass.activity.MainActivity
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.databinding.PresentationLoginBinding
import com.bellenor.facepass.log.MyLog
import com.bellenor.facepass.service.MqttService
import com.bellenor.facepass.utils.DeviceUtils
import com.bellenor.facepass.utils.MMKVUtils

/**
 * 登录页
 */
class LoginPresentation(
    context: Context,
    display: Display,
    var loginResult: () -> Unit,
) : BasePresentation(context, display) {
    /**
     * Stays null until onCreate; every helper goes through binding?., so calls made before
     * onCreate change nothing.
     */
    private var binding: PresentationLoginBinding? = null
    private var TAG = javaClass.simpleName
    private var mPresentationContext: Context? = null
    /**
     * The cast requires the presentation's context to be a MainActivity; any other context throws
     * on first use.
     */
    private val viewModel by lazy { (context as MainActivity).viewModel }
    private var isLoggingIn = false // 登录请求进行中时忽略按键

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyLog.i(TAG, "onCreate")
        binding = PresentationLoginBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        mPresentationContext = context
        binding?.apply {
            tvServiceSn.text = "设备编码：" + DeviceUtils.getSN(context)
            // The account field starts focused, and its background marker is shown to match; the
            // DPAD cases in handleKeyEvent keep the two markers in step with focus.
            editAccount.requestFocus()
            ivAccountBg.visibility = View.VISIBLE
            ivPwdBg.visibility = View.INVISIBLE
        }
    }

    private fun showLoading(showText: String) {
        binding?.apply {
            txtLoadingText.text = showText
            layoutLoading.visibility = View.VISIBLE
            txtLoadingText.visibility = View.VISIBLE
        }
    }

    private fun dismissLoading() {
        binding?.apply {
            layoutLoading.visibility = View.GONE
        }
    }

    /**
     * Trimmed empty input fails locally with red fields and sends no request. Otherwise the flag
     * stays set until one of the two callback exits below clears it.
     */
    private fun loginSubmit() {
        binding?.apply {
            val account = editAccount.text.toString().trim()
            val pwd = editPwd.text.toString().trim()
            if (account.isEmpty() || pwd.isEmpty()) {
                showLoginFail()
            } else {
                showLoading("登录中...")
                isLoggingIn = true // 设置标志位
                viewModel.login(account, pwd) {
                    if (it != null) {
                        if (it.isSuccess) {
                            // The token is stored before the shop-info call is made.
                            it.data?.let { token -> MMKVUtils.put(Constants.KEY_TOKEN, token) }
                            viewModel.getDeviceshopinfovo(DeviceUtils.getSN(context)) {
                                        if (it != null && it.isSuccess) {
                                            val shopInfo = it.data
                                            if (shopInfo != null) {
                                                // loginResult runs before the credentials and shop
                                                // info are written to MMKV. The result is reported
                                                // only when the shop data is non-null.
                                                loginResult.invoke()
                                                MMKVUtils.put(Constants.KEY_LOGIN_ACCOUNT, account)
                                                MMKVUtils.put(Constants.KEY_LOGIN_PWD, pwd)
                                                val shopInfoJson = GsonUtils.toJson(shopInfo)
                                                LogUtils.d("获取店铺信息：${shopInfoJson}")
                                                MMKVUtils.put(
                                                        Constants.KEY_SHOP_INFO,
                                                        shopInfoJson
                                                )
                                                // 店铺信息加载完成后，启动MQTT服务
                                                MqttService.toStart(context)
                                            }
                                        }
                                        // Loading is cleared whether or not the shop-info lookup
                                        // succeeded.
                                        dismissLoading()
                                        isLoggingIn = false
                                    }
                            // Keys stay ignored until the shop info has come back.
                            return@login
                        } else if (it.code == "300002") {
                            // Only this one response code turns the fields red; other failures,
                            // and a null result, just clear the loading view.
                            showLoginFail()
                        }
                    }
                    // Reached for a null result or any failed login; the success path returns
                    // early above and clears the flag in the inner callback instead.
                    dismissLoading()
                    isLoggingIn = false // 重置标志位
                }
            }
        }
    }

    private fun showLoginFail() {
        binding?.apply {
            editAccount.setBackgroundResource(R.drawable.shape_border_edit_red)
            editPwd.setBackgroundResource(R.drawable.shape_border_edit_red)
            editPwd.setTextColor(Color.parseColor("#F94A56"))
            editAccount.setTextColor(Color.parseColor("#F94A56"))
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return handleKeyEvent(event)
    }

    fun handleKeyEvent(event: KeyEvent):Boolean {
        // Returning false leaves the event unconsumed, so nothing is typed and no second submit
        // can start mid-request.
        if (isLoggingIn) {
            return false
        }
        LogUtils.d(TAG, "按键事件：${event.keyCode}")
        // F1, F2 and Escape are passed on unconsumed on both press and release, so the default
        // handling can see them.
        if (event.keyCode == KeyEvent.KEYCODE_F1 || event.keyCode == KeyEvent.KEYCODE_F2 || event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
            return false
        }
        // A key acts once, on its release; its press is consumed.
        if (event.action != KeyEvent.ACTION_UP) {
            return true
        }
        // Map digit and dot keys to the character to insert
        val number = when (event.keyCode) {
            KeyEvent.KEYCODE_PERIOD -> "."
            KeyEvent.KEYCODE_NUMPAD_DOT -> "."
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
            else -> ""
        }

        // Text is edited only in the focused field; if neither field has focus, no editing
        // happens, but the navigation and Enter keys below still run.
        val editText: EditText? = binding?.run {
            when {
                editAccount.hasFocus() -> editAccount
                editPwd.hasFocus() -> editPwd
                else -> null
            }
        }

        if (editText != null) {
            val currentText = editText.text.toString()
            val currentCursorPosition = editText.selectionStart

            when (event.keyCode) {
                KeyEvent.KEYCODE_DEL -> {
                    // Delete removes the character before the cursor. For example, with "123" and
                    // the cursor at 2 the text becomes "13" and the cursor moves to 1; at position
                    // 0 nothing changes.
                    if (currentCursorPosition > 0) {
                        val newText = StringBuilder(currentText)
                                .delete(currentCursorPosition - 1, currentCursorPosition).toString()
                        editText.setText(newText)
                        editText.setSelection(currentCursorPosition - 1)
                    }
                }

                else -> {
                    // Input is capped at 11 characters, so once a field holds 11 characters
                    // further digits are dropped. Keys that map to "" (Enter, arrows, letters)
                    // fall into this branch but insert nothing.
                    if (number.isNotEmpty() && currentText.length < 11) {
                        // Insert the character at the cursor and set the text back to EditText
                        val newText = StringBuilder(currentText)
                                .insert(currentCursorPosition, number).toString()
                        editText.setText(newText)
                        editText.setSelection(currentCursorPosition + 1) // Move cursor right
                    }
                }
            }
        }

        // Navigation runs after the editing step; a key such as DEL reaches this when, matches no
        // case and does nothing here.
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (binding?.editPwd?.hasFocus() == true){
                    binding?.editAccount?.requestFocus()
                    binding?.ivAccountBg?.visibility = View.VISIBLE
                    binding?.ivPwdBg?.visibility = View.INVISIBLE
                }
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (binding?.editAccount?.hasFocus() == true){
                    binding?.editPwd?.requestFocus()
                    binding?.ivAccountBg?.visibility = View.INVISIBLE
                    binding?.ivPwdBg?.visibility = View.VISIBLE
                }
            }

            KeyEvent.KEYCODE_ENTER -> { // Enter key
                // Handle the action when Enter key is pressed
                binding?.apply {
                    // loginSubmit reads both fields again, so Enter works from either field.
                    loginSubmit()
                }
            }

        }
        // Every remaining key release, mapped or not, is consumed here.
        return true // Event was handled
    }
}
