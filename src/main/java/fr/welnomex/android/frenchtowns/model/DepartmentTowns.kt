package fr.welnomex.android.frenchtowns.model

import android.content.Context

import fr.welnomex.android.utils.getSuccessor

import java.io.FileNotFoundException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DepartmentTowns(towns: Sequence<Town>) {
    val sortedTowns = towns.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER, Town::name).thenBy(Town::zip)).toList()

    fun getPrefixRange(prefix: String): IntRange {
        // Equal names count as above, so the search always misses and returns -(insertion point)-1:
        // -3 maps to index 2, the first town not below the prefix. Both searches rest on
        // sortedTowns following this case-insensitive name order.
        val start = sortedTowns.binarySearch { if (it.name.compareTo(prefix, ignoreCase = true) < 0) -1 else 1 }.let { (-it) -1 }
        // Names at or after the prefix's successor no longer start with the prefix, so the range
        // ends there.
        val prefixSuccessor = prefix.getSuccessor()
        // An empty prefix matches every town; if no town is at or after the prefix, the range is
        // empty.
        val end =
                if (start == sortedTowns.size || prefix.isEmpty()) sortedTowns.size
                else sortedTowns.binarySearch(start) { if (it.name.compareTo(prefixSuccessor, ignoreCase = true) < 0) -1 else 1 }.let { (-it) -1 }
        return start until end
    }

    companion object {
        const val ASSET_FOLDER = "frenchTowns"

        internal fun loadFromLine(line: String): Town? {
            if (line.isBlank())
                return null

            val fields = line.split(';')

            // Name and second field are required; shorter lines are dropped.
            if (fields.size < 2)
                return null

            // latitude & longitude are optional
            val coords = try {
                // Missing or non-numeric coordinate fields give a town with null coords instead of
                // dropping it.
                Coords(
                        fields[2].toFloat(),
                        fields[3].toFloat())
            } catch (ex: Exception) { null }

            return Town(fields[0], fields[1], coords)
        }

        /**
         * Load a file from assets.
         */
        internal suspend fun loadFromAsset(context: Context, department: String) = withContext(Dispatchers.Default) {
            try {
                // The sequence is consumed inside use, before the reader is closed.
                context.assets.open("$ASSET_FOLDER/$department.towns.csv").bufferedReader().use {
                    DepartmentTowns(
                        it.lineSequence().mapNotNull(::loadFromLine)
                    )
                }
            } catch (ex: FileNotFoundException) {
                // nothing to load, provide an empty list of towns
                DepartmentTowns(emptySequence())
            }
        }

        /**
         * Load asynchronously a list of towns from assets.
         *
         * @param department the code of a department
         */
        fun asyncLoadFromAsset(context: Context, department: String, callback:(DepartmentTowns) -> Unit) {
            // The callback runs on the main thread, while parsing runs on Dispatchers.Default.
            CoroutineScope(Dispatchers.Main).launch {
                callback(loadFromAsset(context, department))
            }
        }
    }
}
