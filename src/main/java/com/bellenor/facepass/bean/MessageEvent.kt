/*
 * Event that carries a string type tag and an untyped payload, both nullable, with data-class
 * equality and copy.
 */
package com.bellenor.facepass.bean

data class MessageEvent(
    var type: String? = null,
    var data: Any? = null
)
