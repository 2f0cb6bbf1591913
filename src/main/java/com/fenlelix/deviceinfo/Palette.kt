package com.fenlelix.deviceinfo

/** The colours that the screens are drawn in; [Theme.palette] gives the saved theme's. */
data class Palette(
    val bg: Int,
    val card: Int,
    val card_stroke: Int,
    val text: Int,
    val muted: Int,
    val accent: Int,
    val self_bubble: Int,
    val other_bubble: Int,
)
