/*
 * Keeps the install version in memory behind a getter and setter.
 */
package yo.core.options

object OptionsStorage {
    private var installVersion: String? = null

    fun getInstallVersion(): String? = installVersion

    fun setInstallVersion(version: String?) {
        installVersion = version
    }
}
