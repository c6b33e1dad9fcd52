/*
 * Keeps the auth key in memory; AppOptions.clientId reads it, falling back to an empty string.
 */
package yo.core.options

object OptionsUtil {
    private var authKey: String? = null

    fun getAuthKey(): String? = authKey

    fun setAuthKey(key: String?) {
        authKey = key
    }
}
