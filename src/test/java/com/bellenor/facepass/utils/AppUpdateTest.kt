/*
 * Sets up a version offer newer than the app, accepts it in the dialog, and then acts as the
 * download service and package parser so that each completion broadcast reaches the app's checks.
 * acceptOfferedUpdate must run before download(), because it creates the activity whose
 * DownloadManager holds the request. A completed download that matches the app's package name and
 * signature leads to an install intent. Cancelling stops the progress thread, other download ids
 * are ignored, and mismatched packages are rejected and deleted.
 */
package com.bellenor.facepass.utils

import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.widget.TextView
import androidx.core.content.FileProvider
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.host.PosServer
import com.bellenor.facepass.network.ApiClient
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The update chain after the dialog: "立即更新" -> DownloadManager -> completion broadcast ->
 * package/signature check -> install intent. The test plays the device's download service and
 * package parser: it writes the downloaded file and registers what parsing it would give.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The app's own signature, installed in setUp; a download parsed with it passes the check.
     */
    private val signed = Signature("0a1b2c3d")
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // The server URL serves both as API_SERVER and as the base of the offered APK URL.
        val url = PosServer.start()
        Constants.API_SERVER = url
        // The POS back end offers 1.0.6 (the data file's copy with a newer version).
        val data = PosServer::class.java.getResourceAsStream("/pos-data.json")!!
            .reader().use { JsonParser.parseReader(it).asJsonObject }
        data.getAsJsonObject("appversion").apply {
            addProperty("version", "1.0.6")
            addProperty("url", url + "apk/face-pay-1.0.6.apk")
            addProperty("description", "修复问题")
        }
        // The modified data goes to a temp file whose path is passed in the pos.data property.
        // reset() comes after the property is set, so the server picks up this copy.
        val file = File.createTempFile("pos-data", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        System.setProperty("pos.data", file.path)
        PosServer.reset()
        // FileProvider keeps each authority's roots statically; every test has other directories.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signed)
    }

    @After
    fun tearDown() {
        // Clears the property and resets the server so later tests get its default data.
        System.clearProperty("pos.data")
        PosServer.reset()
    }

    /** Version API -> checkUpdate -> "立即更新"; returns the offered download URL. */
    private fun acceptOfferedUpdate(): String {
        val login = JsonObject().apply { addProperty("username", "13800000001"); addProperty("password", "123456") }
        // The version API needs a token, so one is obtained and saved first.
        MMKVUtils.put(Constants.KEY_TOKEN, runBlocking { ApiClient.apiService.loginAccount(login) }!!.data)
        val apk = runBlocking { ApiClient.apiService.getCheckVersion() }!!.data!!.apkversiondto!!
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppUpdateUtils().checkUpdate(activity, apk)
        // The positive button starts the download, and idling runs what it posted to the main
        // looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return apk.url!!
    }

    /** The download service: writes the file of download 0, reports it done for [id]. */
    private fun download(packageName: String, signature: Signature, id: Long = 0): File {
        // Request 0 is the one acceptOfferedUpdate enqueued; its destination is where the app
        // looks for the file.
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        val file = File(request.destination.path!!)
        // A few bytes, so that the file exists for the parse and the deletion checks.
        file.writeBytes(byteArrayOf(0x50, 0x4b, 3, 4))
        @Suppress("DEPRECATION")
        val parsed = PackageInfo().also { it.packageName = packageName; it.signatures = arrayOf(signature) }
        // Registers what the package manager returns when that path is parsed.
        shadowOf(app.packageManager).setPackageArchiveInfo(file.path, parsed)
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Id 0 matches the enqueued download, while 7, used in the third test, does not.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        return file
    }

    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun acceptedUpdateIsDownloadedVerifiedAndInstalled() {
        val url = acceptOfferedUpdate()
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        assertEquals(url, shadowOf(dm.getRequest(0)).uri.toString())

        val file = download(app.packageName, signed)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The URI comes from the app's FileProvider authority, packageName + ".fileprovider", and
        // ends with the downloaded file's name.
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
        assertEquals(file.name, install.data!!.lastPathSegment)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun cancelledDownloadStopsItsProgressPolling() {
        // Finds threads with an AppUpdateUtils frame on their stack; subtracting the earlier set
        // leaves only the new poller.
        fun pollers() = Thread.getAllStackTraces().filter { (_, st) -> st.any { it.className == AppUpdateUtils::class.java.name } }.keys
        val before = pollers()
        acceptOfferedUpdate()
        var poller: Thread? = null
        val end = System.currentTimeMillis() + 3000
        // Waits up to 3 s for the progress thread to appear.
        while (poller == null && System.currentTimeMillis() < end) poller = (pollers() - before).firstOrNull()
        // The latest dialog's negative button cancels: the request is removed and the poller ends
        // within 3 s.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
        poller!!.join(3000)
        assertFalse(poller.isAlive)
    }

    @Test
    fun otherDownloadsAndForeignPackagesAreNotInstalled() {
        acceptOfferedUpdate()
        // Id 7 is not the app's download, so the file stays and nothing is installed or toasted.
        val kept = download(app.packageName, signed, id = 7)
        assertTrue(kept.exists())
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(toast())

        // A foreign package name with the right signature, and the app's package with a wrong one.
        for ((pkg, signature) in listOf("com.example.other" to signed, app.packageName to Signature("0f0f"))) {
            // Cleared on each round so toast() reads only that round's toast.
            ShadowToast.reset()
            val rejected = download(pkg, signature)
            assertEquals(pkg, "安装包校验失败", toast())
            assertFalse(rejected.exists())
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }
}
