/*
 * Update descriptor: a testsn string list and an UpdateApkBean that gives version, url,
 * description and minimum version, all nullable.
 */
package com.bellenor.facepass.bean

class UpdateVersionBean {
    val testsn: List<String>? = null
    val apkversiondto: UpdateApkBean? = null

    class UpdateApkBean {
        val version: String? = null
        val url: String? = null
        val description: String? = null
        val versionmin: String? = null//最低支持版本
    }
}
