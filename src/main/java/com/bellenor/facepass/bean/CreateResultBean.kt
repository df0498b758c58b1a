/*
 * Read-only holder of a title, two balance amounts, a uid and an orderplaceid; amounts default to
 * zero.
 */
package com.bellenor.facepass.bean

class CreateResultBean {
    val title: String? = null
    val actualbalanceamount: Double = 0.toDouble()
    val uid: String? = null
    val availablebalanceamount: Double = 0.toDouble()
    val orderplaceid: String? = null
}
