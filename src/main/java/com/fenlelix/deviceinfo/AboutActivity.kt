/*
 * Shows locally collected device information as a vertical stack of cards under a fixed header.
 * onCreate builds the root, the header and a scrollable container, installs inset handling, then
 * calls refresh. refresh rebuilds the container with a theme card, one card per section from
 * DeviceInfo.collect, and a footer. palette and content must be assigned in onCreate before the
 * first refresh, and the header's refresh button reuses that same rebuild path.
 */
package com.fenlelix.deviceinfo

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton

/**
 * 关于手机：设备信息分组竖向列表展示。
 * 数据由 DeviceInfo 在本机采集。
 */
class AboutActivity : AppCompatActivity() {

    /**
     * Loaded once per onCreate; a theme change recreates the activity so the new palette is read
     * again.
     */
    private lateinit var palette: Palette
    /**
     * Parent of every card; refresh empties and refills it.
     */
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        palette = Theme.palette(this)
        // Content now draws behind the system bars, so the inset listener below must add padding
        // for them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        Theme.applyStatusBar(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.bg)
        }
        setContentView(root)

        root.addView(buildHeader(),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            clipToPadding = false
        }
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(6), dp(16), dp(24))
        }
        scroll.addView(content, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 makes the scroll area fill whatever space the header leaves.
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // 状态栏/导航栏适配
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The top inset pads the root so the header sits below the status bar; the bottom
            // inset goes to content instead.
            v.setPadding(0, sb.top, 0, 0)
            // The first three values repeat those set when content was built, so only the bottom
            // grows, letting the last card scroll clear of the navigation bar.
            content.setPadding(dp(16), dp(6), dp(16), dp(24) + sb.bottom)
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }

        refresh()
    }

    private fun buildHeader(): View {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(14), dp(14), dp(10))
        }
        row.addView(MaterialButton(this).apply {
            text = "返回"; textSize = 13f; cornerRadius = dp(20); insetTop = 0; insetBottom = 0
            minHeight = 0; minimumHeight = 0; setPadding(dp(12), dp(4), dp(12), dp(4))
            setOnClickListener { finish() }
        })
        row.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, 0, 0)
            addView(TextView(this@AboutActivity).apply {
                text = "关于手机"
                setTextColor(palette.text); textSize = 20f
                setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            })
            addView(TextView(this@AboutActivity).apply {
                text = "全部设备信息 · 仅本机读取"
                setTextColor(palette.muted); textSize = 11f
            })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Collects the data again and rebuilds every card without restarting the screen.
        row.addView(outlinedButton(this, palette, "刷新", { refresh() }, 14f, 16, 7))
        return row
    }

    private fun refresh() {
        // Clearing first keeps a repeated refresh from stacking duplicate cards.
        content.removeAllViews()
        val sections = DeviceInfo.collect(this)
        // 主题切换
        content.addView(buildCard(this, palette).apply {
            addView(verticalBox(this@AboutActivity, 18, 14, 18, 14).apply {
                addView(TextView(this@AboutActivity).apply {
                    text = "主题"; setTextColor(palette.accent); textSize = 13f
                    setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    setPadding(0, 0, 0, dp(8))
                })
                // recreate() runs onCreate again, so the saved theme is applied to a freshly read
                // palette and all views.
                addView(buildThemeSwitcher(this@AboutActivity, palette) { id ->
                    Theme.set(this@AboutActivity, id); recreate()
                })
            })
        }, cardParams(this))

        // Cards follow the order collect returns; an empty list leaves only the theme card and the
        // footer.
        for (s in sections) {
            content.addView(buildSectionCard(this, palette, s), cardParams(this))
        }
        content.addView(TextView(this).apply {
            text = "数据来源：Android 系统接口 · 仅本机读取，不上传"
            setTextColor(palette.muted); textSize = 11f; gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, dp(6))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
