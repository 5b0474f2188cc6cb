/*
 * Shows a town picker in a dialog whose view comes from TownViewHelper, built from the fragment
 * arguments and a LiveData selection shared with the helper. Every change to that selection is
 * passed to the target fragment if it implements OnTownSelectionListener. The dialog closes on
 * changes after the first one. onResume then sizes and centres the window.
 */
package fr.welnomex.android.frenchtowns.ui

import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData
import fr.welnomex.android.frenchtowns.model.Coords
import fr.welnomex.android.frenchtowns.model.Town

class TownDialogFragment : DialogFragment() {

    private val selection: MutableLiveData<Town> = MutableLiveData()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no arguments, no view is created.
        val arguments = this.arguments ?: return null

        selection.value = arguments.getSerializable("selection") as? Town

        val view = TownViewHelper(
            context!!,
            inflater,
            container,
            arguments.getBoolean("referenced"),
            arguments.getFloatArray("referenceLocation")?.let { Coords(it[0], it[1]) },
            selection
        ).view

        // The selection value is set above, so observe replays it once right away. That first
        // delivery still reaches the listener. Its check compares 1 with 0 and does not dismiss.
        // The next pick compares 0 with 0, which dismisses the dialog.
        var ignoreFirstNotification = 1
        selection.observe(this) { town ->
            (targetFragment as? OnTownSelectionListener)?.onTownSelected(town)
            if (ignoreFirstNotification-- == 0) {
                dismiss()
            }
        }

        return view
    }

    override fun onResume() {
        // Make dialog full-height and 75% of the screen width
        dialog!!.window!!.let { window ->
            val metrics = Point()
            window.windowManager.defaultDisplay.getSize(metrics)
            // For example, an 1080 px wide display gives a dialog 810 px wide.
            window.setLayout((metrics.x * .75).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
            window.setGravity(Gravity.CENTER)
        }

        super.onResume()
    }

    interface OnTownSelectionListener {
        fun onTownSelected(selection: Town?)
    }
}
