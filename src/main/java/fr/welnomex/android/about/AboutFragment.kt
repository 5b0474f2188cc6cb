/*
 * Builds the about screen as one TextView created in code. The raw readme and license texts are
 * read as UTF-8, joined by a blank line, converted from Markdown to HTML by md2html and rendered
 * as styled text.
 */
package fr.welnomex.android.about

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import fr.welnomex.android.R
import fr.welnomex.android.utils.md2html

class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val textView = TextView(activity)
        // use closes the reader once the whole resource has been read, even if reading throws.
        val readme = textView.resources.openRawResource(R.raw.readme).bufferedReader(Charsets.UTF_8).use { it.readText() }
        val licence = textView.resources.openRawResource(R.raw.license).bufferedReader(Charsets.UTF_8).use { it.readText() }

        textView.text = Html.fromHtml((readme + "\n\n" + licence).md2html())
        // LinkMovementMethod makes the anchors from the HTML clickable; setPadding takes raw
        // pixels.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.setPadding(8, 8, 8, 8)
        textView.autoLinkMask = Linkify.ALL

        return textView
    }

}
