package com.fenlelix.deviceinfo

/** A device seen on the LAN; [name] and [lastSeen] follow its latest hello. */
class LanPeer(
    val id: String,
    var name: String,
    var lastSeen: Long,
)
