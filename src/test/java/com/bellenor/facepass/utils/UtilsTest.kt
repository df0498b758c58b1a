/*
 * Checks one utility contract per test. These cover amount validation and formatting, the server
 * time offset saved at login, and MMKV storage of each value type. They also cover the
 * serial-number fallbacks, permission results, key routing to the second screen, and version
 * comparison with optional and forced update dialogs. The last two tests check the log file switch
 * and platform wrappers.
 */
package com.bellenor.facepass.utils

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.tracing.`Trace$$ExternalSyntheticApiModelOutline0` as Outline
import com.bellenor.facepass.bean.UpdateVersionBean
import com.bellenor.facepass.bean.UserInfoBean
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.log.MyLog
import com.bellenor.facepass.utils.log.LogControl
import com.google.gson.Gson
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun moneyRules() {
        // At most two decimals, with digits on both sides of a point and no sign or blank.
        assertTrue(MoneyUtils.isValid("10.25"))
        for (bad in listOf(" ", "1.", ".5", "1.234", "-1")) assertFalse(bad, MoneyUtils.isValid(bad))
        assertEquals(12.5, MoneyUtils.parseAmount("12.5")!!, 0.0)
        // Three decimals parse to null rather than being rounded.
        assertNull(MoneyUtils.parseAmount("12.345"))
        // Whole amounts get no decimals and others get two: 100.0 gives "100" and 0.5 gives
        // "0.50".
        assertEquals("100", MoneyUtils.formatCurrency(100.0))
        assertEquals("0.50", MoneyUtils.formatCurrency(0.5))
    }

    @Test
    fun loginInfoSetsTheServerTimeOffset() {
        // The timestamp, in seconds, is an hour ahead, so getServerTime should run about 3 600 000
        // ms ahead of the local clock.
        Constants.saveLoginInfo(UserInfoBean().apply { timestamp = (System.currentTimeMillis() / 1000 + 3600).toString() })
        val offset = SystemTimeUtils.getServerTime() - System.currentTimeMillis()
        // The range allows for the up to 999 ms lost by dividing by 1000 and for time passing
        // during the test.
        assertTrue("$offset", offset in 3_598_000..3_601_000)
        // Login info without a timestamp keeps the offset set before.
        Constants.saveLoginInfo(UserInfoBean())
        assertTrue(SystemTimeUtils.getServerTime() - System.currentTimeMillis() in 3_598_000..3_601_000)
    }

    @Test
    fun mmkvKeepsEachTypeAndNullRemoves() {
        // One key per supported type, each read back with its own getter.
        MMKVUtils.put("s", "x"); MMKVUtils.put("i", 7); MMKVUtils.put("b", true); MMKVUtils.put("f", 1.5f)
        MMKVUtils.put("l", 1L shl 40); MMKVUtils.put("d", 2.25); MMKVUtils.put("set", setOf("a", "b"))
        assertEquals("x", MMKVUtils.getString("s"))
        assertEquals(7, MMKVUtils.getInt("i"))
        assertTrue(MMKVUtils.getBoolean("b"))
        assertEquals(1.5f, MMKVUtils.getFloat("f"), 0f)
        assertEquals(1L shl 40, MMKVUtils.getLong("l"))
        assertEquals(2.25, MMKVUtils.getDouble("d"), 0.0)
        assertEquals(setOf("a", "b"), MMKVUtils.getStringSet("set"))
        // Storing null removes the key.
        MMKVUtils.put("s", null)
        assertFalse(MMKVUtils.containsKey("s"))
        try {
            // A value of an unsupported type throws IllegalArgumentException.
            MMKVUtils.put("o", Any()); fail()
        } catch (e: IllegalArgumentException) {
        }
    }

    @Test
    fun snIsTheSerialElseAndroidIdElseUnknown() {
        val permissions = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        permissions.grantPermissions(Manifest.permission.READ_PHONE_STATE)
        ShadowBuild.setSerial("FP2024000001")
        // With READ_PHONE_STATE granted, the serial itself is the SN.
        assertEquals("FP2024000001", DeviceUtils.getSN(app))
        // A serial of "unknown" counts as missing, so ANDROID_ID is used.
        ShadowBuild.setSerial("unknown")
        // getSN reads ANDROID_ID through Settings.System, which a device redirects to Secure;
        // Robolectric's Settings.System does not, so the value is put where it reads.
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("a1b2", DeviceUtils.getSN(app))
        // without the phone-state permission the serial is not read
        ShadowBuild.setSerial("FP2024000001")
        permissions.denyPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals("a1b2", DeviceUtils.getSN(app))
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
        // With neither a serial nor an ANDROID_ID, the SN is "unknown".
        assertEquals("unknown", DeviceUtils.getSN(app))
    }

    /** A device from Android 10 on: a normal app's Build.getSerial() throws even with the permission. */
    @Implements(Build::class)
    class SerialRefused {
        companion object {
            @JvmStatic
            @Implementation
            fun getSerial(): String = throw SecurityException("The user does not meet the requirements to access device identifiers.")
        }
    }

    @Test
    @Config(shadows = [SerialRefused::class])
    fun snFallsBackWhenTheSerialCannotBeRead() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        // The SecurityException is caught and ANDROID_ID is used, even with the permission
        // granted.
        assertEquals("a1b2", DeviceUtils.getSN(app))
    }

    @Test
    fun permissionsCheckAndRequestResults() {
        val granted = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        granted.grantPermissions(Manifest.permission.CAMERA)
        // Returns whether all permissions are granted, plus the list of those that are not.
        assertEquals(false to listOf(Manifest.permission.READ_PHONE_STATE),
            PermissionUtil.checkPermissions(app, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE))
        granted.grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var result: PermissionUtil.PermissionResult? = null
        // With everything already granted, the callback runs at once with AllGranted.
        PermissionUtil.requestPermissions(activity, listOf(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)) { result = it }
        assertSame(PermissionUtil.PermissionResult.AllGranted, result)
        // A refusal is Denied while the system would still ask again, else PermanentlyDenied.
        granted.denyPermissions(Manifest.permission.CAMERA)
        for (again in listOf(true, false)) {
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, again)
            // READ_PHONE_STATE, granted before, is not asked again and does not count as refused.
            PermissionUtil.requestPermissions(activity, listOf(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)) { result = it }
            val asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
            // -1 is PackageManager.PERMISSION_DENIED for the single permission asked.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
            val camera = listOf(Manifest.permission.CAMERA)
            // A rationale of true gives Denied and false gives PermanentlyDenied, both listing
            // only CAMERA.
            assertEquals(if (again) PermissionUtil.PermissionResult.Denied(camera) else PermissionUtil.PermissionResult.PermanentlyDenied(camera), result)
        }
    }

    @Test
    fun keysGoToAShowingPresentationOnly() {
        // Adds a second display, which is then reached as displays[1].
        ShadowDisplayManager.addDisplay("w800dp-h480dp")
        val display = app.getSystemService(DisplayManager::class.java)!!.displays[1]
        val got = mutableListOf<KeyEvent>()
        val screen = object : Presentation(app, display) {
            // Records every event and reports it unhandled: add returns true, and && false makes
            // the result false.
            override fun dispatchKeyEvent(event: KeyEvent): Boolean = got.add(event) && false
        }
        val util = TwoScreenUtil.getInstance()
        val key = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)
        util.attachPresentation(screen)
        // Attached but not yet shown: the event is not forwarded and the result is false.
        assertFalse(util.dispatchKeyEvent(key))
        screen.show()
        // Once shown, the event is forwarded and reported handled, although the presentation
        // itself returned false.
        assertTrue(util.dispatchKeyEvent(key))
        util.detachPresentation()
        // After detaching nothing is forwarded, so got holds the single event.
        assertFalse(util.dispatchKeyEvent(key))
        assertEquals(listOf(key), got)
        screen.dismiss()
    }

    @Test
    fun versionCompareAndForcedUpdate() {
        val u = AppUpdateUtils()
        // Versions compare part by part as numbers, so 10 beats 5.
        assertEquals(1, u.compareVersion("1.0.10", "1.0.5"))
        assertEquals(-1, u.compareVersion("1.0.4", "1.0.5"))
        // Missing parts count as 0, and here a non-numeric part also compares equal to 0.
        assertEquals(0, u.compareVersion("1.0", "1.0.0"))
        assertEquals(0, u.compareVersion("1.a", "1.0"))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        fun offer(json: String): AlertDialog? {
            AppUpdateUtils().checkUpdate(activity, Gson().fromJson(json, UpdateVersionBean.UpdateApkBean::class.java))
            return ShadowAlertDialog.getLatestAlertDialog()
        }
        // 1.0.5 brings no dialog, while 1.0.6 below does.
        assertNull(offer("""{"version":"1.0.5","versionmin":"1.0.0","description":"d"}"""))
        // Without versionmin the update is optional: the dialog has a cancel button and can be
        // cancelled.
        val optional = offer("""{"version":"1.0.6","description":"d"}""")!!
        assertEquals(View.VISIBLE, optional.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertTrue(shadowOf(optional).isCancelable)
        optional.dismiss()
        // A versionmin of 1.0.6 forces the update: there is no cancel button and the dialog cannot
        // be cancelled.
        val forced = offer("""{"version":"1.0.7","versionmin":"1.0.6","description":"d"}""")!!
        assertTrue(forced !== optional && forced.isShowing)
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(forced).isCancelable)
    }

    @Test
    fun logFileFollowsLogControl() {
        // MyApplication ran LogControl.init(ctx, "face_log", true), setLogSize(10) and MyLog.init.
        assertEquals(10240, MyLog.getMaxFileSize())
        val file = File(app.getExternalFilesDir("face_log"), "facepay.log")
        // Polls the file every 20 ms, for up to 5 s, until it holds the text.
        fun waitFor(text: String) {
            val end = System.currentTimeMillis() + 5000
            while (!(file.exists() && file.readText().contains(text)) && System.currentTimeMillis() < end) Thread.sleep(20)
            assertTrue(text, file.readText().contains(text))
        }
        MyLog.e("T", "written-line")
        waitFor("written-line")
        // Re-initialising with false switches file writing off, and with true turns it back on.
        LogControl.init(app, "face_log", false)
        MyLog.e("T", "dropped-line")
        LogControl.init(app, "face_log", true)
        MyLog.e("T", "after-line")
        waitFor("after-line")
        // The line logged while writing was off never reached the file.
        assertFalse(file.readText().contains("dropped-line"))
    }

    @Test
    fun syntheticApiWrappersReachThePlatform() {
        val editor = EditorInfo()
        // Sets the accepted MIME types on the EditorInfo.
        Outline.setContentMimeTypes(editor, arrayOf("image/png"))
        assertArrayEquals(arrayOf("image/png"), editor.contentMimeTypes)
        val uri = Uri.parse("content://media/external")
        // Builds a trigger URI whose uri and flags are the arguments given.
        val trigger = Outline.newTriggerContentUri(uri, 1)
        assertEquals(uri, trigger.uri)
        assertEquals(1, trigger.flags)
        // createNotificationChannel returns a channel with the given id and importance.
        val channel = createNotificationChannel("pay", "收款", NotificationManager.IMPORTANCE_LOW)
        assertEquals("pay" to NotificationManager.IMPORTANCE_LOW, channel.id to channel.importance)
    }
}
