/*
 * An exception that carries the server's business status code along with its message.
 */
package com.bellenor.facepass.network

//业务代码异常
class ApiException(
    message: String,
    statusCode: Int
) : Exception(message) {
    val statusCode =
        statusCode
}
