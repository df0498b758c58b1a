/*
 * Shows a secondary-screen lookup panel driven only by hardware keys. It displays the device
 * serial and the number of enrolled faces, and builds a number of at most four digits from key
 * presses. On ENTER it searches FaceApi's users by that number and shows either a list of names
 * and phones or an empty-state view. Keys flow from dispatchKeyEvent into handleKeyEvent, which
 * edits digits first and then handles command keys; the TextWatcher only recolours the field.
 */
package com.bellenor.facepass.presentation

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Display
import android.view.KeyEvent
import android.view.View

import androidx.core.view.isVisible

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.datalibrary.api.FaceApi
import com.example.datalibrary.model.User
import com.bellenor.facepass.R
import com.bellenor.facepass.activity.MainActivity
import com.bellenor.facepass.databinding.PresentationFaceShowBinding
import com.bellenor.facepass.log.MyLog
import com.bellenor.facepass.utils.DeviceUtils
import com.bellenor.facepass.viewmodel.MainViewModel

class FaceShowPresentation(context: Context, display: Display, var btnClick: (Int) -> Unit) :
    BasePresentation(context, display) {

    /**
     * Null until onCreate inflates it, so the binding?.apply blocks in key handling do nothing
     * before then.
     */
    private var binding: PresentationFaceShowBinding? = null
    private var TAG = "FaceShowPresentation"
    /**
     * Casts the context, so the first access throws if the presentation was not created with a
     * MainActivity.
     */
    private val viewModel: MainViewModel by lazy { (context as MainActivity).viewModel }

    private val adapter = object : BaseQuickAdapter<User, BaseViewHolder>(R.layout.item_face) {
        override fun convert(baseViewHolder: BaseViewHolder, user: User) {
            baseViewHolder.setText(R.id.tv_name, user.userName)
            baseViewHolder.setText(R.id.tv_phone, user.phone)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyLog.i(TAG, "onCreate")
        binding = PresentationFaceShowBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        initView()
    }

    private fun initView() {
        binding?.apply {
            tvServiceSn.text = "设备编号：${DeviceUtils.getSN(context)}"
            // Counted once when the view is built and not refreshed while the presentation stays
            // shown.
            tvFaceNum.text = "人脸数量：${FaceApi.getInstance().allUserList.size}"
            editPhone.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Exactly four characters gets the normal colour, and fewer (including empty)
                    // gets the warning colour. Longer text keeps its colour, but the key handler
                    // never produces it.
                    if (s != null && s.length == 4) {
                        editPhone.setTextColor(resources.getColor(R.color.color_101010))
                    } else if (s != null && s.length < 4) {
                        editPhone.setTextColor(resources.getColor(R.color.color_f94a56))
                    }
                }
            })
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        MyLog.d(TAG, "按键事件：${event.keyCode}")
        // Every key event is consumed, so no key, including BACK, reaches the default Presentation
        // handling; a key acts once, on its release.
        if (event.action == KeyEvent.ACTION_UP) {
            handleKeyEvent(event)
        }
        return true
    }

    /**
     * 处理按键事件
     */
    private fun handleKeyEvent(event: KeyEvent) {

        //将数字键映射为对应字符
        var inputDigit = when (event.keyCode) {
            KeyEvent.KEYCODE_0 -> "0";
            KeyEvent.KEYCODE_1 -> "1";
            KeyEvent.KEYCODE_2 -> "2";
            KeyEvent.KEYCODE_3 -> "3";
            KeyEvent.KEYCODE_4 -> "4";
            KeyEvent.KEYCODE_5 -> "5";
            KeyEvent.KEYCODE_6 -> "6";
            KeyEvent.KEYCODE_7 -> "7";
            KeyEvent.KEYCODE_8 -> "8";
            KeyEvent.KEYCODE_9 -> "9";
            // Period, delete and every non-digit key yield an empty string, which the insertion
            // step treats as nothing to insert.
            KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_NUMPAD_DOT -> ""
            else -> ""
        }

        binding?.apply {
            val phoneStr = editPhone.text.toString().trim()
            var cursorIndex = editPhone.selectionStart
            // Non-empty text forces the cursor to the end of the trimmed text, so digits are only
            // appended and delete removes the last one. With empty text the EditText's selection
            // start is kept.
            if (phoneStr.isNotEmpty() && (phoneStr.length) > 0) {
                cursorIndex = phoneStr.length
            }

            //按下删除键
            if (event.keyCode == KeyEvent.KEYCODE_DEL) {
                // For example, "123" with the cursor at 3 becomes "12" with the cursor at 2; empty
                // text is left alone.
                if (cursorIndex > 0) {
                    val sb = StringBuilder(phoneStr)
                    sb.delete(cursorIndex - 1, cursorIndex)
                    editPhone.setText(sb.toString())
                    editPhone.setSelection(cursorIndex - 1)
                }

                if (llPhoneWrong.isVisible) {
                    llPhoneWrong.visibility = View.GONE
                }
            } else {
                //手机号最多4位
                if (inputDigit.isNotEmpty() && (phoneStr.length) < 4) {
                    // With "123", digit 5 gives "1235" and moves the cursor to 4; once there are
                    // four characters, further digits are ignored.
                    val sb = StringBuilder(phoneStr)
                    sb.insert(cursorIndex, inputDigit)
                    editPhone.setText(sb.toString())
                    editPhone.setSelection(cursorIndex + 1)
                }
            }

            when (event.keyCode) {
                KeyEvent.KEYCODE_ESCAPE -> {
                    // Passes 1 to the creator's callback; the presentation does nothing else on
                    // ESCAPE.
                    btnClick.invoke(1)
                }

                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // Only a four-character entry is searched; anything shorter shows the
                    // wrong-number hint instead.
                    if (editPhone.text != null && editPhone.text.length == 4) {
                        llPhoneWrong.visibility = View.GONE
                        if (FaceApi.getInstance()
                                .getUserListByPhone(editPhone.text.toString()).isEmpty()
                        ) {
                            llNull.visibility = View.VISIBLE
                            recy.visibility = View.GONE

                        } else {
                            llNull.visibility = View.GONE
                            recy.visibility = View.VISIBLE

                            // Each successful search reattaches the adapter and queries FaceApi a
                            // second time for the list.
                            recy.adapter = adapter
                            adapter.setList(
                                FaceApi.getInstance()
                                    .getUserListByPhone(editPhone.text.toString())
                            )
                        }
                    } else {
                        llPhoneWrong.visibility = View.VISIBLE
                    }
                }

                //清空数据
                KeyEvent.KEYCODE_BACK -> {
                    // BACK never reaches the dialog's default back handling because
                    // dispatchKeyEvent consumes it. Here it only empties the field, which the
                    // TextWatcher turns to the warning colour. Any result or empty-state view
                    // stays as it was.
                    editPhone.setText("")
                    llPhoneWrong.visibility = View.GONE
                }

                KeyEvent.KEYCODE_DPAD_UP -> {
                    if(recy.isVisible) {
                        // Scrolls the results 300 pixels per press, and only while the list is
                        // visible.
                        recy.smoothScrollBy(0, -300)
                    }
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if(recy.isVisible) {
                        recy.smoothScrollBy(0, +300)
                    }
                }
            }
        }
    }
}
