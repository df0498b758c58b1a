/*
 * Shows a four-button main menu on a secondary display and moves a single highlighted choice among
 * the buttons with the up and down keys. The highlight is kept in each layout's tag ("1" for the
 * chosen one, "0" for the others) together with a matching background. Enter clicks whichever
 * layout holds "1". Clicks report a cashier constant through btnClick. The exit button first calls
 * the view model's receipt and then its sign-out, clears the stored login data, and reports the
 * sign-out constant.
 */
package com.bellenor.facepass.presentation

import android.content.Context
import android.os.Bundle
import android.view.Display
import android.view.KeyEvent
import android.widget.LinearLayout
import com.bellenor.facepass.R
import com.bellenor.facepass.activity.MainActivity
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.databinding.PresentationMainBinding
import com.bellenor.facepass.log.MyLog
import com.bellenor.facepass.utils.MMKVUtils

/**
 * 主页
 */
class MainPresentation(context: Context, display: Display, var btnClick: (Int) -> Unit) :
        BasePresentation(context, display) {
    private var binding: PresentationMainBinding? = null
    private var TAG = javaClass.simpleName
    private val viewModel by lazy { (context as MainActivity).viewModel }
    /**
     * List order sets the up/down order and the indices that currentIndex refers to: 0 flexible, 1
     * fast, 2 exit, 3 face.
     */
    private var buttonList: List<LinearLayout>? = null
    private var currentIndex = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyLog.i(TAG, "onCreate")
        binding = PresentationMainBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        binding?.apply {
            // For example, a stored mode equal to CASHIER_FAST_MODE picks index 1 (llFastMode); a
            // stored CASHIER_FACE picks 3; any other value picks 0.
            currentIndex = if (MMKVUtils.getInt(Constants.CASHIER_MODE_KEY) ==
                            Constants.CASHIER_FAST_MODE
            ) {
                1
            } else if (MMKVUtils.getInt(Constants.CASHIER_MODE_KEY) == Constants.CASHIER_FACE) {
                3
            } else {
                0
            }
            buttonList = listOf(
                    llFlexibleMode,
                    llFastMode,
                    llExit,
                    llFace
            )
            // changeFocus on the next line rewrites every tag anyway, so the start highlight comes
            // from that call.
            buttonList?.get(currentIndex)?.tag = "1"
            changeFocus(currentIndex)
            llFlexibleMode.setOnClickListener {
                btnClick.invoke(Constants.CASHIER_FLEXIBLE_MODE)
            }
            llFastMode.setOnClickListener {
                btnClick.invoke(Constants.CASHIER_FAST_MODE)
            }
            llExit.setOnClickListener {
                // Sign-out is attempted only after receipt succeeds, and the getSignOut callback
                // clears the stored data and reports sign-out without checking its own result.
                viewModel.receipt {
                    if (it != null && it.isSuccess) {
                        viewModel.getSignOut {
                            receiptExit()
                            btnClick.invoke(Constants.CASHIER_SIGNOUT)
                        }
                    }
                }
            }
            llFace.setOnClickListener {
                btnClick.invoke(Constants.CASHIER_FACE)
            }
        }
    }

    private fun receiptExit() {
        // Overwrites the token, credentials and shop info with empty strings instead of removing
        // the keys.
        MMKVUtils.put(Constants.KEY_TOKEN, "")
        MMKVUtils.put(Constants.KEY_LOGIN_ACCOUNT, "")
        MMKVUtils.put(Constants.KEY_LOGIN_PWD, "")
        MMKVUtils.put(Constants.KEY_SHOP_INFO, "")
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        MyLog.d(TAG,"按键事件：${event.keyCode}")
        // 处理遥控器按键事件
        if (event.action == KeyEvent.ACTION_UP) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_ESCAPE -> {
                    // The Escape release is consumed, so the default handling never sees it.
                    return true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    moveFocusUp()
                    return true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    moveFocusDown()
                    return true
                }

                KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_ENTER -> {
                    buttonList?.find { it.tag == "1" }?.performClick()
                    return true
                }
            }
        }
        // Key presses, and releases of other keys, go to the default handling.
        return super.dispatchKeyEvent(event)
    }

    private fun moveFocusUp() {
        buttonList?.let { list ->
            currentIndex = list.indexOfFirst { it.tag == "1" }
            if (currentIndex > 0 && currentIndex < list.size) {
                changeFocus(currentIndex - 1)
            }
        }
    }

    private fun moveFocusDown() {
        buttonList?.let { list ->
            currentIndex = list.indexOfFirst { it.tag == "1" }
            // Movement stops at the first and last buttons rather than wrapping around.
            if (currentIndex >= 0 && currentIndex < list.size - 1) {
                changeFocus(currentIndex + 1)
            }
        }
    }

    /**
     * Only the layout at index gets tag "1" and the large shadow background; all others are reset
     * to "0".
     */
    private fun changeFocus(index: Int) {
        buttonList?.forEachIndexed { i, linearLayout ->
            if (i == index) {
                linearLayout.tag = "1"
                linearLayout.setBackgroundResource(R.mipmap.ic_shadow_big_bg)
            } else {
                linearLayout.tag = "0"
                linearLayout.setBackgroundResource(R.mipmap.ic_white_bg)
            }
        }
    }
}
