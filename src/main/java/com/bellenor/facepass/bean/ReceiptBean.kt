/*
 * Receipt model built from ReceiptItem entries: list sections for multi-row blocks, single items
 * for one-line values, shop and cashier text fields, and shift start and end values. Every
 * reference field is nullable and defaults to null, so printing or display code must handle
 * sections that are absent.
 */
package com.bellenor.facepass.bean

class ReceiptBean {
    var shopname: String? = null
    var cashier: String? = null
    var offlineReceiptID: String? = null
    var shopid: String? = null
    var saleclerkphone: String? = null
    var devicecodeSerial: String? = null
    /**
     * sparecashamt is kept as text while paidupcashamt is a Double, so the two need conversion
     * before any arithmetic between them.
     */
    var sparecashamt: String? = null

    /**
     * Each section is a list of rows and stays null when that section is absent.
     */
    var basicinfo: List<ReceiptItem>? = null
    var incomedetails: List<ReceiptItem>? = null
    var bottomdetails: List<ReceiptItem>? = null
    var payinfo: List<ReceiptItem>? = null
    var otherinfo: List<ReceiptItem>? = null
    var balancedepositinfo: List<ReceiptItem>? = null
    var shopcashinfo: List<ReceiptItem>? = null

    /**
     * Single-line entries hold one ReceiptItem each instead of a list.
     */
    var refund: ReceiptItem? = null
    var earnpoint: ReceiptItem? = null
    var memberrecharge: ReceiptItem? = null
    var serial: ReceiptItem? = null
    var devicecode: ReceiptItem? = null
    var shiftcode: ReceiptItem? = null
    var title: ReceiptItem? = null
    var totalamount: ReceiptItem? = null
    var changeamt: ReceiptItem? = null

    //交接班
    var starttime: Long = 0
    var endtime: Long = 0
    var startserialcode: String? = null
    var endserialcode: String? = null

    //sparecashamt 备用金
    //paidupcashamt 实收帐
    //实收
    var paidupcashamt :Double = 0.0

    /**
     * One receipt row with title and amount as text and an optional subtitle; highlight is a val,
     * so it keeps its default of 0 unless the instance is filled by reflection.
     */
    class ReceiptItem {
        var title: String? = null
        var amount: String? = null
        val highlight: Int = 0
        var subtitle: String? = null
    }
}
