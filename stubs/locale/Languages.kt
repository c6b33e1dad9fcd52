// Stand-in for the host's language list: it keeps the languages the app supports.
package locale

object Languages {
    var supported: List<String> = emptyList()
        private set

    fun setSupportedLanguages(languages: Array<String>) {
        supported = languages.toList()
    }
}
