/*
 * Persists a CopyConfig as JSON in the default shared preferences and reads it back. The
 * attestation extension consults that stored setting and returns false when copying is off.
 */
package fr.welnomex.android.attic

import android.content.Context
import android.os.Environment
import android.preference.PreferenceManager

import com.google.gson.Gson

import fr.welnomex.android.attestation.model.Attestation

private val gson = Gson()

fun CopyConfig.save(context: Context) {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    val editor = preferences.edit()
    editor.putString("copyConfig", gson.toJson(this@save))
    // commit writes to storage before returning, so a later loadCopyConfig sees the new value.
    editor.commit()
}

fun loadCopyConfig(context: Context): CopyConfig {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    preferences.getString("copyConfig", null)?.let {
        try {
            gson.fromJson(it, CopyConfig::class.java)
        } catch (ignored: Exception) {
            null
        }
    }?.let { return it }

    // Reached when nothing is stored or the stored JSON fails to parse, so activated is false.
    return CopyConfig()
}

const val DEFAULT_COPIED_FILENAME = "covid19-attestation.pdf"

fun Attestation.copyPDFAttestation() : Boolean {
    val copyConfig = loadCopyConfig(context)

    if (!copyConfig.activated) {
        return false
    }

    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    val target = dir.resolve(copyConfig.filename)

    return true
}
