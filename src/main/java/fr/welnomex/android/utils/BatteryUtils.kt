package fr.welnomex.android.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * Returns the current battery level.
 *
 * Will return a value between 0 and 1 (0 if empty, 1 if full), or 0.5 if the level is unknown.
 */
fun Context.getBatteryLevel(): Float {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus: Intent? = registerReceiver(null, filter)
        val level: Int? = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int? = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

        return if (level != null && scale != null && level != -1 && scale != -1)
            level.toFloat() / scale.toFloat() else 0.5F
    }
