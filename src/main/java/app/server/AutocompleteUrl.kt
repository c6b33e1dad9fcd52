/*
 * Assembles the GET URL for the location autocomplete request: the query is URL-encoded into term,
 * optional parameters are added only when they carry a value, and output=json&format=2 is always
 * appended before the client id.
 */
package app.server

import network.UrlEncoder
import build.BuildInfo
import text.TermChecker
import yo.core.options.AppOptions

object AutocompleteUrl {
    /**
     * Read once when the object is first used, and an empty value leaves the build parameter out
     * of every URL.
     */
    private val build = BuildInfo.versionName()

    @JvmStatic
    fun buildUrl(serverUrl: String, query: String, lang: String?, maxResponseCount: Int, citem: String): String {
        val term = UrlEncoder.encode(query)
        // -1 means the server default is used and the parameter is omitted
        val minTermLength = if (TermChecker.isShort(query)) 1 else -1
        val sb = StringBuilder()
        sb.append(serverUrl).append("/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=").append(term)
        sb.append("&max_response_count=").append(maxResponseCount)
        if (minTermLength != -1) sb.append("&min_term_length=").append(minTermLength)
        if (lang != null) sb.append("&lang=").append(lang)
        if (build != "") sb.append("&build=").append(build)
        if (citem != "") sb.append("&citem=").append(citem)
        sb.append("&output=json&format=2")
        val cid = AppOptions.clientId()
        if (cid != "") sb.append("&cid=").append(cid)
        return sb.toString()
    }
}
