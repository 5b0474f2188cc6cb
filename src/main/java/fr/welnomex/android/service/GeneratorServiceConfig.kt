/*
 * Holds the generator service's settings and persists them as JSON in the default shared
 * preferences. Callers pick a tone from the battery level, treat the service as active only with
 * fine-location permission, and test a network name against the configured pattern. Saving writes
 * the whole config under one key, and loading reads it back or falls back to a default, inactive
 * config.
 */
@file:JvmName("GeneratorServiceConfigKt")

package fr.welnomex.android.service

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.preference.PreferenceManager

import androidx.core.content.ContextCompat

import com.google.gson.Gson

import fr.welnomex.android.utils.getBatteryLevel
import fr.welnomex.android.utils.getWildcardToRegex

data class GeneratorServiceConfig(
    val activated: Boolean = false,
    val wifiName: String? = null,
    val generationTone: String? = null,
    val batteryTone: String? = null,
    val durationTone: String? = null
) {
    val generationToneUri: Uri?
        get() = if (generationTone != null) Uri.parse(generationTone) else null
    val batteryToneUri: Uri?
        get() = if (batteryTone != null) Uri.parse(batteryTone) else null
    val durationToneUri: Uri?
        get() = if (durationTone != null) Uri.parse(durationTone) else null

    // The battery tone takes over once the battery level is at or below the low-battery threshold
    fun getToneUri(context: Context): Uri? =
            when {
                (batteryToneUri != null && context.getBatteryLevel() <= GeneratorService.LOW_BATTERY_THRESHOLD) -> batteryToneUri
                else -> generationToneUri
            }

    /**
     * Both the stored flag and a granted fine-location permission are required, so a revoked
     * permission reads as inactive even when activated is true.
     */
    fun isReallyActivated(activity: Activity) =
        activated && ContextCompat.checkSelfPermission(
            activity,
            ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED

    // The configured name may contain wildcards
    fun isMatchingWifiName(value: String?) =
        value!=null && !this.wifiName.isNullOrBlank() && this.wifiName.getWildcardToRegex().matches(value)
}

private val gson = Gson()

fun GeneratorServiceConfig.save(context: Context) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
        // commit() writes synchronously, so the value is stored before save returns.
        putString("generatorServiceConfig", gson.toJson(this@save))
    }.commit()
}

/**
 * A missing key, a parse exception or a null parse result all yield the default config: inactive,
 * with no tones and no Wi-Fi name.
 */
fun Context.loadGeneratorServiceConfig() =
    PreferenceManager.getDefaultSharedPreferences(this).getString("generatorServiceConfig", null)?.let {
        try {
            gson.fromJson(it, GeneratorServiceConfig::class.java)
        } catch (exception: Exception) {
            null
        }
    } ?: GeneratorServiceConfig()
