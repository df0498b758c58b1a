/*
 * Exercises the network layer against PosServer. It covers ApiClient calls made with the saved
 * token, the result codes that lead to a re-login job or a toast, and the converter's handling of
 * failed responses. It also checks ExceptionHandler's mapping from exceptions to messages and how
 * BaseViewModel.executeRequest reports errors and cancellations. Before each test,
 * Constants.API_SERVER is pointed at the started server and the server's state is reset.
 */
package com.bellenor.facepass.network

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.bellenor.facepass.base.BaseViewModel
import com.bellenor.facepass.bean.ResultData
import com.bellenor.facepass.bean.ShopBean
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.host.PosServer
import com.bellenor.facepass.network.ExceptionHandler.ErrorType
import com.bellenor.facepass.network.intercept.MyConverterWithoutDecrypt
import com.bellenor.facepass.utils.MMKVUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun server() {
        // API_SERVER is set before any ApiClient call in the test.
        Constants.API_SERVER = PosServer.start()
        PosServer.reset()
    }

    /**
     * Blocks on the suspend call, and !! fails the test on a null body.
     */
    private fun login(user: String, pwd: String) = runBlocking {
        ApiClient.apiService.loginAccount(JsonObject().apply {
            addProperty("username", user); addProperty("password", pwd)
        })!!
    }

    private fun toast(): String? {
        // Toasts are posted to the main looper, so it is drained first; the result is null when no
        // toast was shown.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    @Test
    fun callCarriesTheSavedTokenAndKeepsStringData() {
        val token = login("13800000001", "123456")
        assertTrue(token.isSuccess)
        // The token comes back as the data string and is at least 16 characters long.
        assertTrue(token.data!!.length >= 16)
        MMKVUtils.put(Constants.KEY_TOKEN, token.data)
        // Returns the logged-in account, so the token saved just above went with the call.
        val user = runBlocking { ApiClient.apiService.getSystemUser()!! }
        assertEquals("0", user.code)
        assertEquals("13800000001", user.data!!.loginaccount)
    }

    @Test
    fun dealCodeRelogsOn100031AndToastsOtherCodes() {
        // getInstance throws IllegalStateException while WorkManager is uninitialised, and in that
        // case it is initialised with a default configuration.
        try {
            WorkManager.getInstance(app)
        } catch (e: IllegalStateException) {
            WorkManager.initialize(app, Configuration.Builder().build())
        }
        val wm = WorkManager.getInstance(app)
        // Cancelling and pruning removes work left by earlier tests, so the count below starts at
        // zero.
        wm.cancelUniqueWork("LoginWorkerOnce").result.get()
        wm.pruneWork().result.get()
        assertTrue(wm.getWorkInfosForUniqueWork("LoginWorkerOnce").get().isEmpty())

        MMKVUtils.put(Constants.KEY_TOKEN, "expired")
        val shop = runBlocking { ApiClient.apiService.getDeviceshopinfovo("FP2024000001")!! }
        // Code 100031 queues exactly one LoginWorkerOnce job and shows no toast.
        assertEquals(100031, shop.resultCode)
        assertEquals(1, wm.getWorkInfosForUniqueWork("LoginWorkerOnce").get().size)
        assertNull(toast())

        // A sign-in refused with 300002 shows a toast instead.
        assertEquals(300002, login("13800000001", "bad").resultCode)
        assertEquals("账号或密码错误", toast())
    }

    @Test
    fun converterNullsPrimitiveDataOfAFailure() {
        val gson = Gson()
        val adapter = gson.getAdapter(object : TypeToken<ResultData<ShopBean>>() {})
        // The code is the string "300011", and data is a string where a ShopBean is expected.
        val failed = MyConverterWithoutDecrypt(gson, adapter)
            .convert("""{"code":"300011","message":"设备未注册","data":"FP1"}""".toResponseBody())
        // The string code is read as the number 300011, and the mismatched data becomes null
        // rather than failing the parse.
        assertEquals(300011, failed.resultCode)
        assertNull(failed.data)
    }

    @Test
    fun exceptionsMapToTheirMessages() {
        // Each case goes exception → ErrorType → message.
        fun msg(e: Exception) = ExceptionHandler.getErrorMessage(ExceptionHandler.parseException(e))
        fun http(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody()))
        assertEquals("域名解析失败，请检查地址", msg(UnknownHostException()))
        // A ConnectException is told apart by its message: a refused connection means a server
        // fault, and an unreachable network means no connection.
        assertEquals("服务器异常，请稍后再试", msg(ConnectException("connect failed: ECONNREFUSED (Connection refused)")))
        assertEquals("网络连接不可用，请检查设置", msg(ConnectException("Network is unreachable")))
        assertEquals("请求超时，请重试", msg(SocketTimeoutException()))
        assertEquals("服务器异常，请稍后再试", msg(http(500)))
        // 401 maps to an empty message, and 404 to HTTP_PROTOCOL_ERROR.
        assertEquals("", msg(http(401)))
        assertEquals(ErrorType.HTTP_PROTOCOL_ERROR, ExceptionHandler.parseException(http(404)))
        assertEquals("数据解析错误", msg(JsonParseException("x")))
        assertEquals("未知错误", msg(IllegalStateException()))
        // With no active network even a DNS failure reports no connection, so parseException also
        // consults connectivity.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("网络连接不可用，请检查设置", msg(UnknownHostException()))
    }

    @Test
    fun executeRequestCancelledByAClearedViewModelIsNoError() {
        val errors = mutableListOf<Exception>()
        val started = CountDownLatch(1)
        // The block counts down the latch and then suspends for 10 s, long enough to be cancelled.
        val vm = object : BaseViewModel() {
            fun hang() = executeRequest<Unit>({ started.countDown(); delay(10_000) }, {}, { errors += it })
        }
        val store = ViewModelStore()
        // The factory hands back vm itself, so it is kept in store and cleared with it.
        ViewModelProvider(store, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = vm as T
        }).get(BaseViewModel::class.java)
        vm.hang()
        assertTrue(started.await(5, TimeUnit.SECONDS))
        // Clearing the store clears vm, which cancels its viewModelScope and the suspended request
        // with it.
        store.clear()
        val end = System.currentTimeMillis() + 1000
        // One second of draining the main looper gives any error handling time to run.
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
        // The cancellation reaches neither onError nor a toast.
        assertEquals(listOf<Exception>(), errors)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun executeRequestErrorCallsOnErrorThenToasts() {
        val errors = mutableListOf<Pair<Exception, Int>>()
        val vm = object : BaseViewModel() {
            // onError records the exception together with the toast count at that moment.
            fun fail(e: Exception) = executeRequest<Unit>({ throw e }, {}, { errors += it to ShadowToast.shownToastCount() })
        }
        val main = shadowOf(Looper.getMainLooper())
        fun run(e: Exception): String? {
            val before = errors.size
            vm.fail(e)
            val end = System.currentTimeMillis() + 5000
            // Drains the main looper until onError has run, for at most 5 s.
            while (errors.size == before && System.currentTimeMillis() < end) main.idle()
            assertTrue(errors.last().first === e)
            val shown = toast()
            // There is one toast more than onError saw, so onError runs first and the toast
            // follows.
            assertEquals(errors.last().second + 1, ShadowToast.shownToastCount())
            return shown
        }
        assertEquals("请求超时，请重试", run(SocketTimeoutException()))
        // For this HttpException the toast shows the exception's own message.
        assertEquals("HTTP 404 Response.error()", run(HttpException(Response.error<Any>(404, "".toResponseBody()))))
    }
}
