/*
 * Displays the latest attestation's QR code scaled to fit its bounds. When there is no attestation
 * or no bitmap, it falls back to the same placeholder text as the attestation viewer.
 */
package fr.welnomex.android.viewer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import fr.welnomex.android.attestation.model.Attestation

class QRCodeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // context!! throws if the fragment is not attached, so this line must run only while
        // attached, as it does inside onCreateView.
        val bitmap = Attestation.getLatestAttestation(context!!)?.loadQRCodeBitmap(context!!)

        return if (bitmap != null) {
            ImageView(context).also {
                it.setImageBitmap(bitmap)
                it.scaleType = ImageView.ScaleType.FIT_CENTER
            }
        } else {
            TextView(context).also { it.text = "Pas encore d'attestation générée" }
        }
    }
}
