/*
 * Runs the core model from the command line. core applies platform, settings, store and option
 * flags, prints every store rule, starts the model twice to show what each launch changes, then
 * refreshes it and prints the server values. search builds an autocomplete URL, and domain drives
 * a domain switcher through check results.
 */
package example

import analytics.Tracker
import app.core.CoreModel
import app.core.StoreType
import app.server.AutocompleteUrl
import app.server.DomainSwitcher
import app.server.ServerConfig
import cache.Cache
import config.Settings
import device.DeviceInfo
import loader.Loader
import network.NetworkState
import platform.Platform
import rs.core.RsError
import yo.core.options.AppOptions
import yo.core.options.OptionsSettings
import yo.core.options.OptionsStorage
import yo.core.options.OptionsUtil

/**
 * Gives the argument after name, or null when name is absent or last. With name missing, indexOf
 * gives -1, so getOrNull(0) returns the first argument, which takeIf then discards.
 */
private fun option(args: List<String>, name: String): String? = args.getOrNull(args.indexOf(name) + 1)?.takeIf { name in args }

fun core(args: List<String>) {
    Platform.os = option(args, "--os") ?: "android"
    Settings.isBeta = "--beta" in args
    Settings.isDebug = "--debug" in args
    // The name is uppercased before matching, so sber selects SBER. An unknown name prints the
    // usage and the non-local return ends core, so no later flag is applied.
    option(args, "--store")?.let { name ->
        CoreModel.store = StoreType.entries.firstOrNull { it.name == name.uppercase() }
            ?: return println("core [--os android|ios|web] [--beta] [--debug] [--store ${StoreType.entries.joinToString("|") { it.name.lowercase() }}] " +
                "[--auth-key KEY] [--beta-server NAME] [--tv] [--fallback DOMAIN] [--link URL]")
    }
    DeviceInfo.tv = "--tv" in args
    OptionsUtil.setAuthKey(option(args, "--auth-key"))
    OptionsSettings.setBetaServerName(option(args, "--beta-server"))
    AppOptions.setFallbackDomain(option(args, "--fallback"))
    println("host: os ${Platform.os}, beta ${Settings.isBeta}, debug ${Settings.isDebug}, store ${CoreModel.store}")
    val rules = listOf(CoreModel::isRussianStore, CoreModel::isSberStore, CoreModel::isPlayStoreHuaweiOrRuStore, CoreModel::isNotSber,
        CoreModel::isNotSberIosOrAppBazar, CoreModel::isNotSberOrIos, CoreModel::isNotSberAmazonOrIos, CoreModel::isNotSberOrWeb,
        CoreModel::isNotSberRuStoreTvOrIos, CoreModel::isFree)
    // Each rule is called with no arguments and printed under its own name, for the store chosen
    // above.
    println("store rules: ${rules.joinToString { "${it.name}: ${it()}" }}")
    // Values are taken before each start, so each line shows only this launch's change: the events
    // logged during it and whether the repository and loader started again.
    for (launch in 1..2) {
        val version = OptionsStorage.getInstallVersion()
        val events = Tracker.events.size
        val starts = CoreModel.repository.starts to Loader.starts
        CoreModel.start()
        val logged = Tracker.events.drop(events)
        println("launch $launch: stored install version $version -> ${OptionsStorage.getInstallVersion()}, " +
                "options on the default cache: ${CoreModel.getOrCreateOptions().cache === Cache.getDefault()}, events logged: $logged, " +
                "repository started: ${CoreModel.repository.starts > starts.first}, loader started: ${Loader.starts > starts.second}")
    }
    // A failing refresh ends the command before any server value is printed.
    try {
        CoreModel.refresh()
    } catch (e: IllegalStateException) {
        println("refresh failed: ${e.message}")
        return
    }
    println("server: ${ServerConfig.serverName}, location server: ${ServerConfig.locationServerName}, auth key: '${ServerConfig.clientId}'")
    println("server URL: ${CoreModel.getServerUrl()}")
    println("world request: ${ServerConfig.buildWorldUrl(null)}")
    println("client id param: ${ServerConfig.clientIdParam()}")
    option(args, "--link")?.let { println("app link $it: ${ServerConfig.isAppUrl(it)}") }
    println("location server URL: ${ServerConfig.locationServerUrl}")
}

fun search(args: List<String>) {
    // Here a failing refresh is not caught.
    val query = args.getOrNull(0) ?: return println("search QUERY [LANG]")
    CoreModel.refresh()
    println(AutocompleteUrl.buildUrl(ServerConfig.locationServerUrl, query, args.getOrNull(1), 10, ""))
}

fun domain(results: List<String>) {
    val switcher = DomainSwitcher()
    for (result in results) {
        // The first word that is not ok, fail or offline prints the usage and stops, and results
        // before it stay applied.
        if (result !in listOf("ok", "fail", "offline")) return println("domain RESULT..., each ok, fail or offline")
        println("check: ${switcher.beginCheck() ?: "none"}")
        // Availability is set before the result is reported, so offline is a failure while the
        // network is down and fail is one while it is up.
        NetworkState.available = result != "offline"
        switcher.onCheckResult(result == "ok", if (result == "ok") null else RsError("request failed"))
        println("$result: current domain ${ServerConfig.currentDomain}, stored domain ${AppOptions.storedDomain()}")
    }
}
