package com.fenlelix.deviceinfo

/** A titled group of [items]. */
data class InfoSection(
    val title: String,
    val items: List<InfoItem>,
)
