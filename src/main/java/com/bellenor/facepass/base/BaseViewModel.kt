/*
 * Runs a suspending request in viewModelScope on the IO dispatcher and delivers its result on the
 * main thread through onSuccess. An Exception from the request or from onSuccess is logged, passed
 * to onError and shown as a toast, using ExceptionHandler's parsed message or else the exception's
 * own message. Cancellation is rethrown, so clearing the view model ends the work with no error
 * report. Any other Throwable that reaches the top of the coroutine goes to a context handler,
 * which forwards it to ExceptionHandler.catchException and onError.
 */
package com.bellenor.facepass.base

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.bellenor.facepass.network.ExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class BaseViewModel : ViewModel() {

    protected fun <T> executeRequest(
        request: suspend () -> T, onSuccess: (T) -> Unit, onError: ((Exception) -> Unit)? = null
    ) {
        // 安装一个 CoroutineExceptionHandler，确保抛到顶层也会被捕获
        val handler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                // 全局 handler 捕获后统一处理
                ExceptionHandler.catchException(exception)
                // Wraps the Throwable in a new Exception, so onError receives a wrapper whose
                // cause is the original.
                onError?.invoke(Exception(exception))
            }
        }
        viewModelScope.launch(handler) {
            try {
                withContext(Dispatchers.IO) {
                    val result = request.invoke()
                    // The IO block waits for onSuccess to finish on Main. An exception thrown by
                    // onSuccess lands in the same catch as a request failure.
                    withContext(Dispatchers.Main) {
                        onSuccess(result)
                    }
                }
            } catch (e: CancellationException) {
                // The view model was cleared: no error to report.
                throw e
            } catch (e: Exception) {
                LogUtils.e("executeRequest", "error: " + e)
                // 统一解析与提示
                val type = ExceptionHandler.parseException(e)
                val errorMsg = ExceptionHandler.getErrorMessage(type)
                // The launch sets no dispatcher, so this catch block runs on viewModelScope's main
                // dispatcher, and onError runs there before the toast.
                onError?.invoke(e)

                if (TextUtils.isEmpty(errorMsg)) {
                    // String concatenation shows the text null when the exception has no message.
                    ToastUtils.showShort("" + e.message)
                } else {
                    ToastUtils.showShort(errorMsg)
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * viewModelScope is cancelled by the framework when the view model is cleared, which ends any
     * request still running.
     */
    override fun onCleared() {
        super.onCleared()
    }
}
