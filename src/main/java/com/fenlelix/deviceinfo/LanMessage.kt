package com.fenlelix.deviceinfo

/** One chat message: [self] marks this device's own, [recalled] one its sender took back. */
data class LanMessage(
    val mid: String,
    val senderId: String,
    val name: String,
    val text: String,
    val ts: Long,
    val self: Boolean,
    val recalled: Boolean = false,
)
