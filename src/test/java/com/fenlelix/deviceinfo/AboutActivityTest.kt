/*
 * Robolectric tests that drive AboutActivity by pressing its buttons through their visible text
 * and reading the texts shown in the window. They compare the screen's cards with DeviceInfo's
 * sections and check that refresh replaces content instead of adding more. They also check that
 * picking the dark theme saves it and repaints the window, and that back finishes the screen. The
 * last test checks DeviceInfo's formatting against shadowed memory and a sticky battery broadcast.
 * Views are found by walking the decor view depth first, so the assertions depend on the order in
 * which texts appear on screen.
 */
package com.fenlelix.deviceinfo

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import android.view.ViewGroup
import com.google.android.material.card.MaterialCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own activity, already taken
     * through setup.
     */
    private val controller = Robolectric.buildActivity(AboutActivity::class.java).setup()

    /**
     * Counts every MaterialCardView in the window, including the theme card.
     */
    private fun cards() = views(controller.get().window.decorView).filterIsInstance<MaterialCardView>()

    /** The value shown in the row labelled [label]. */
    private fun value(label: String) = texts(controller.get()).let { it[it.indexOf(label) + 1] }

    @Test
    fun showsThemeCardOneCardPerSectionAndFooter() {
        // Collected again here so the expected section count and titles match what the screen
        // built.
        val sections = DeviceInfo.collect(controller.get())
        // One theme card plus one per section. With DeviceInfo's seven sections that makes eight
        // cards.
        assertEquals(1 + sections.size, cards().size)
        val texts = texts(controller.get())
        for (s in sections) assertTrue(s.title, s.title in texts)
        // This works because each row shows its label and then its value, so the value is the very
        // next text.
        assertEquals(Build.MODEL, value("型号"))
        // The footer must be the last text view in the tree.
        assertEquals("数据来源：Android 系统接口 · 仅本机读取，不上传", texts.last())
    }

    @Test
    fun refreshCollectsAgainWithoutDuplicates() {
        val count = cards().size
        // ShadowBuild changes what Build.MODEL returns, so only a fresh collect can show the new
        // model.
        ShadowBuild.setModel("Refreshed")
        withText(controller.get(), "刷新").performClick()
        // A second press proves the old cards are replaced and not added to.
        withText(controller.get(), "刷新").performClick()
        assertEquals(count, cards().size)
        assertEquals("Refreshed", value("型号"))
    }

    @Test
    fun pickingDarkSavesItAndRecreatesInTheDarkPalette() {
        withText(controller.get(), "深色").performClick()
        // Runs the work that the pick posted to the main thread before checking the result.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Theme.DARK, Theme.current(controller.get()))
        // The first child of the content frame is the screen's root view, which carries the
        // palette's bg.
        val root = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // 0xFF121417 is the dark palette's bg, so both the root view and the status bar show the
        // new theme.
        assertEquals(0xFF121417.toInt(), (root.background as ColorDrawable).color)
        assertEquals(0xFF121417.toInt(), controller.get().window.statusBarColor)
    }

    @Test
    fun backClosesTheScreen() {
        withText(controller.get(), "返回").performClick()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun valuesTheDeviceGivesAreReadAndFormattedOthersShowUnknown() {
        val context = RuntimeEnvironment.getApplication()
        // Collects anew on each lookup, so every lookup sees the shadow state set just before it.
        fun item(label: String) = DeviceInfo.collect(context).flatMap { it.items }.first { it.label == label }.value
        // No battery broadcast has been sent yet, so the level falls back to unknown.
        assertEquals("未知", item("电量"))
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // 3584 shl 20 is 3584 MiB, which size divides three times to reach 3.5 GB. availMem of 512
        // stays in bytes.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 3584L shl 20; availMem = 512 })
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        assertEquals("3.5 GB", item("总内存"))
        assertEquals("512.0 B", item("可用内存"))
        assertEquals("74%", item("电量"))
        assertEquals("充电中", item("充电"))
    }
}
