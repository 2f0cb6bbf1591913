/*
 * Builds a local-network chat screen entirely in code and drives it from LanChat. onCreate builds
 * the header, a nickname card, an online-devices card, a scrolling message column and an input
 * bar, then starts LanChat. A single listener is registered between onStart and onStop so that
 * every LanChat change calls render. render reads peer and message snapshots and always refreshes
 * the status and online lines, but rebuilds the message bubbles only when a count-based signature
 * changes. Long-pressing your own bubble asks for confirmation and then revokes that message by
 * its mid.
 */
package com.fenlelix.deviceinfo

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.card.MaterialCardView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 局域网聊天界面：进入即启动 LanChat；顶部显示在线设备，中间是消息流，底部输入。
 */
class ChatActivity : AppCompatActivity() {

    private lateinit var palette: Palette
    private lateinit var nickInput: EditText
    private lateinit var onlineText: TextView
    private lateinit var messagesBox: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var input: EditText
    private lateinit var statusText: TextView

    /**
     * Signature has the form "messageCount:recalledCount"; for example, 5 messages with 1 recalled
     * give "5:1". The empty start value never matches, so the first render with views always
     * draws.
     */
    private var renderedSig = ""                     // 消息/撤回状态签名，变化才重绘
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.CHINA)

    /**
     * One stored lambda instance is used so that removeListener in onStop receives the same object
     * that addListener got in onStart; a fresh lambda would not match it.
     */
    private val listener: () -> Unit = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        palette = Theme.palette(this)
        // Content is drawn behind the system bars, so the insets listener below must add the
        // padding back.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        Theme.applyStatusBar(this)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(palette.bg) }
        setContentView(root)

        root.addView(buildHeader(), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        root.addView(buildNickCard(), cardParamsMargins(this, 16, 0, 16, 8))
        root.addView(buildOnlineCard(), cardParamsMargins(this, 16, 0, 16, 8))

        scroll = ScrollView(this).apply { isFillViewport = true; clipToPadding = false }
        messagesBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(this@ChatActivity, 16), dp(this@ChatActivity, 8),
                dp(this@ChatActivity, 16), dp(this@ChatActivity, 12))
        }
        scroll.addView(messagesBox, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Height 0 with weight 1 lets the message scroll take all the space left between the cards
        // and the input bar.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        root.addView(buildInputBar())

        // 系统栏和输入法占用的空间用上下 padding 让出
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            // The system-bar and IME insets are combined, so the bottom padding grows while the
            // keyboard is open and lifts the input bar above it.
            v.setPadding(0, sb.top, 0, sb.bottom)
            insets
        }

        // This must run after buildNickCard, which is what assigns nickInput.
        nickInput.setText(LanChat.nickname(this))
        LanChat.start(applicationContext)
        render()
    }

    override fun onStart() { super.onStart(); LanChat.addListener(listener); render() }
    override fun onStop() { LanChat.removeListener(listener); super.onStop() }

    override fun onDestroy() {
        // LanChat is stopped only when the activity is really finishing, so a recreation such as a
        // rotation leaves the chat running.
        if (isFinishing) LanChat.stop()
        super.onDestroy()
    }

    private fun buildHeader(): View {
        val ctx = this
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 8), dp(ctx, 14), dp(ctx, 16), dp(ctx, 10))
        }
        row.addView(outlinedButton(ctx, palette, "返回", { finish() }, textSize = 13f, padH = 12, padV = 5))
        val title = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 12), 0, 0, 0)
        }
        title.addView(TextView(ctx).apply { text = "局域网聊天"; setTextColor(palette.text); textSize = 20f; setTypeface(Typeface.DEFAULT, Typeface.BOLD) })
        title.addView(TextView(ctx).apply { text = "同一 Wi-Fi 自动发现 · 无需服务器"; setTextColor(palette.muted); textSize = 11f })
        row.addView(title, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // Starts as "连接中" and is overwritten by the first render with "已连接" or "未连接".
        statusText = TextView(ctx).apply { text = "连接中"; setTextColor(palette.accent); textSize = 12f }
        row.addView(statusText)
        return row
    }

    private fun buildNickCard(): View {
        val ctx = this
        val card = buildCard(ctx, palette)
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 4), dp(ctx, 8), dp(ctx, 4))
        }
        nickInput = EditText(ctx).apply {
            hint = "我的昵称"; textSize = 14f
            setTextColor(palette.text); setHintTextColor(palette.muted)
            isSingleLine = true; setBackgroundColor(Color.TRANSPARENT)
            setPadding(0, dp(ctx, 10), 0, dp(ctx, 10))
        }
        row.addView(nickInput, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        row.addView(outlinedButton(ctx, palette, "修改", {
            // The field text is saved as typed. The following render refreshes the "我（…）" label in
            // the online list, while existing bubbles already show "我" for your own messages.
            LanChat.setNickname(applicationContext, nickInput.text.toString())
            Toast.makeText(this, "昵称已保存", Toast.LENGTH_SHORT).show()
            render()
        }, textSize = 12f, padH = 14, padV = 4))
        card.addView(row)
        return card
    }

    private fun buildOnlineCard(): View {
        val ctx = this
        val card = buildCard(ctx, palette)
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12))
        }
        col.addView(TextView(ctx).apply { text = "在线设备"; setTextColor(palette.accent); textSize = 13f; setTypeface(Typeface.DEFAULT, Typeface.BOLD) })
        onlineText = TextView(ctx).apply { text = "正在搜索同一 Wi-Fi 下的设备…"; setTextColor(palette.muted); textSize = 12f }
        onlineText.setPadding(0, dp(ctx, 6), 0, 0)
        col.addView(onlineText)
        card.addView(col)
        return card
    }

    private fun buildInputBar(): View {
        val ctx = this
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 10))
            setBackgroundColor(palette.card)
        }
        input = EditText(ctx).apply {
            hint = "输入消息…"; textSize = 14f
            setTextColor(palette.text); setHintTextColor(palette.muted)
            isSingleLine = true; imeOptions = EditorInfo.IME_ACTION_SEND
            // The keyboard's send action calls sendCurrent; returning true consumes the event, and
            // any other action is passed on.
            setOnEditorActionListener { _, id, _ -> if (id == EditorInfo.IME_ACTION_SEND) { sendCurrent(); true } else false }
        }
        bar.addView(input, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        val send = filledButton(ctx, palette, "发送", { sendCurrent() }, textSize = 13f, padH = 18, padV = 7)
        bar.addView(send, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(ctx, 8) })
        return bar
    }

    private fun sendCurrent() {
        val t = input.text.toString()
        // Blank or whitespace-only input is ignored. Other text is sent untrimmed.
        if (t.isBlank()) return
        // When the service is not running, the text stays in the field so the user can retry.
        if (!LanChat.running) { Toast.makeText(this, "聊天服务未启动，请检查网络", Toast.LENGTH_SHORT).show(); return }
        LanChat.send(t)
        input.setText("")
    }

    /**
     * The dialog changes no view itself. The bubble turns into a recall notice only when a later
     * render sees the recalled count change.
     */
    private fun confirmRevoke(msg: LanMessage) {
        AlertDialog.Builder(this).setMessage("撤销这条消息？")
            .setNegativeButton("取消", null)
            .setPositiveButton("撤销") { _, _ -> LanChat.revoke(msg.mid) }
            .show()
    }

    private fun render() {
        // messagesBox is assigned after the header and cards are built, so once it is initialized,
        // statusText and onlineText exist too. Calls made earlier are ignored.
        if (!::messagesBox.isInitialized) return
        statusText.text = if (LanChat.running) "已连接" else "未连接"
        val peers = LanChat.peersSnapshot()
        // Your own label always comes first, followed by the peers in snapshot order; for example,
        // peers A and B give "我（X）、A、B".
        val names = mutableListOf("我（${LanChat.nickname(this)}）").apply { addAll(peers.map { it.name }) }
        onlineText.text = if (peers.isEmpty()) "只有我在线 · 等待其他设备打开 FenleLix 聊天页"
        else names.joinToString("、")

        val msgs = LanChat.messagesSnapshot()
        val sig = msgs.size.toString() + ":" + msgs.count { it.recalled }
        // Status and online text are updated on every call, but the message area is rebuilt only
        // when the signature changes.
        if (sig == renderedSig) return   // 收发新消息才重绘，刷新在线列表时滚动位置保持
        renderedSig = sig

        messagesBox.removeAllViews()
        if (msgs.isEmpty()) {
            messagesBox.addView(TextView(this).apply {
                text = "还没有消息\n\n给同一局域网里的 FenleLix 用户发条消息吧"
                setTextColor(palette.muted); textSize = 13f; gravity = Gravity.CENTER
                setPadding(0, dp(this@ChatActivity, 48), 0, dp(this@ChatActivity, 24))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        } else {
            for (m in msgs) addMessage(m)
        }
        // Posting defers the scroll until the newly added children have been laid out, so the view
        // reaches the true bottom.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun addMessage(msg: LanMessage) {
        val ctx = this
        val line = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Own messages align to the end edge and others to the start edge; this applies to
            // both the header line and the bubble.
            gravity = if (msg.self) Gravity.END else Gravity.START
        }
        line.addView(TextView(ctx).apply {
            // msg.ts is read as epoch milliseconds and shown in 24-hour form, giving for example
            // "Alice · 14:05".
            text = (if (msg.self) "我" else msg.name) + " · " + timeFmt.format(Date(msg.ts))
            setTextColor(palette.muted); textSize = 11f
            setPadding(dp(ctx, 4), 0, dp(ctx, 4), dp(ctx, 3))
        })
        if (msg.recalled) {
            line.addView(TextView(ctx).apply {
                text = if (msg.self) "你撤回了一条消息" else "${msg.name} 撤回了一条消息"
                setTextColor(palette.muted); textSize = 11f
                setPadding(dp(ctx, 4), dp(ctx, 6), dp(ctx, 4), dp(ctx, 6))
            })
        } else {
            val bubble = MaterialCardView(ctx).apply {
                setCardBackgroundColor(if (msg.self) palette.selfBubble else palette.otherBubble)
                strokeWidth = 0; radius = dp(ctx, 16).toFloat(); cardElevation = 0f
                // Only your own, non-recalled messages get a bubble with this long-press; recalled
                // ones show the notice text instead.
                if (msg.self) setOnLongClickListener { confirmRevoke(msg); true }
            }
            bubble.addView(TextView(ctx).apply {
                text = msg.text; setTextColor(palette.text); textSize = 14f
                // Bubble text wraps at 72% of the screen width, so on a 1080 px screen 777.6
                // truncates to 777 px.
                maxWidth = (resources.displayMetrics.widthPixels * 0.72).toInt()
                setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
                // Selectable text lets the message be copied; the long-press handler on the card
                // is separate.
                setTextIsSelectable(true)
            })
            line.addView(bubble, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }
        messagesBox.addView(line, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 10) })
    }
}
