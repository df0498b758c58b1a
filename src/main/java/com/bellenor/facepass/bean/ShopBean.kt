/*
 * Read-only store profile with shop, tenant and device ids, contact details, and integer and
 * boolean flags and ranges that govern price and discount changes.
 */
package com.bellenor.facepass.bean

class ShopBean {
    val shopid: String? = null // 本商户id
    val shopname: String? = null
    val tenantname: String? = null
    val address: String? = null
    val deviceid: String? = null // 设备id
    val devicesn: String? = null
    val devicecode: String? = null
    val tenantid: String? = null
    val tel: String? = null
    val tenantlogo: String? = null
    val changerule: Int = 0
    val customerservicemobile: String? = null
    val posalterskupriceflag: Int = 0
    val posalterorderpriceflag: Int = 0
    /**
     * The ranges are Doubles defaulting to 0.0, and their on/off flags are separate Ints
     * defaulting to 0.
     */
    val posalterorderdiscountrange: Double = 0.toDouble()
    val posalterorderpricerange: Double = 0.toDouble()
    val posalterorderdiscountflag: Int = 0
    val fapiaoenable: Boolean = false//true 可以开发票
    val openaccountflag: Boolean = false
    val skuconversionflag: Int = 0
    /**
     * These fields default to true, 1 or 2 rather than false or zero, so a bare instance reports
     * those values.
     */
    val actuallyamount: Boolean = true
    val actuallynumber: Int = 1
    val actuallystyle: Int = 1
    val totalamount: Boolean = true
    val totalstyle: Int = 1
    val memberpriceedittype: Int = 2
    val postickettemplateversion: Int = 2
}
