/*
 * Robolectric checks on resources: every id pinned in public.xml must resolve back to the R field
 * of the same name, MainActivity must start with its declared theme and fragment container, and
 * the loading dialog must appear once and close through MyApplication.
 */
package com.bellenor.facepass

import android.content.ComponentName
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.bellenor.facepass.activity.MainActivity
import com.bellenor.facepass.application.MyApplication
import com.bellenor.facepass.view.LoadingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun everyProjectResourceIdNamesItsResource() {
        // Captures type and name from each public entry; dots become underscores as in R field
        // names, so a style pinned as Theme.X pairs with the field Theme_X.
        val pins = Regex("""<public type="(\w+)" name="([\w.]+)"""")
            .findAll(File("src/main/res/values/public.xml").readText())
            .map { it.groupValues[1] + "/" + it.groupValues[2].replace('.', '_') }.toSet()
        val res = ApplicationProvider.getApplicationContext<android.content.Context>().resources
        // styleable is skipped because its fields are attribute arrays and indexes, not resource
        // ids.
        val checked = R::class.java.classes.filter { it.simpleName != "styleable" }.flatMap { type ->
            type.fields.filter { "${type.simpleName}/${it.name}" in pins }.map { f ->
                val id = f.getInt(null)
                assertEquals("${type.simpleName}/${f.name}",
                    res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_'))
                f.name
            }
        }
        // Each pin must match an R field; a pin with no field, say 3 pins against 2 matches, fails
        // here.
        assertEquals(pins.size, checked.size)
    }

    @Test
    fun mainActivityStartsWithItsLayoutAndTheme() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val info = activity.packageManager.getActivityInfo(ComponentName(activity, MainActivity::class.java), 0)
        // Reads the theme declared for the activity in the manifest, not one applied at runtime.
        assertEquals(R.style.Theme_Face_pay_android, info.themeResource)
        assertNotNull(activity.findViewById<View>(R.id.fragment_container))
        controller.destroy()
    }

    @Test
    fun loadingDialogShowsOnceAndTheAppDismissesIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.showLoading("同步中...")
        val dialog = ShadowDialog.getLatestDialog()
        val text = dialog.findViewById<TextView>(R.id.text)!!
        assertTrue(dialog.isShowing)
        assertEquals("同步中...", text.text.toString())
        assertTrue((text.parent as android.view.ViewGroup).getChildAt(0) is LoadingView)
        // A second call while the dialog shows keeps the same dialog and its first text.
        activity.showLoading("另一个")
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals("同步中...", text.text.toString())
        MyApplication.dismissLoadingDialog()
        assertFalse(dialog.isShowing)
        controller.destroy()
    }
}
