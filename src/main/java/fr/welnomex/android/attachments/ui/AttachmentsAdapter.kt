package fr.welnomex.android.attachments.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import fr.welnomex.android.attachments.model.Attachments

//
// This class provides ViewPager2 with the Fragments corresponding to each page in
// the list.
//
class AttachmentsAdapter(fragment: Fragment, val attachments: Attachments): FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int = attachments.size
    override fun createFragment(position: Int): Fragment {
        return AttachmentFragment().apply {
            // Only the file path is passed, so the fragment decodes the image itself and the page
            // can be recreated from its arguments.
            arguments = Bundle().apply { putString("path", attachments.getAttachmentFile(position).path) }
        }
    }
}
