/*
 * Drives a domain health check. beginCheck marks a check in flight and returns the host to probe.
 * onCheckResult, called with that check's outcome, either stores the working domain in AppOptions
 * or moves ServerConfig.currentDomain to the next entry of ServerConfig.domains for a later
 * attempt. The shared ServerConfig.checking flag stops a second check from starting, while
 * checkPending drops results this instance did not ask for.
 */
package app.server

import app.core.CoreModel
import config.Settings
import platform.Controller
import device.DeviceInfo
import network.NetworkState
import telemetry.Analytics
import telemetry.ErrorReporter
import rs.core.RsError
import identity.DeviceIds
import yo.core.options.AppOptions

class DomainSwitcher {

    /**
     * Set only by this instance's beginCheck, so a result without a matching begin is ignored.
     */
    private var checkPending = false

    fun beginCheck(): String? {
        val platform = Controller.create(CoreModel.repository.repositoryName())
        if ((DeviceInfo.isTv() || platform.isSupported()) && !CoreModel.isRustoreOrMarket) {
            val cfg = ServerConfig
            if (cfg.checking) return null
            cfg.checking = true
            checkPending = true
            val currentDomain = cfg.currentDomain ?: cfg.pickDefaultDomain()
            if (currentDomain != null) {
                // Returns a host, not an id; for example "#default" with no fallbackDomain
                // resolves to weather-main.example.
                return cfg.resolveDomain(currentDomain)
            }
        }
        return null
    }

    fun onCheckResult(success: Boolean, error: RsError?) {
        if (!checkPending) return
        checkPending = false
        val cfg = ServerConfig
        cfg.checking = false
        val currentDomain = cfg.currentDomain ?: cfg.pickDefaultDomain()

        // Domain ids are "#default" or mirror hosts, never the resolved default host itself
        if (Settings.debug) {
            check(currentDomain != "weather-main.example")
        }
        if (success) {
            cfg.currentDomain = null
            AppOptions.setDomain(currentDomain)
            AppOptions.setInstallId(DeviceIds.get())
            return
        }
        // Rotation needs a real error while the network is up, so offline failures keep the same
        // domain.
        if (error != null && NetworkState.isAvailable()) {
            cfg.currentDomain = nextDomain()
        }
    }

    private fun nextDomain(): String {
        Analytics.instance.event("pick_next_domain")
        val cfg = ServerConfig
        val lastDomain = cfg.currentDomain ?: cfg.pickDefaultDomain()
        val lastDomainIndex = cfg.domains.indexOf(lastDomain)
        // A missing domain gives index -1, which becomes 0 below, so the first domain is returned
        // after the report.
        if (lastDomainIndex == -1) {
            ErrorReporter.report(IllegalStateException("domain not found: $lastDomain"))
        }
        // Wraps around to the first domain after the last one
        var nextDomainIndex = lastDomainIndex + 1
        if (nextDomainIndex > cfg.domains.size - 1) nextDomainIndex = 0
        return cfg.domains[nextDomainIndex]
    }
}
