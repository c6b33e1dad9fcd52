/*
 * Keeps the beta server name in memory behind a getter and setter.
 */
package yo.core.options

object OptionsSettings {
    private var betaServerName: String? = null

    fun getBetaServerName(): String? = betaServerName

    fun setBetaServerName(name: String?) {
        betaServerName = name
    }
}
