package yo.core.options

object AppOptions {
    private var domain: String? = null
    private var fallbackDomain: String? = null
    private var installId: String? = null

    /**
     * The client id is the auth key, as the server config sends it.
     */
    fun clientId(): String = OptionsUtil.getAuthKey() ?: ""

    fun storedDomain(): String? = domain

    fun setDomain(domain: String?) {
        this.domain = domain
    }

    fun storedFallbackDomain(): String? = fallbackDomain

    fun setFallbackDomain(domain: String?) {
        fallbackDomain = domain
    }

    fun installId(): String? = installId

    fun setInstallId(id: String?) {
        installId = id
    }
}
