/*
 * Carries whether generation succeeded and any caught exception, and renders them as French toast
 * text, such as "Attestation : générée" on success. The companion object supplies the local
 * broadcast action.
 */
package fr.welnomex.android.attestation.task

data class AttestationTaskResult(val generated: Boolean = false, val exception: Exception? = null) {
    override fun toString(): String{
        val parts = ArrayList<String>()
        if (generated)
            parts.add("générée")
        if (exception != null)
            parts.add("exception $exception: ${exception.message}")

        return "Attestation : " + parts.joinToString(", ")
    }

    companion object {
        val NEW_ATTESTATION_ACTION = AttestationTaskResult::class.java.name + ".new_attestation"
    }
}
