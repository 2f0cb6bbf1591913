package com.fenlelix.deviceinfo

import android.app.Activity
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

/**
 * The two themes: 浅色 (the default, from the colour resources) and 深色. The choice is saved in
 * SharedPreferences and read again by each screen's onCreate.
 */
object Theme {

    const val LIGHT = "light"
    const val DARK = "dark"
    private const val PREFS = "fenlelix_theme"

    /** Theme ids with their labels, in the switcher's order. */
    val all = listOf(LIGHT to "浅色", DARK to "深色")

    fun current(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("theme", null) ?: LIGHT

    fun set(context: Context, id: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("theme", id).apply()
    }

    fun palette(context: Context): Palette {
        if (current(context) == DARK) return Palette(
            bg = 0xFF121417.toInt(), card = 0xFF1E2126.toInt(), cardStroke = 0xFF2E3238.toInt(),
            text = 0xFFE8EAED.toInt(), muted = 0xFF9AA0A6.toInt(), accent = 0xFF7AA7FF.toInt(),
            selfBubble = 0xFF24416E.toInt(), otherBubble = 0xFF2A2E34.toInt(),
        )
        fun color(id: Int) = ContextCompat.getColor(context, id)
        return Palette(
            bg = color(R.color.bg), card = color(R.color.card), cardStroke = color(R.color.card_stroke),
            text = color(R.color.text), muted = color(R.color.muted), accent = color(R.color.accent),
            selfBubble = 0xFFD6E4FF.toInt(), otherBubble = color(R.color.card),
        )
    }

    /** Status and navigation bars in the background colour, with icons that stay readable on it. */
    fun applyStatusBar(activity: Activity) {
        val window = activity.window
        val bg = palette(activity).bg
        val light = current(activity) != DARK
        window.statusBarColor = bg
        window.navigationBarColor = bg
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }
    }
}
