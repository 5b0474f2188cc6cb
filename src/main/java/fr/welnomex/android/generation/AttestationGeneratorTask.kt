/*
 * Generates an attestation off the main thread and reports the outcome. doInBackground creates and
 * generates the Attestation, and its result carries either the success flag or the caught
 * exception. onPostExecute then runs on the main thread: it sends a local broadcast with the
 * attestation data on success and always shows a toast. Subclasses override onPostExecute and call
 * super to keep this behaviour.
 */
package fr.welnomex.android.generation

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fr.welnomex.android.model.AttestationData

open class AttestationGeneratorTask(
        val context: Context
    ): AsyncTask<AttestationData, Void, AttestationTaskResult>()
{
    lateinit var attestation: Attestation
    var generated: Boolean = false

    override fun doInBackground(vararg data: AttestationData?): AttestationTaskResult {
        try {
            // Only the first argument is used, and a null or missing one throws and is reported
            // like any other failure.
            this.attestation = Attestation.create(context, data[0]!!)
            this.attestation.generateAttestation()
            this.generated = true
            return AttestationTaskResult(generated = generated)
        } catch (e: Exception) {
            Log.e(this.javaClass.name, "Failure when generating the attestation", e)
            return AttestationTaskResult(exception = e)
        }
    }

    /**
     * attestation is read only when no exception was captured, which here means doInBackground
     * completed and set the lateinit field.
     */
    override fun onPostExecute(result: AttestationTaskResult) {
        if (result.exception == null) {
            // Send a broadcast for this new attestation
            val intent = Intent(AttestationTaskResult.NEW_ATTESTATION_ACTION)
            intent.putExtra("attestationData", attestation.attestationData)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
        // Display a toast showing the result
        Toast.makeText(context, result.toString(), Toast.LENGTH_LONG).show()
    }

}
