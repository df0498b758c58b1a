/*
 * Checks FaceSearch indexing, search, sample voting and deletion, and ImageIllum brightness
 * scoring. It uses 512-byte features that are either read from face images or built by near() with
 * a chosen correlation to a fixed probe. All synthetic features come from one seeded Random, so
 * their values depend on the order in which the properties and the near() calls run.
 */
package com.bellenor.facepass.face

import com.baidu.idl.main.facesdk.FaceSearch
import com.baidu.idl.main.facesdk.ImageIllum
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance
import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon
import com.baidu.idl.main.facesdk.model.Feature
import com.bellenor.facepass.host.Frames
import java.io.File
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first commit's FaceSearch and ImageIllum over the engine stand-in (Robolectric shadows of their natives). */
@RunWith(RobolectricTestRunner::class)
class FaceSearchTest {
    private val live = BDFaceSDKCommon.FeatureType.BDFACE_FEATURE_TYPE_LIVE_PHOTO
    /**
     * Seed 7 makes every run build the same features.
     */
    private val rnd = Random(7)
    /**
     * The shared direction: near() mixes it with fresh noise, and the probe is this direction
     * alone.
     */
    private val x = DoubleArray(512) { rnd.nextGaussian() }

    /** A feature whose compare() score with [probe] is about [c] (the engine scores by correlation). */
    private fun near(c: Double) = ByteArray(512) {
        (128 + 30 * (c * x[it] + sqrt(1 - c * c) * rnd.nextGaussian())).roundToInt().coerceIn(0, 255).toByte()
    }

    /**
     * Declared after x, so x is already filled when it is read here.
     */
    private val probe = near(1.0)

    private fun search(s: FaceSearch) = s.search(live, 0.3f, 1, probe, true)

    /**
     * Height is three quarters of width: 320 gives 320×240 and 640 gives 640×480.
     */
    private fun frame(name: String, w: Int) = Frames.read(File(javaClass.getResource("/faces/$name")!!.toURI()), w, w * 3 / 4)

    @Test
    fun searchFindsThePushedFaceAndIllumScoresTheFrame() {
        // The same face at a second size gives the 'seen' feature, which must match a and not b.
        val frames = listOf(frame("face-a.png", 320), frame("face-b.png", 320), frame("face-a.png", 640))
        val (a, b, seen) = frames.map { it.feature() }
        val s = FaceSearch()
        s.pushPersonFeatureList(listOf(Feature().apply { id = 1; feature = a }, Feature().apply { id = 2; feature = b }))
        assertEquals(1, s.search(live, 0.8f, 1, seen, true)!![0].id)
        assertTrue(s.compare(live, a, seen, true) > 0.9f)
        val score = AtomicInteger(-1)
        val f = frames[0]
        assertEquals(0, ImageIllum().imageIllum(BDFaceImageInstance(f.nv21, f.width, f.height, null), score))
        // The brightness score for face-a at 320×240.
        assertEquals(48, score.get())
        assertEquals(-1, ImageIllum().imageIllum(null, score))
    }

    @Test
    fun dynamicSampleHitIsReportedUnderTheBaseIdAndDeletedWithThePerson() {
        // the second block (0.97) is indexed under ID_MASK_HIGH + 7 and beats the base sample (0.88)
        val s = FaceSearch()
        s.pushPersonById(7, near(0.88) + near(0.97))
        assertEquals(7, search(s)!![0].id)
        assertEquals(0, s.delPersonById(7))
        assertEquals(0, s.size)
        assertTrue(search(s)!!.isEmpty())
    }

    @Test
    fun hitBelowRegisterThresholdNeedsThirtyPercentOfSamplesToVote() {
        // pushed blocks b0 (indexed), b1 (indexed as the dynamic sample), b2, b3: the vote counts
        // the samples scoring over 0.8 (only b2 here) among them all
        val b = listOf(near(0.6), near(0.0), near(0.85), near(0.0))
        // Of three blocks only b2 (0.85) is over 0.8, so 1 of 3 ≈ 33 % reaches the 30 % vote and
        // the 0.6 hit stands. Adding b3 makes it 1 of 4 = 25 %, and the search returns null.
        assertEquals(1, search(FaceSearch().apply { pushPersonById(1, b[0] + b[1] + b[2]) })!![0].id)
        assertNull(search(FaceSearch().apply { pushPersonById(1, b[0] + b[1] + b[2] + b[3]) }))
    }

    @Test
    fun pushChecksLengthAndMaxUpdateSizeZeroTurnsDynamicSamplesOff() {
        val s = FaceSearch()
        // A null feature and lengths of 100 or 1000 bytes are each refused.
        for (bad in listOf(null, ByteArray(100), ByteArray(1000))) {
            assertThrows(IllegalArgumentException::class.java) { s.pushPersonById(1, bad) }
        }
        s.setMaxUpdateSize(0)
        // The size stays 1, and the 0.6 base is reported even though neither block scores over
        // 0.8.
        s.pushPersonById(3, near(0.6) + near(0.0))
        assertEquals(1, s.size)
        assertEquals(3, search(s)!![0].id)
    }
}
