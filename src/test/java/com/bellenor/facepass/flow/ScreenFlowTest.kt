/*
 * Drives the app through the host Launcher as a terminal would: it boots with or without a second
 * display, presses keys by name and asserts on the rendered text of the named screens ("second",
 * "toast"). PosServer answers the network and logs each call as "METHOD path -> code", which
 * called() counts. Each test starts from a reset server, an empty call log, empty MMKV storage and
 * freshly initialised face databases, so no test sees another's token, shop or faces. settle()
 * lets network answers arrive, and later() moves the looper clock for delays such as the 2 s reset
 * after a payment.
 */
package com.bellenor.facepass.flow

import android.app.Presentation
import android.os.Looper
import android.view.KeyEvent
import com.bellenor.facepass.activity.FaceActivity
import com.bellenor.facepass.activity.MainActivity
import com.bellenor.facepass.bean.MessageEvent
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.host.Frames
import com.bellenor.facepass.host.Launcher
import com.bellenor.facepass.host.PosServer
import com.bellenor.facepass.utils.MMKVUtils
import com.example.datalibrary.api.FaceApi
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The screen flows (jobs 1, 2, 3, 5, 6, 7) driven as the terminal and the person drive them: the host launcher's boot and keypad. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h800dp-land-mdpi")
class ScreenFlowTest {
    /**
     * One launcher per test, closed in tearDown.
     */
    private val t = Launcher()
    /**
     * Screen qualifiers for the second display; boot(null) starts with none.
     */
    private val display = "w1024dp-h600dp-land-mdpi"

    @Before
    fun setUp() {
        PosServer.reset()
        PosServer.calls.clear()
        MMKVUtils.clearAll()
        FaceApi.getInstance().initDatabases(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = t.close()

    /**
     * Throws a NullPointerException when no screen of that name was rendered.
     */
    private fun screen(s: String = "second") = t.texts()[s]!!
    private fun keys(k: String) = t.key(*k.split(" ").toTypedArray())
    /** Keys pressed and released on the second screen's own window, as when it has the input focus. */
    private fun keysOnSecond(k: String) {
        // Takes the newest Presentation still showing. Each name becomes KEYCODE_<name>, sent as
        // DOWN then UP straight to its window rather than through the launcher.
        val screen = ShadowDialog.getShownDialogs().last { it is Presentation && it.isShowing }
        for (name in k.split(" ")) for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP))
            screen.window!!.decorView.dispatchKeyEvent(KeyEvent(action, KeyEvent.keyCodeFromString("KEYCODE_$name")))
        t.settle(100)
    }
    /**
     * The failure message carries the whole second-screen text.
     */
    private fun shows(vararg what: String) = what.forEach { assertTrue("'$it' in: ${screen()}", it in screen()) }
    private fun faces() = FaceApi.getInstance().allUserList.size
    /**
     * Matches by prefix, so "POST /pos/account/signin -> 0" counts only accepted sign-ins.
     */
    private fun called(c: String) = PosServer.calls.count { it.startsWith(c) }

    /** Lets time pass until [done] (at most 10 s). */
    private fun until(what: String, done: () -> Boolean) {
        // Runs 100 rounds of settle(100), so it waits at most 10 s before failing with the current
        // screen text.
        for (i in 0 until 100) if (done()) return else t.settle(100)
        throw AssertionError("$what; second screen: ${screen()}")
    }
    private fun await(what: String) = until(what) { what in screen() }

    /** Moves the looper clock on (the app's delays), then lets the network answer. */
    private fun later(ms: Long) {
        // idleFor runs the postDelayed work due within ms; settle then lets any request that work
        // started complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        t.settle(100)
    }

    private fun login() {
        // DPAD_DOWN moves focus from the account field to the password field.
        keys("1 3 8 0 0 0 0 0 0 0 1 DPAD_DOWN 1 2 3 4 5 6 ENTER")
        await("灵活收款模式")
    }

    /**
     * Read from a path relative to the working directory, not from the classpath.
     */
    private fun feature(face: String) =
        Frames.read(File("stubs/host/resources/faces/$face.png")).feature()

    /** M1001 (tail 1234), M1002 and 99 more with faces: 101, two pages of 100. */
    private fun enrolMembers() {
        // 101 members: two named ones plus F000..F098 sharing face-b, so a download takes one full
        // page of 100 and a page of 1.
        val b = feature("face-b")
        PosServer.enrol("M1001", "张小明", "13912341234", 100.0, feature("face-a"))
        PosServer.enrol("M1002", "李小红", "13656785678", 5.0, b)
        for (i in 0 until 99) PosServer.enrol("F%03d".format(i), "会员$i", "1370000%04d".format(i), 1.0, b)
    }

    @Test
    fun startGrantsPermissionsSavesSnAndShowsLogin() {
        t.boot(display)
        assertEquals(PosServer.deviceSn(), MMKVUtils.getString(Constants.KEY_DEVICE_SN))
        // In the screen text, brackets are fields, * marks the focused one and (red) an error
        // highlight, as the later assertions show.
        assertTrue(screen(), screen().startsWith("收银员登录 | []* | []"))
        // the second screen set up on the way (after the overlay grant) is replaced, not stacked
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is Presentation && it.isShowing })
        assertTrue(screen("toast"), "未检测到License.zip文件" in screen("toast"))
    }

    @Test
    fun startWithoutSecondDisplayToastsAndGoesOn() {
        t.boot(null)
        assertTrue("toast 未找到副屏!!!", ShadowToast.showedToast("未找到副屏!!!"))
        assertEquals("", screen())
        assertTrue(screen("toast"), "未检测到License.zip文件" in screen("toast"))
    }

    @Test
    fun loginSavesTokenAndShopThenStartsMqttAndPayment() {
        t.boot(display)
        keys("ENTER")
        // ENTER with both fields empty marks both fields red.
        shows("[](red)* | [](red)")
        keys("1 3 8 0 0 0 0 0 0 0 1 DPAD_DOWN 1 2 3 4 5 6")
        shows("[13800000001](red) | [••••••](red)*")
        keys("ENTER")
        await("灵活收款模式")
        assertEquals(1, called("POST /pos/account/signin -> 0"))
        assertTrue("token saved", MMKVUtils.getString(Constants.KEY_TOKEN).isNotEmpty())
        assertEquals("13800000001", MMKVUtils.getString(Constants.KEY_LOGIN_ACCOUNT))
        assertTrue("shop saved", "S1001" in MMKVUtils.getString(Constants.KEY_SHOP_INFO))
        // The subscription is sent in the background after login, so it is polled for.
        until("MqttService subscribes") { called("POST /pos/product/device/face/device/subscriber -> 0") == 1 }
    }

    @Test
    fun loginKeypadRulesAndRejectedPassword() {
        t.boot(display)
        // Three digits go through the second screen's window and nine through the launcher; of
        // those twelve digits the field keeps eleven.
        keysOnSecond("1 3 8")
        keys("0 0 0 0 0 0 0 1 2")
        shows("[13800000001]* | []")
        // DEL drops the last digit and 1 restores it. After DPAD_DOWN, 654 is typed as the
        // password and shown masked, and DPAD_UP returns focus to the account.
        keys("DEL 1 DPAD_DOWN 6 5 4 DPAD_UP")
        shows("[13800000001]* | [•••]")
        keys("ENTER")
        // Code 300002 is the refusal: both fields turn red and no token is stored.
        until("signin refused") { called("POST /pos/account/signin -> 300002") == 1 }
        await("[13800000001](red)* | [•••](red)")
        shows("收银员登录")
        assertEquals("", MMKVUtils.getString(Constants.KEY_TOKEN))
    }

    @Test
    fun amountEntryOpensAndCancelsFacePageRejectsZeroAndEscapesToMenu() {
        t.boot(display)
        login()
        // 12.5 opens FaceActivity with "收款中-12.5元" and stores the price as the string "12.5".
        keys("1 2 PERIOD 5 ENTER")
        shows("[12.5]", "收款中-12.5元")
        assertTrue("${t.top()}", t.top() is FaceActivity)
        assertEquals("12.5", MMKVUtils.getString(Constants.KEY_PAY_PRICE))
        // DEL on the face page returns to MainActivity.
        keys("DEL")
        assertTrue("${t.top()}", t.top() is MainActivity)
        assertTrue(screen(), "收款中" !in screen())
        // Four DELs empty "12.5", and 0 then ENTER is refused with "收款金额不能为0". ESCAPE while "0" is
        // still in the field keeps the amount screen.
        keys("DEL DEL DEL DEL 0 ENTER ESCAPE")
        shows("[0]", "收款金额不能为0")
        assertTrue("${t.top()}", t.top() is MainActivity)
        // Once the field is empty, ESCAPE opens the menu with the flexible mode focused.
        keys("DEL ESCAPE")
        shows("设置 | ▸灵活收款模式")
    }

    @Test
    fun amountKeypadRulesAndAmountAfterPaymentByMode() {
        t.boot(display)
        login()
        // This sequence leaves the field empty.
        keys("PERIOD 0 5")
        shows("[]")
        // The second PERIOD and a third decimal are dropped: 0 → 0. → 0.5 → 0.56.
        keys("0 PERIOD PERIOD 5 6 7")
        shows("[0.56]")
        // Four DELs clear "0.56", and of the eight digits typed only seven are kept, giving
        // 1234567.
        keys("DEL DEL DEL DEL 1 2 3 4 5 6 7 8 ENTER")
        shows("收款中-1234567元")
        // Success arrives as an EventBus event that carries the amount.
        EventBus.getDefault().post(MessageEvent("get_payment_success", 1234567.0))
        t.settle(100)
        shows("收款成功")
        // In the flexible mode the amount is cleared 2 s after a success.
        later(2000)
        shows("[]")
        // ESCAPE opens the menu, DPAD_DOWN moves to the quick mode, and 8 becomes its amount.
        keys("ESCAPE DPAD_DOWN ENTER 8 ENTER")
        shows("快速收款模式", "收款中-8元")
        EventBus.getDefault().post(MessageEvent("get_payment_success", 8.0))
        // In the quick mode the amount stays and is stored as KEY_FIXED_MONEY, so reopening the
        // mode shows it again.
        later(2100)
        shows("[8]")
        assertEquals("8", MMKVUtils.getString(Constants.KEY_FIXED_MONEY))
        keys("ESCAPE ENTER")
        shows("快速收款模式", "[8]")
        // a failure left within its 2 s does not reset the payment confirmed next
        keys("ENTER")
        EventBus.getDefault().post(MessageEvent("get_payment_fail", "余额不足"))
        t.settle(100)
        shows("收款失败")
        keys("DEL ENTER")
        later(2000)
        shows("收款中-8元")
    }

    @Test
    fun menuMovesFocusOpensScreensAndSignsOut() {
        t.boot(display)
        login()
        // DPAD_UP on the first item keeps focus there.
        keys("ESCAPE DPAD_UP")
        shows("▸灵活收款模式")
        keys("DPAD_DOWN ENTER")
        shows("快速收款模式 | 收款金额（元）")
        keys("ESCAPE")
        shows("▸快速收款模式")
        // Three DPAD_DOWNs from the quick mode reach face management.
        keys("DPAD_DOWN DPAD_DOWN DPAD_DOWN")
        shows("▸人脸管理")
        keys("ENTER")
        shows("人脸管理 | ▸人脸查询")
        // ESCAPE, DPAD_UP and ENTER reach sign-out: a receipt is posted, signout is called and the
        // stored login data is cleared.
        keys("ESCAPE DPAD_UP ENTER")
        await("收银员登录")
        assertEquals(1, called("POST /pos/order/pos/receipt/v1 -> 0"))
        assertEquals(1, called("GET /pos/account/signout -> 0"))
        // Token, account, password and shop are each reset to "".
        for (k in listOf(Constants.KEY_TOKEN, Constants.KEY_LOGIN_ACCOUNT, Constants.KEY_LOGIN_PWD, Constants.KEY_SHOP_INFO))
            assertEquals(k, "", MMKVUtils.getString(k))
    }

    @Test
    fun faceDownloadReplacesLibraryPageByPageAndShowLooksUpPhoneTail() {
        enrolMembers()
        t.boot(display)
        login()
        // A local member that is not on the server, which the download must remove.
        FaceApi.getInstance().registerUserIntoDBmanager(null, "OLD", "旧会员", "", null, feature("face-a"), "13700009999")
        // Opens face management and then its second item, the download, which first asks for
        // confirmation.
        keys("ESCAPE DPAD_DOWN DPAD_DOWN DPAD_DOWN ENTER DPAD_DOWN ENTER")
        shows("下载人脸将先清空本机人脸库")
        keys("ENTER")
        // The download starts after a 2 s delay, and its first page brings 100 faces.
        later(2000)
        await("获取中：99")
        assertEquals(100, faces())
        // The second page follows 5 s later and brings the total to 101.
        later(5000)
        await("获取完成")
        assertEquals(101, faces())
        assertTrue("library cleared", FaceApi.getInstance().getUserListByUserId("OLD").isEmpty())
        later(500)
        // DPAD_UP then ENTER opens the query item, which shows the library count.
        keys("DPAD_UP ENTER")
        shows("人脸数量：101")
        // The tail 1234 finds M1001's record.
        keys("1 2 3 4 ENTER")
        shows("[1234]", "张小明 | 13912341234")
        // After a result, DEL DEL 3 4 typed through the second screen's window edits the field
        // back to 1234.
        keysOnSecond("DEL DEL 3 4")
        shows("[1234]")
        // DEL and 0 give 1230, which no member has. A further DEL leaves 123, only three digits,
        // which is refused.
        keys("DEL 0 ENTER")
        shows("未找到该手机号的人脸信息")
        keys("DEL ENTER")
        shows("请输入正确的手机号后4位")
    }

    @Test
    fun faceDownloadWithInvalidTokenShowsSyncFailure() {
        // With an expired token saved before boot, the keys reach the menu without a login, and
        // the download then fails.
        MMKVUtils.put(Constants.KEY_TOKEN, "expired")
        t.boot(display)
        keys("ESCAPE DPAD_DOWN DPAD_DOWN DPAD_DOWN ENTER DPAD_DOWN ENTER ENTER")
        later(2000)
        await("数据同步失败，请稍后再试")
    }

    @Test
    fun pushedSyncPagesMembersIntoFaceLibrary() {
        enrolMembers()
        t.boot(display)
        login()
        until("MqttService subscribes") { called("POST /pos/product/device/face/device/subscriber -> 0") == 1 }
        // Repeats the push at most five times, one second apart, until the first page has arrived.
        for (i in 0 until 5) {
            PosServer.pushSync(PosServer.deviceSn())
            t.settle(1000)
            if (faces() > 0) break
        }
        assertEquals(100, faces())
        // The second page follows after the app's 5 s delay.
        later(5000)
        until("second page") { faces() == 101 }
        assertEquals("张小明", FaceApi.getInstance().getUserListByUserId("M1001")[0].userName)
    }
}
