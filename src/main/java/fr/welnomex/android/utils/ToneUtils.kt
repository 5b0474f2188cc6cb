package fr.welnomex.android.utils

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.fragment.app.Fragment

/**
 * Opens the system ringtone picker; the picked tone comes back to onActivityResult under
 * RingtoneManager.EXTRA_RINGTONE_PICKED_URI.
 */
fun Fragment.pickTone(title: String, requestCode: Int, currentUri: Uri?, type: Int = RingtoneManager.TYPE_NOTIFICATION) {
    val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentUri)
    // The pick comes back to this fragment's onActivityResult under the same requestCode, so
    // callers tell picks apart by it.
    startActivityForResult(intent, requestCode)
}
