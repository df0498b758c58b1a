/*
 * Generic response envelope over BaseResult: the payload sits in data, alongside message, server
 * time, trace id and a string code where "0" means success. It is Serializable with a fixed
 * serialVersionUID.
 */
package com.bellenor.facepass.bean

import java.io.Serializable

open class ResultData<T> : BaseResult(), Serializable {
    var data: T? = null
    var message: String? = null
    var now: String? = null
    var traceid: String? = null
    var code = "0"

    /**
     * Integer.parseInt throws NumberFormatException when code is not numeric text.
     */
    override fun getResultCode(): Int {
        return Integer.parseInt(code)
    }

    override fun getResultMessage(): String? {
        return message
    }

    /**
     * Success needs the exact string "0", so "00" fails here even though getResultCode returns 0
     * for it.
     */
    override fun isSuccess(): Boolean {
        return code == "0"
    }

    /**
     * Null fields come back as an empty string, never as null.
     */
    override fun now(): String? {
        return now ?: ""
    }

    override fun getTraceId(): String {
        return traceid ?: ""
    }

    companion object {
        private const val serialVersionUID = -5597481262598640136L
    }
}
