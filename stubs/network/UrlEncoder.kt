// Stand-in for the host's URL encoder: hands on to the JDK's URL encoding.
package network

import java.net.URLEncoder

object UrlEncoder {
    fun encode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)
}
