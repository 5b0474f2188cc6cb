/*
 * Holds the outcome of one generation, with a French toast text built from whichever of its two
 * fields are set.
 */
package fr.welnomex.android.generation

data class AttestationTaskResult (
        val generated: Boolean = false,
        val exception: Exception? = null
    )
{

    override fun toString(): String {
        return mutableListOf<String>().apply {
            // For example, a success gives "Attestation : générée", and a failure with message "x"
            // gives "Attestation : x"; a null message falls back to the exception's own text.
            if (generated) add("générée");
            if (exception != null) add(exception.message ?: "exception $exception");
        }.joinToString(", ").let { "Attestation : $it" }
    }

    companion object {
        /**
         * Built from the class name, so broadcast senders and receivers share one action string.
         */
        val NEW_ATTESTATION_ACTION =
                AttestationTaskResult::class.java.name+".new_attestation"
    }

}
