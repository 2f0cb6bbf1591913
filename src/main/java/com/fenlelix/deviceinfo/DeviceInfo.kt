/*
 * Gathers a fresh snapshot of this device's identity, system version, processor, screen, memory,
 * storage and battery from Android's APIs and returns it as titled sections of label and value
 * rows ready for display. Nothing is kept between calls, so each call to collect sees current
 * Build fields, memory and battery state. The helpers known and size turn raw values into display
 * text, and both fall back to the UNKNOWN text for blank, placeholder or non-positive input.
 */
package com.fenlelix.deviceinfo

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import java.util.Locale

/** Reads this device's information from Android's own APIs, anew at each call. */
object DeviceInfo {

    /**
     * Shown for any value that is missing, blank, Build's placeholder, zero or negative.
     */
    private const val UNKNOWN = "未知"

    /**
     * Returns seven sections in a fixed order. Each row's value is already a display string, so
     * callers only lay them out.
     */
    fun collect(context: Context): List<InfoSection> {
        val dm = context.resources.displayMetrics
        // Stays zeroed when no ActivityManager is returned, and size then reports both memory rows
        // as unknown.
        val mem = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(mem)
        val data = context.filesDir // on the internal storage partition
        // The battery's sticky broadcast; null where the device sends none.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // -1 marks a missing extra and a missing broadcast alike, so each later check covers both
        // cases.
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Battery percent example: level 37 with scale 50 gives 37 * 100 / 50 = 74%, in integer
        // division. A scale of 0 is ruled out before dividing.
        return listOf(
            InfoSection("设备", listOf(
                InfoItem("制造商", known(Build.MANUFACTURER)),
                InfoItem("品牌", known(Build.BRAND)),
                InfoItem("型号", known(Build.MODEL)),
                InfoItem("设备代号", known(Build.DEVICE)),
            )),
            InfoSection("系统", listOf(
                InfoItem("Android 版本", known(Build.VERSION.RELEASE)),
                InfoItem("API 级别", Build.VERSION.SDK_INT.toString()),
                InfoItem("安全补丁", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) known(Build.VERSION.SECURITY_PATCH) else UNKNOWN),
                InfoItem("版本号", known(Build.ID)),
            )),
            InfoSection("处理器", listOf(
                InfoItem("支持的 ABI", known(Build.SUPPORTED_ABIS.joinToString(", "))),
                InfoItem("核心数", Runtime.getRuntime().availableProcessors().toString()),
            )),
            InfoSection("屏幕", listOf(
                InfoItem("分辨率", "${dm.widthPixels} × ${dm.heightPixels} px"),
                InfoItem("密度", "${dm.densityDpi} dpi (${dm.density}x)"),
            )),
            InfoSection("内存", listOf(
                InfoItem("总内存", size(mem.totalMem)),
                InfoItem("可用内存", size(mem.availMem)),
            )),
            InfoSection("存储", listOf(
                InfoItem("内部存储总量", size(data.totalSpace)),
                InfoItem("可用空间", size(data.usableSpace)),
            )),
            InfoSection("电池", listOf(
                InfoItem("电量", if (level >= 0 && scale > 0) "${level * 100 / scale}%" else UNKNOWN),
                InfoItem("充电", when (status) {
                    // -1 from a missing broadcast is grouped with the platform's own unknown
                    // status. Every other status, including full, reads as not charging.
                    BatteryManager.BATTERY_STATUS_CHARGING -> "充电中"
                    -1, BatteryManager.BATTERY_STATUS_UNKNOWN -> UNKNOWN
                    else -> "未充电"
                }),
            )),
        )
    }

    /**
     * Rejects null, blank and Build.UNKNOWN, which is what Build holds for fields it cannot read.
     */
    private fun known(value: String?): String =
        value?.takeIf { it.isNotBlank() && it != Build.UNKNOWN } ?: UNKNOWN

    /** Bytes in the largest unit that keeps the number at 1 or more, e.g. 3.5 GB. */
    private fun size(bytes: Long): String {
        // A zero or negative size, as from MemoryInfo left unfilled, shows as unknown.
        if (bytes <= 0) return UNKNOWN
        val units = listOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unit = 0
        // Stops at TB so the index never passes the list's end. Values beyond 1024 TB simply stay
        // in TB.
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        // Locale.US keeps the decimal separator a dot on any device. Example: 3584 shl 20 bytes
        // becomes 3670016 KB, then 3584 MB, then 3.5 GB, printed as "3.5 GB". 512 bytes never
        // enters the loop and prints as "512.0 B".
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}
