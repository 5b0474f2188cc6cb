/*
 * Carries the single attestationKind navigation argument to and from a Bundle under the key
 * "attestationKind", with "original" as its default.
 */
package fr.welnomex.android.attestation.ui

import android.os.Bundle

import androidx.navigation.NavArgs

data class AttestationGeneratorFragmentArgs(
    val attestationKind: String? = "original"
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("attestationKind", this.attestationKind)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AttestationGeneratorFragmentArgs {
            // Sets the bundle's class loader to this class's loader before any value is read from
            // it.
            bundle.classLoader = AttestationGeneratorFragmentArgs::class.java.classLoader
            val __attestationKind : String?
            if (bundle.containsKey("attestationKind")) {
                __attestationKind = bundle.getString("attestationKind")
            } else {
                __attestationKind = "original"
            }
            return AttestationGeneratorFragmentArgs(__attestationKind)
        }
    }
}
