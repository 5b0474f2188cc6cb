/*
 * Shows the most recently generated attestation as a zoomable image, or a French placeholder text
 * when there is none. The view is rebuilt from storage on every onCreateView call, so a newer
 * attestation appears the next time the view is created.
 */
package fr.welnomex.android.viewer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.chrisbanes.photoview.PhotoView
import fr.welnomex.android.attestation.model.Attestation

class AttestationFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val latestAttestation = Attestation.getLatestAttestation(requireContext())
        // A missing attestation and a null bitmap both lead to the text fallback below.
        val bitmap = latestAttestation?.loadAttestationBitmap()

        return (if (bitmap != null) {
            PhotoView(context).also {
                it.setImageBitmap(bitmap)
                it.setZoomable(true)
            }
        } else {
            TextView(context).also { it.text = "Pas encore d'attestation générée" }
        })
    }
}
