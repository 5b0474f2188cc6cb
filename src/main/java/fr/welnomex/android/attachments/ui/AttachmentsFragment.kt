/*
 * Shows the stored attachments in a swipeable pager: the fragment's whole view is a ViewPager2,
 * and its adapter covers the attachments loaded from the context.
 */
package fr.welnomex.android.attachments.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import fr.welnomex.android.attachments.model.Attachments

/**
 * Pages through the stored attachments, one image per page, oldest first.
 */
class AttachmentsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ViewPager2(requireContext()).also { it.adapter = AttachmentsAdapter(this, Attachments.make(requireContext())) }
}
