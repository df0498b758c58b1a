/*
 * Read-only holder of a member's balance figures and payment-password flags; balance defaults to
 * zero.
 */
package com.bellenor.facepass.bean

class AccountBalanceBean {
    val balance: Double = 0.toDouble()
    val haspaypassword: Boolean? = null
    val needinitpassword: Boolean? = null
    val memberid: String? = null
    val actualbalance: Double? = null
}
