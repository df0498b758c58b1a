/*
 * Drives LoginWorker and SyncDataWorker through a real WorkManager under Robolectric, against the
 * POS back end that PosServer starts on a local address and resets before each test. setUp
 * installs a fresh WorkManagerImpl whose executors run on the calling thread, and tearDown removes
 * it. The finished helper then idles the main looper and polls the unique work until it settles.
 * Each test seeds the token and credentials in MMKV, starts the work, and checks the back end's
 * recorded calls, the stored token or the face database afterwards.
 */
package com.bellenor.facepass.work

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.host.Frames
import com.bellenor.facepass.host.PosServer
import com.bellenor.facepass.network.ApiClient
import com.bellenor.facepass.utils.MMKVUtils
import com.example.datalibrary.api.FaceApi
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The background workers as WorkManager runs them, against the POS back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Constants.API_SERVER = PosServer.start()
        PosServer.reset()
        // The manifest's androidx.startup provider is not run by Robolectric: a fresh WorkManager
        // per test (in-memory database), its bookkeeping on the calling thread.
        val config = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        // Installing the delegate makes WorkManager.getInstance(app), in the workers and in
        // finished, return this instance. Because tearDown clears it, each setUp builds a new one.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    }

    @After
    fun tearDown() = WorkManagerImpl.setDelegate(null)

    /** Runs the main looper (workers start there) until the unique work has finished, or waits to be retried. */
    private fun finished(name: String): WorkInfo.State {
        // After 20 seconds the check below throws IllegalStateException, naming the work and the
        // last state seen.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Before the work is enqueued the list is empty, so info and state are null and the
            // loop keeps polling.
            val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().firstOrNull()
            val state = info?.state
            // ENQUEUED after at least one attempt means the work has run and been queued again, as
            // after a retry. Returning here lets a test see that without waiting out the backoff.
            if (state?.isFinished == true || state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return state
            check(System.currentTimeMillis() < deadline) { "$name still $state" }
            Thread.sleep(20)
        }
    }

    private fun credentials(account: String?, password: String?) {
        MMKVUtils.put(Constants.KEY_LOGIN_ACCOUNT, account)
        MMKVUtils.put(Constants.KEY_LOGIN_PWD, password)
    }

    @Test
    fun expiredTokenMakesDealCodeReLoginWithStoredCredentials() = runBlocking {
        credentials("13800000001", "123456")
        MMKVUtils.put(Constants.KEY_TOKEN, "expired")
        // The test relies on this expired-token reply enqueueing LoginWorkerOnce, which the next
        // line waits for.
        assertEquals("100031", ApiClient.apiService.getSystemUser()!!.code)
        assertEquals(WorkInfo.State.SUCCEEDED, finished("LoginWorkerOnce"))
        assertNotEquals("expired", MMKVUtils.getString(Constants.KEY_TOKEN))
        assertEquals("13800000001", ApiClient.apiService.getSystemUser()!!.data!!.loginaccount)
    }

    @Test
    fun reLoginWithoutUsableCredentialsKeepsToken() {
        MMKVUtils.put(Constants.KEY_TOKEN, "old")
        // Cleared so that the check below sees only the calls the worker makes.
        PosServer.calls.clear()
        credentials("13800000001", null)
        LoginWorker.startLoginOnce()
        assertEquals(WorkInfo.State.SUCCEEDED, finished("LoginWorkerOnce"))
        // With a null password the worker finishes successfully without sending any request.
        assertTrue(PosServer.calls.toString(), PosServer.calls.isEmpty())

        credentials("13800000001", "wrong")
        LoginWorker.startLoginOnce()
        assertEquals(WorkInfo.State.SUCCEEDED, finished("LoginWorkerOnce"))
        // A wrong password produces exactly one signin call, answered with BAD_LOGIN. The work
        // still ends SUCCEEDED, and the token stays "old".
        assertEquals(listOf("POST /pos/account/signin -> ${PosServer.BAD_LOGIN}"), PosServer.calls.toList())
        assertEquals("old", MMKVUtils.getString(Constants.KEY_TOKEN))
    }

    @Test
    fun syncWorkerRegistersNewAndUpdatesKnownMembersOnEveryPageAndRetriesARefusedOne() {
        MMKVUtils.put(Constants.KEY_TOKEN, "expired")
        SyncDataWorker.startSyncDataOnce()
        // With the expired token the sync run is queued again rather than failing.
        assertEquals(WorkInfo.State.ENQUEUED, finished("SyncDataOnce"))
        val login = JsonObject().apply { addProperty("username", "13800000001"); addProperty("password", "123456") }
        // Signs in directly so that the second sync run has a valid token.
        MMKVUtils.put(Constants.KEY_TOKEN, runBlocking { ApiClient.apiService.loginAccount(login) }!!.data)
        val face = Frames.read(File(javaClass.getResource("/faces/face-a.png")!!.toURI()))
        val feature = face.feature()
        // 101 members with a feature: two pages of 100.
        for (i in 1..101) PosServer.enrol("N$i", "会员$i", "139%08d".format(i), 10.0, feature)
        val faces = FaceApi.getInstance()
        faces.initDatabases(app)
        faces.userClean()
        // Pre-registers N1 with another name and an all-zero feature, so the sync has to update a
        // member it already knows.
        faces.registerUserIntoDBmanager(null, "N1", "旧名", "", null, ByteArray(512), "0")

        SyncDataWorker.startSyncDataOnce()
        assertEquals(WorkInfo.State.SUCCEEDED, finished("SyncDataOnce"))

        // 101 users in total means N1 was updated in place rather than added twice.
        assertEquals(101, faces.getAllUserList().size)
        val known = faces.getUserListByUserId("N1").single()
        assertEquals("会员1", known.userName)
        assertArrayEquals(feature, known.feature)
        // For i = 101, "139%08d" gives "13900000101". This member comes from the second page, so
        // the check shows that page was synced too.
        assertEquals("13900000101", faces.getUserListByUserId("N101").single().phone)
    }
}
