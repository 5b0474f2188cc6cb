package fr.welnomex.android.frenchtowns.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Browses the towns of each department, with distances from the profile town when referenced.
 */
class TownFragment : Fragment() {
    /**
     * The view comes from TownViewHelper, and the referenced navigation argument decides whether
     * distances from the profile town are shown.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TownViewHelper(requireContext(), inflater, container, TownFragmentArgs.fromBundle(requireArguments()).referenced).view
}
