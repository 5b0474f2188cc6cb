/*
 * Generates an attestation on a background dispatcher, then reports the outcome on the main
 * thread. generateAttestation turns any Exception into a failed result instead of throwing it. On
 * success makeAttestation broadcasts the data locally, and in either case it shows the result text
 * in a toast and returns the result.
 */
package fr.welnomex.android.attestation.task

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fr.welnomex.android.attestation.model.Attestation
import fr.welnomex.android.attestation.model.AttestationData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun generateAttestation(data: AttestationData, context: Context) = withContext(Dispatchers.Default) {
    try {
        val attestation = Attestation.create(context, data)
        attestation.generateAttestation()
        AttestationTaskResult(true)
    } catch (e : Exception) {
        Log.e(this::class.java.name, "Failure when generating the attestation", e)
        AttestationTaskResult(false, e)
    }
}

suspend fun makeAttestation(data: AttestationData, context: Context) = withContext(Dispatchers.Main) {

    val result = generateAttestation(data, context)

    if (result.exception == null) {
        val intent = Intent(AttestationTaskResult.NEW_ATTESTATION_ACTION)
        // Receivers of NEW_ATTESTATION_ACTION read the data back under this key.
        intent.putExtra("attestationData", data)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    Toast.makeText(context, result.toString(), Toast.LENGTH_LONG).show()
    result
}
