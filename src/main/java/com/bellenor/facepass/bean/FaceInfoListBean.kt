/*
 * One page of FaceInfoBean rows plus total, page and size; rows default to null.
 */
package com.bellenor.facepass.bean

class FaceInfoListBean {
    val rows: List<FaceInfoBean>? = null
    val total: String? = null
    val page: Int = 0
    val size: Int = 0
}
