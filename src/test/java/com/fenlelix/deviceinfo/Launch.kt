package com.fenlelix.deviceinfo

import android.app.Activity
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: starts the activity that -Dactivity names (AboutActivity by default) in Robolectric
 * and prints the texts of its views in order. Run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun show() {
        val name = System.getProperty("activity") ?: "AboutActivity"
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName("com.fenlelix.deviceinfo.$name") as Class<Activity>
        val activity = Robolectric.buildActivity(type).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        texts(activity).forEach(::println)
    }
}
