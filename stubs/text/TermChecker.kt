// Stand-in for the host's search-term check: a term under three characters is short.
package text

object TermChecker {
    fun isShort(term: String): Boolean = term.trim().length < 3
}
