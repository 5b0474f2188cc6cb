package fr.welnomex.android.frenchtowns.model

data class Department(
        /**
         * COG of the department (identifier)
         */
        val code: String,

        /**
         * The department name
         */
        val name: String,

        /**
         * Code of the department capital town
         */
        val capital: String,

        /**
         * Name of the region the department belongs to
         */
        val region: String
) {
    /**
     * For example, code "01", name "Ain", region "X" gives "01: Ain (X)".
     */
    override fun toString(): String {
        return "$code: $name ($region)"
    }
}
