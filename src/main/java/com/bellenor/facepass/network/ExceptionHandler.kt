/*
 * Turns networking and parsing exceptions into an ErrorType, then into a Chinese message for the
 * user. parseException classifies a caught exception, and getErrorMessage maps that type to text.
 * The checks run in order by exception type. For unknown hosts the code looks at the system
 * connectivity state, and for refused connections it looks at the exception text.
 * handleApiException wraps a business failure in ApiException, and catchException only prints a
 * stack trace.
 */
package com.bellenor.facepass.network

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.JsonParseException
import com.bellenor.facepass.application.MyApplication
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import retrofit2.HttpException

/**
 * 自定义异常处理
 */
object ExceptionHandler {
    /**
     * 解析异常类型
     */
    fun parseException(e: Exception): ErrorType {
        return when {
            // A DNS failure while a network is connected is reported as an unknown host. With no
            // connected network, it is reported as the network being unavailable.
            e is UnknownHostException -> if (isNetworkAvailable()) {
                ErrorType.UNKNOWN_HOST
            } else {
                ErrorType.NETWORK_UNAVAILABLE
            }

            e is ConnectException -> checkConnectException(e)
            e is SocketTimeoutException -> ErrorType.CONNECTION_TIMEOUT
            e is SSLHandshakeException -> ErrorType.SSL_HANDSHAKE_FAILED
            e is HttpException -> handleHttpError(e)
            e is JsonParseException -> ErrorType.JSON_PARSE_ERROR
            else -> ErrorType.UNEXPECTED_ERROR
        }
    }

    /**
     * 处理HTTP错误
     */
    private fun handleHttpError(e: HttpException): ErrorType {
        return when (e.code()) {
            // Only 500 is treated as a server fault. A 401, or any other code such as 404 or 503,
            // yields HTTP_PROTOCOL_ERROR.
            HttpURLConnection.HTTP_UNAUTHORIZED -> ErrorType.HTTP_PROTOCOL_ERROR
            HttpURLConnection.HTTP_INTERNAL_ERROR -> ErrorType.SERVER_RESPONSE_ERROR
            else -> ErrorType.HTTP_PROTOCOL_ERROR
        }
    }

    /**
     * 检查连接异常
     */
    private fun checkConnectException(e: ConnectException): ErrorType {
        // A refused connection means the host was reached but nothing accepted the connection, so
        // it is blamed on the server. Any other connect failure, including one with a null
        // message, counts as no network.
        return if (e.message?.contains("ECONNREFUSED") == true) {
            ErrorType.SERVER_RESPONSE_ERROR
        } else {
            ErrorType.NETWORK_UNAVAILABLE
        }
    }

    /**
     * 获取友好错误信息
     */
    fun getErrorMessage(type: ErrorType): String {
        return when (type) {
            ErrorType.NETWORK_UNAVAILABLE -> "网络连接不可用，请检查设置"
            ErrorType.CONNECTION_TIMEOUT -> "请求超时，请重试"
            ErrorType.SSL_HANDSHAKE_FAILED -> "安全证书验证失败"
            ErrorType.HTTP_PROTOCOL_ERROR -> ""
            ErrorType.SERVER_RESPONSE_ERROR -> "服务器异常，请稍后再试"
            ErrorType.UNKNOWN_HOST -> "域名解析失败，请检查地址"
            ErrorType.JSON_PARSE_ERROR -> "数据解析错误"
            ErrorType.UNEXPECTED_ERROR -> "未知错误"
        }
    }

    fun handleApiException(message: String, statusCode: Int): ApiException {
        return ApiException(message, statusCode)
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            MyApplication.Companion.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network, and that case counts as
        // unavailable.
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }
    /**
     * 自定义异常类型
     */
    enum class ErrorType {
        NETWORK_UNAVAILABLE,
        CONNECTION_TIMEOUT,
        SSL_HANDSHAKE_FAILED,
        HTTP_PROTOCOL_ERROR,
        SERVER_RESPONSE_ERROR,
        UNKNOWN_HOST,
        JSON_PARSE_ERROR,
        UNEXPECTED_ERROR
    }


    /**
     * 捕获异常
     */
    fun catchException(e: Throwable) {
        e.printStackTrace()
    }
}
