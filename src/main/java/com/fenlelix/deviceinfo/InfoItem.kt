package com.fenlelix.deviceinfo

/** One row of an [InfoSection]: a [label] and its [value], as shown. */
data class InfoItem(
    val label: String,
    val value: String,
)
