/*
 * Holds the copy switch, off by default, and the file name to use; isReallyActivated also needs
 * WRITE_EXTERNAL_STORAGE granted to the given activity.
 */
package fr.welnomex.android.attic

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

data class CopyConfig(
    val activated: Boolean = false,
    val filename: String = DEFAULT_COPIED_FILENAME
) {
    fun isReallyActivated(activity: Activity) : Boolean {
        return activated && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
}
