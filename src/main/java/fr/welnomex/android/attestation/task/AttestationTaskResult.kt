package fr.welnomex.android.attestation.task

data class AttestationTaskResult(val generated: Boolean = false, val exception: Exception? = null) {
    override fun toString(): String{
        val r = ArrayList<String>()
        // If neither flag is set the text ends with "Attestation : " and nothing after it.
        if (generated)
            r.add("générée")
        if (exception != null)
            r.add("exception $exception: ${exception.message}")

        return "Attestation : " + r.joinToString(", ")
    }

    companion object {
        /**
         * Prefixed with the class name so the action string is unique to this app.
         */
        val NEW_ATTESTATION_ACTION = AttestationTaskResult::class.java.name + ".new_attestation"
    }
}
