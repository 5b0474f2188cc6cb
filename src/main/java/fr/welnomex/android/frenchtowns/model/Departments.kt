/*
 * Loads department records from a bundled CSV asset into a map sorted by department code, and
 * caches one instance in the companion for reuse. getInstance returns the cached value or reads
 * the asset, skips the header row, parses each remaining line with loadFromLine and stores the
 * result before returning it.
 */
package fr.welnomex.android.frenchtowns.model

import android.content.Context
import androidx.annotation.VisibleForTesting
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.SortedMap

class Departments(departments: Sequence<Department>) {
    // Ordered (by department code) mapping of department code to department entity
    val departmentMap: SortedMap<String, Department>

    init {
        // associateByTo overwrites on equal keys, so if two lines share a code, the later line's
        // department is kept.
        departmentMap = departments
            .associateByTo(mutableMapOf()) { it.code }
            .toSortedMap()
    }

    companion object {

        /**
         * Set by the first getInstance call and reused by all later calls; it is never cleared.
         */
        private var cachedInstance: Departments? = null

        fun getInstance(context: Context): Departments {
            cachedInstance?.let { return it }
            return loadFromAsset(context).also { cachedInstance = it }
        }

        @VisibleForTesting internal fun loadFromLine(line: String): Department? {
            // Blank lines, such as a trailing newline at the end of the file, yield null and are
            // dropped by mapIndexedNotNull.
            if (line.isBlank()) return null
            line.split(',').let { fields ->
                // fields[1] is not used
                return if (fields.size >= 5) {
                    Department(fields[0], fields[2], fields[3], fields[4])
                } else {
                    null
                }
            }
        }

        private fun loadFromAsset(context: Context): Departments {
            val input = context.assets.open(ASSET_PATH)
            val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))

            // The line sequence is lazy, so it must be fully consumed by the Departments
            // constructor inside use, before the reader and the asset stream are closed.
            return reader.use {
                Departments(
                    it.lineSequence()
                        .mapIndexedNotNull { index, s -> if (index > 0 /* skip csv header */) loadFromLine(s) else null }
                )
            }
        }

        const val ASSET_PATH = "frenchDepartments/departments.csv"
    }
}
