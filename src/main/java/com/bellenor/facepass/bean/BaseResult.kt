package com.bellenor.facepass.bean

/**
 * Response envelope contract: trace id, numeric code, message, success flag and server time.
 */
abstract class BaseResult {
    abstract fun getTraceId(): String
    abstract fun getResultCode(): Int
    abstract fun getResultMessage(): String?
    abstract fun isSuccess(): Boolean
    abstract fun now(): String?
}
