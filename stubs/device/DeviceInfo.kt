// Stand-in for the host's device info: TV or not and the device language.
package device

import java.util.Locale
import network.UrlEncoder

object DeviceInfo {
    var tv = false

    fun isTv(): Boolean = tv

    fun language(): String? = Locale.getDefault().language.ifEmpty { null }

    fun encodeLang(lang: String): String = UrlEncoder.encode(lang)
}
