/*
 * The view pieces that AboutActivity and ChatActivity build with: sizes in dp, colours from a
 * Palette.
 */
package com.fenlelix.deviceinfo

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

fun dp(ctx: Context, value: Int): Int = (value * ctx.resources.displayMetrics.density + 0.5f).toInt()

/** [dp] inside an activity. */
@JvmName("contextDp")
fun Context.dp(value: Int): Int = dp(this, value)

/** A card in the card colour with a cardStroke outline; callers add its content. */
fun buildCard(ctx: Context, palette: Palette): MaterialCardView = MaterialCardView(ctx).apply {
    setCardBackgroundColor(palette.card)
    strokeColor = palette.cardStroke; strokeWidth = dp(ctx, 1)
    radius = dp(ctx, 14).toFloat(); cardElevation = 0f
}

fun verticalBox(ctx: Context, l: Int, t: Int, r: Int, b: Int): LinearLayout = LinearLayout(ctx).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(ctx, l), dp(ctx, t), dp(ctx, r), dp(ctx, b))
}

/** Full width, with a gap under the card. */
fun cardParams(ctx: Context): LinearLayout.LayoutParams = cardParamsMargins(ctx, 0, 0, 0, 12)

fun cardParamsMargins(ctx: Context, l: Int, t: Int, r: Int, b: Int): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
        setMargins(dp(ctx, l), dp(ctx, t), dp(ctx, r), dp(ctx, b))
    }

fun outlinedButton(
    ctx: Context, palette: Palette, text: String, onClick: () -> Unit, textSize: Float, padH: Int, padV: Int,
): MaterialButton = button(ctx, text, onClick, textSize, padH, padV).apply {
    backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
    strokeColor = ColorStateList.valueOf(palette.accent); strokeWidth = dp(ctx, 1)
    setTextColor(palette.accent)
}

fun filledButton(
    ctx: Context, palette: Palette, text: String, onClick: () -> Unit, textSize: Float, padH: Int, padV: Int,
): MaterialButton = button(ctx, text, onClick, textSize, padH, padV).apply {
    backgroundTintList = ColorStateList.valueOf(palette.accent)
    setTextColor(palette.card)
}

/** A compact pill button, shaped like AboutActivity's 返回. */
private fun button(
    ctx: Context, text: String, onClick: () -> Unit, textSize: Float, padH: Int, padV: Int,
): MaterialButton = MaterialButton(ctx).apply {
    this.text = text; this.textSize = textSize; cornerRadius = dp(ctx, 20); insetTop = 0; insetBottom = 0
    minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
    setPadding(dp(ctx, padH), dp(ctx, padV), dp(ctx, padH), dp(ctx, padV))
    setOnClickListener { onClick() }
}

/** One button per theme, the current one filled; a press hands its id to [onPick]. */
fun buildThemeSwitcher(activity: Activity, palette: Palette, onPick: (String) -> Unit): View {
    val row = LinearLayout(activity)
    val current = Theme.current(activity)
    for ((id, label) in Theme.all) {
        val make = if (id == current) ::filledButton else ::outlinedButton
        row.addView(make(activity, palette, label, { onPick(id) }, 13f, 18, 7),
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = dp(activity, 10) })
    }
    return row
}

/** A card with the section's title, set like the theme card's, and a label and value row per item. */
fun buildSectionCard(ctx: Context, palette: Palette, section: InfoSection): View = buildCard(ctx, palette).apply {
    addView(verticalBox(ctx, 18, 14, 18, 14).apply {
        addView(TextView(ctx).apply {
            text = section.title; setTextColor(palette.accent); textSize = 13f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setPadding(0, 0, 0, dp(ctx, 8))
        })
        for (item in section.items) {
            addView(LinearLayout(ctx).apply {
                setPadding(0, dp(ctx, 4), 0, dp(ctx, 4))
                addView(TextView(ctx).apply { text = item.label; setTextColor(palette.muted); textSize = 13f })
                addView(TextView(ctx).apply {
                    text = item.value; setTextColor(palette.text); textSize = 13f; gravity = Gravity.END
                    setPadding(dp(ctx, 12), 0, 0, 0)
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            })
        }
    })
}
