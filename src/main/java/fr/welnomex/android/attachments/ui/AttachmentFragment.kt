/*
 * Shows one attachment image as a zoomable page: an empty PhotoView is returned at once, and the
 * bitmap decoded from the file at the "path" argument is set on it later.
 */
package fr.welnomex.android.attachments.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.github.chrisbanes.photoview.PhotoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AttachmentFragment(): Fragment() {

      override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

          val photoView = PhotoView(context)

          // Decoding the bitmap takes time, so it is done off the main thread, and given up with
          // this page's view
          viewLifecycleOwner.lifecycleScope.launch {

              val bitmap = withContext(Dispatchers.Default) {
                  return@withContext BitmapFactory.decodeFile(arguments?.getString("path"))
              }

              // This resumes on the main thread after the background decode, so the view may be
              // touched here.
              photoView.setImageBitmap(bitmap)
              photoView.setZoomable(true)

          }

          return photoView
    }

}
