/*
 * Base class for ViewBinding screens. onCreate registers the activity with AppManager, builds the
 * binding from the subclass, sets its root as the content view and then calls initView, so
 * subclasses can use binding there. It also owns one non-cancelable loading dialog, which
 * showLoading and hideLoading share through loadingDialog. MyApplication.dismissLoadingDialog
 * reaches it through hideLoading.
 */
package com.bellenor.facepass.base

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.bellenor.facepass.R
import com.bellenor.facepass.application.AppManager

abstract class BaseActivity<DB : ViewBinding> : AppCompatActivity() {

    /**
     * Set in onCreate before initView runs, so reading it earlier throws.
     */
    protected lateinit var binding: DB
    private var loadingDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.addActivity(this)
        binding = getViewBinding()
        setContentView(binding.root)
        initView(savedInstanceState)
    }

    abstract fun getViewBinding(): DB

    abstract fun initView(savedInstanceState: Bundle?)

    /**
     * 显示 loading 弹窗
     */
    open fun showLoading(message: String = "加载中...") {
        // While a dialog is already showing, the call is ignored and the message is not updated,
        // so repeated calls never stack dialogs.
        if (loadingDialog != null && loadingDialog!!.isShowing) return
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_loading)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // The ?. operator leaves the message unset if the layout has no TextView with id text.
        dialog.findViewById<TextView>(R.id.text)?.text = message
        dialog.show()
        loadingDialog = dialog
    }

    /**
     * 隐藏 loading 弹窗
     */
    open fun hideLoading() {
        // A dialog that exists but is not showing stays in the field, and the next showLoading
        // replaces it.
        if (loadingDialog != null && loadingDialog!!.isShowing) {
            try {
                loadingDialog?.dismiss()
            } catch (_: Exception) {
            } finally {
                // Cleared even when dismiss throws, so the next showLoading always builds a fresh
                // dialog.
                loadingDialog = null
            }
        }
    }
}
