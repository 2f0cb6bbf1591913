package com.fenlelix.deviceinfo

/** The colours that the screens are drawn in; [Theme.palette] gives the saved theme's. */
data class Palette(
    val bg: Int,
    val card: Int,
    val cardStroke: Int,
    val text: Int,
    val muted: Int,
    val accent: Int,
    val selfBubble: Int,
    val otherBubble: Int,
)
