/*
 * Holds process-wide server settings and builds the URLs that reach the server. init must run
 * before serverUrl, buildServerUrl or buildWorldUrl, since they read the lateinit serverName, and
 * clientIdParam reads clientId the same way. Entries in domains are either "#default" or a mirror
 * host. resolveDomain turns such an id into a host, and pickDefaultDomain chooses the starting id
 * from stored options and the device type.
 */
package app.server

import app.core.CoreModel
import params.ExtraParams
import device.DeviceInfo
import yo.core.options.AppOptions

object ServerConfig {

    @JvmStatic
    lateinit var serverName: String
    lateinit var locationServerName: String
    lateinit var clientId: String

    @JvmField
    var version: Int = 0

    var domains = arrayOf("#default", "weather-mirror.example")
        private set

    var checking = false

    var currentDomain: String? = null

    private fun resetDomains() {
        domains = arrayOf("#default", "weather-mirror.example")
    }

    /**
     * Assigning a different value restores domains to its initial list, and assigning the same
     * value does nothing.
     */
    var fallbackDomain: String? = null
        set(value) {
            if (field == value) return
            field = value
            resetDomains()
        }

    const val protocol: String = "http://"

    var appProtocol = protocol

    var secondaryProtocol = protocol

    @JvmStatic
    val locationServerUrl: String
        get() =
            protocol + locationServerName + "." +
                    CoreModel.getClientVersionName()

    @JvmStatic
    fun serverUrl(domain: String? = null): String {
        return protocol + serverName + "." +
                (domain ?: CoreModel.getClientVersionName())
    }

    @JvmStatic
    fun init(yoServerName: String, clientId: String) {
        serverName = yoServerName
        this.clientId = clientId

        resetDomains()
    }

    fun buildServerUrl(domain: String?): String {
        return serverUrl(domain) + "/cgi-bin/wimo/server/index.pl"
    }

    fun buildWorldUrl(domain: String?): StringBuilder {
        val sb = StringBuilder()
        sb.append(buildServerUrl(domain))
        sb.append("?")
        sb.append("request=world")
        val v = version
        if (v != 0) {
            sb.append("&version=$v")
        }
        // Keys with a null value are appended as bare flags, as &key instead of &key=value.
        for (key in extraParams.keys()) {
            val value = extraParams.get(key)
            if (value != null) {
                sb.append("&").append(key).append("=").append(value)
            } else {
                sb.append("&").append(key)
            }
        }
        // Language is sent only for version 2 and above, and a null language throws here.
        if (v >= 2) {
            val lang = checkNotNull(DeviceInfo.language())
            sb.append("&lang=" + DeviceInfo.encodeLang(lang))
        }
        return sb
    }

    fun clientIdParam(): String {
        return "&cid=" + clientId
    }

    @JvmField
    val extraParams = ExtraParams()

    fun isAppUrl(url: String?): Boolean {
        return url?.startsWith("http://app.weather-main.example") == true ||
                url?.startsWith("https://app.weather-main.example") == true
    }

    fun resolveDomain(domainId: String): String {
        // Any id other than "#default" is already a host and is returned unchanged.
        return if (domainId != "#default") domainId else fallbackDomain ?: "weather-main.example"
    }

    /**
     * Preference order: the stored domain, then the mirror for store builds, then the stored
     * fallback, then the mirror on TV, otherwise "#default".
     */
    fun pickDefaultDomain(): String {
        val lastDomain = AppOptions.storedDomain()
        if (lastDomain != null) return lastDomain
        if (CoreModel.isRustoreOrMarket) return "weather-mirror.example"
        val storedFallbackDomain = AppOptions.storedFallbackDomain()
        if (storedFallbackDomain != null) return storedFallbackDomain
        if (DeviceInfo.isTv()) return "weather-mirror.example"
        return "#default"
    }

}
