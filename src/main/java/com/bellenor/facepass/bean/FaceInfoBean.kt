/*
 * Mutable record that pairs a face feature string with member details, balance, payment price,
 * phone and order place id, with numbers starting at zero.
 */
package com.bellenor.facepass.bean

class FaceInfoBean {
    var feature: String? = null
    var memberid: String? = null
    var membername: String? = null
    var imgurl: String? = null
    var operation: Int = 0
    var actualbalance: Double = 0.toDouble()
    var payPrice: Double = 0.toDouble()
    var phone: String? = null
    var orderplaceid: String? = null
}
