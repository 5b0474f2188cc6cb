@file:JvmName("GeneratorServiceConfigKt")

package fr.welnomex.android.service

import android.content.Context
import android.preference.PreferenceManager

import com.google.gson.Gson

private val gson = Gson()

/**
 * Uses commit, so the write is synchronous and blocks the calling thread.
 */
fun GeneratorServiceConfig.save(context: Context) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
        putString("generatorServiceConfig", gson.toJson(this@save))
    }.commit()
}

/**
 * Missing or unparsable stored JSON yields a default, deactivated config instead of failing.
 */
fun Context.loadGeneratorServiceConfig() =
    PreferenceManager.getDefaultSharedPreferences(this).getString("generatorServiceConfig", null)?.let {
        try {
            // Gson may return null for a JSON null, which also falls back to the default.
            gson.fromJson(it, GeneratorServiceConfig::class.java)
        } catch (exception: Exception) {
            null
        }
    } ?: GeneratorServiceConfig()
