/*
 * Robolectric end-to-end tests of the face payment pages against the PosServer back end. open logs
 * in, stores the token, shop info and a 12.5 price, loads the face models, enrols one member with
 * face-a's feature and starts the page. frame builds NV21 preview frames from test images, deliver
 * pushes them through the shadow camera's preview callback, and until idles the main looper until
 * a condition holds. Posted MessageEvents are collected in Events and checked. The final test
 * instead starts MainActivity with the licence status preset to refused.
 */
package com.bellenor.facepass.face

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.hardware.Camera
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.bellenor.facepass.R
import com.bellenor.facepass.activity.FaceActivity
import com.bellenor.facepass.activity.FaceOneToNActivity
import com.bellenor.facepass.activity.MainActivity
import com.bellenor.facepass.bean.MessageEvent
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.face.model.BaseConfig
import com.bellenor.facepass.face.model.SingleBaseConfig
import com.bellenor.facepass.face.utils.FaceUtils
import com.bellenor.facepass.host.Frames
import com.bellenor.facepass.host.PosServer
import com.bellenor.facepass.network.ApiClient
import com.bellenor.facepass.utils.MMKVUtils
import com.blankj.utilcode.util.GsonUtils
import com.example.datalibrary.api.FaceApi
import com.example.datalibrary.listener.SdkInitListener
import com.example.datalibrary.manager.FaceSDKManager
import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The face page's pipeline (behind the refused licence), against the POS back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class FacePaymentTest {
    class Events {
        /**
         * Copy-on-write list because events may be posted from other threads while the test thread
         * reads it.
         */
        val seen = CopyOnWriteArrayList<MessageEvent>()
        @Subscribe fun on(e: MessageEvent) { seen += e }
    }

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val events = Events()
    private var page: ActivityController<out Activity>? = null

    @Before
    fun setUp() {
        Constants.API_SERVER = PosServer.start()
        PosServer.reset()
        // The settings instance is static, so each test starts from defaults whatever an earlier
        // one changed.
        SingleBaseConfig.setBaseConfig(BaseConfig())
        EventBus.getDefault().register(events)
    }

    @After
    fun tearDown() {
        page?.pause()?.stop()?.destroy()
        // EventBus's default instance outlives the test, so the subscriber must be removed or it
        // keeps collecting.
        EventBus.getDefault().unregister(events)
    }

    /** Logged in, amount entered, models loaded behind the licence, [member] enrolled with face-a. */
    private fun <T : Activity> open(cls: Class<T>, member: String): T {
        val api = ApiClient.apiService
        val login = JsonObject().apply { addProperty("username", "13800000001"); addProperty("password", "123456") }
        MMKVUtils.put(Constants.KEY_TOKEN, runBlocking { api.loginAccount(login) }!!.data)
        val shop = runBlocking { api.getDeviceshopinfovo(PosServer.deviceSn()) }!!.data
        MMKVUtils.put(Constants.KEY_SHOP_INFO, GsonUtils.toJson(shop))
        // The price the payment test expects; its balance check of 87.5 implies M1001 starts at
        // 100, while M1002's 5.0 stays unpaid.
        MMKVUtils.put(Constants.KEY_PAY_PRICE, "12.5")
        FaceSDKManager.getInstance().initModel(app, FaceUtils.getInstance().bdFaceSDKConfig, object : SdkInitListener {
            override fun initStart() {}
            override fun initLicenseSuccess() {}
            override fun initLicenseFail(errorCode: Int, msg: String) {}
            override fun initModelSuccess() { FaceSDKManager.initModelSuccess = true }
            override fun initModelFail(errorCode: Int, msg: String) {}
        })
        val f = Frames.read(java.io.File(javaClass.getResource("/faces/face-a.png")!!.toURI()))
        FaceApi.getInstance().initDatabases(app)
        // Clears stored users before enrolling this test's member.
        FaceApi.getInstance().userClean()
        FaceApi.getInstance().registerUserIntoDBmanager("0", member, "会员$member", null, null,
            f.feature(), "13900000000")
        return Robolectric.buildActivity(cls).setup().also { page = it }.get()
    }

    /** [name] scaled to the 640x480 preview, shifted right by [dx], each pixel through [op]. */
    private fun frame(name: String, dx: Int = 0, op: (Int) -> Int = { it }): ByteArray {
        // Draws the image scaled to 640x480, the default preview size, with its left edge at dx,
        // so dx 260 pushes much of the face off the right side.
        val img = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        val face = ImageIO.read(javaClass.getResource("/faces/$name"))
        img.createGraphics().run { drawImage(face, dx, 0, 640, 480, null); dispose() }
        // getRGB returns ARGB with full alpha; setRGB on this RGB image drops whatever alpha op
        // returns.
        for (y in 0 until 480) for (x in 0 until 640) img.setRGB(x, y, op(img.getRGB(x, y)))
        return Frames.of(img).nv21
    }

    /**
     * Reads the page's private rgbCamera field and fires its preview callback directly on the test
     * thread.
     */
    private fun deliver(page: Activity, nv21: ByteArray) =
        shadowOf(ReflectionHelpers.getField<Camera>(page, "rgbCamera")).invokePreviewCallback(nv21)

    private fun text(page: Activity, id: Int) = page.findViewById<TextView>(id)!!.text.toString()

    /**
     * Polls for up to 10 seconds, running pending main-looper work between 20 ms sleeps, and fails
     * with timed out past that.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun recognisedMemberConfirmsAndPays() {
        val face = open(FaceActivity::class.java, "M1001")
        deliver(face, frame("face-a.png"))
        until { events.seen.any { it.type == "get_balance_success" } }
        assertEquals("会员M1001", text(face, R.id.tv_user_name))
        face.findViewById<TextView>(R.id.tv_suer_pay)!!.performClick()
        until { face.isFinishing }
        assertEquals(MessageEvent("get_payment_success", 12.5), events.seen.last())
        assertEquals(87.5, PosServer.balance("M1001"), 0.001)
    }

    @Test
    fun memberShortOfBalanceIsRefused() {
        val face = open(FaceActivity::class.java, "M1002")
        deliver(face, frame("face-a.png"))
        until { face.isFinishing }
        assertEquals(MessageEvent("get_payment_fail", "余额不足"), events.seen.last())
        assertEquals(5.0, PosServer.balance("M1002"), 0.001)
    }

    @Test
    fun hintsForFacesThatCannotPayThenTimeout() {
        val face = open(FaceActivity::class.java, "M1001")
        // Grey from integer luma 0.3R + 0.6G + 0.1B, copied into all three channels by l *
        // 0x10101; e.g. R200 G100 B50 gives 60+60+5 = 125, pixel 0x7D7D7D.
        val grey = frame("face-a.png") { val l = (it shr 16 and 255) * 3 / 10 + (it shr 8 and 255) * 6 / 10 + (it and 255) / 10; l * 0x10101 }
        // Each darker() scales the channels by 0.7, three times about 0.34: a channel of 200 goes
        // 140, 98, 68.
        val dark = frame("face-a.png") { java.awt.Color(it).darker().darker().darker().rgb }
        val hints = listOf(frame("face-a.png", dx = 260) to "请保持面部在取景框内", grey to "活体检测未通过",
            dark to "请正对摄像头", frame("face-b.png") to "未识别到人员信息")
        // The timeout is measured from the first delivered frame, as the sleep below assumes.
        var start = 0L
        for ((nv21, hint) in hints) {
            deliver(face, nv21)
            if (start == 0L) start = System.currentTimeMillis()
            assertEquals(hint, text(face, R.id.pre_toast_text))
        }
        // Sleeps out the rest of 5050 ms from the first frame, just past a five-second window,
        // whatever the four hint frames took.
        Thread.sleep(maxOf(0, 5050 - (System.currentTimeMillis() - start)))
        // A blank frame of 640*480*3/2 = 460800 bytes, the NV21 size, serves to trigger one more
        // callback after the wait.
        deliver(face, ByteArray(640 * 480 * 3 / 2))
        assertEquals("识别超时", text(face, R.id.detect_reg_txt))
        // The timeout failure must be the only event: none of the hint frames may post one.
        assertEquals(listOf(MessageEvent("get_payment_fail", Constants.PAY_FAIL_NO_FACE)), events.seen)
    }

    @Test
    fun oneToNPageIsDeclaredAndRecognises() {
        // getActivityInfo throws NameNotFoundException unless the activity is declared in the
        // manifest.
        app.packageManager.getActivityInfo(ComponentName(app, FaceOneToNActivity::class.java), 0)
        val page = open(FaceOneToNActivity::class.java, "M1001")
        deliver(page, frame("face-a.png"))
        // The actual text is the assertion message, so a failure shows what the page displayed.
        assertTrue(text(page, R.id.detect_reg_txt), text(page, R.id.detect_reg_txt).endsWith(" 识别成功"))
    }

    @Test
    fun refusedLicenceLeavesFaceModelsUnloaded() {
        // Preset state: the test passes only if startup leaves both values as they are.
        FaceSDKManager.initStatus = -1
        FaceSDKManager.initModelSuccess = false
        ShadowSettings.setCanDrawOverlays(true)
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // getInstance throws IllegalStateException when WorkManager has not been initialised, so a
        // default configuration is installed then.
        try { WorkManager.getInstance(app) } catch (e: IllegalStateException) { WorkManager.initialize(app, Configuration.Builder().build()) }
        page = Robolectric.buildActivity(MainActivity::class.java).setup()
        // initFaceAuth's first-start toast: the chain reached the licence check just after it
        assertTrue(ShadowToast.showedToast("初始配置失败,将重置文件内容为默认配置"))
        assertEquals(-1, FaceSDKManager.initStatus)
        assertFalse(FaceSDKManager.initModelSuccess)
    }
}
