/*
 * Holds process-wide session state in one object: the store the build targets, the license type,
 * lazily created options, a repository and an event dispatcher. Most of the boolean helpers
 * combine isSberStore(), comparisons on store and Platform checks, so their answers follow
 * whatever store holds at call time. start() handles the first launch, then starts the repository
 * and Loader. refresh() and applyServerSettings() fill ServerConfig with client parameters, a
 * randomly picked server name, an auth key and a location server name.
 */
package app.core

import analytics.Tracker
import cache.Cache
import config.Settings
import data.Repository
import kotlin.random.Random
import loader.Loader
import locale.Languages
import platform.AppConfig
import platform.Platform
import rs.core.event.EventDispatcher
import rs.core.log
import app.server.ServerConfig
import yo.core.options.Options
import yo.core.options.OptionsSettings
import yo.core.options.OptionsStorage
import yo.core.options.OptionsUtil

/**
 * Here we keep per-application-session state.
 */
object CoreModel {
    /**
     * Shared dispatcher; in the shown code only the licenseType setter dispatches on it, passing
     * the new LicenseType.
     */
    val eventDispatcher = EventDispatcher()

    private var hostOverride: String? = null

    private val appConfig: AppConfig = AppConfig

    /**
     * Every store check below reads this on each call, so reassigning it changes their answers at
     * once; it defaults to PLAY_STORE.
     */
    @JvmField
    var store: StoreType = StoreType.PLAY_STORE

    /**
     * Stays null until getOrCreateOptions() or setOptions() fills it.
     */
    private var options: Options? = null

    val repository = Repository()

    var licenseType: LicenseType = LicenseType.FREE
        set(v) {
            // Assigning the current value is a no-op, so each dispatch means the license type
            // really changed.
            if (field == v) return
            field = v
            eventDispatcher.dispatch(v)
        }

    init {
        // Runs once, on first access of the object, after the properties declared above it have
        // been initialized.
        Languages.setSupportedLanguages(arrayOf("en", "es", "ar", "fa", "bg", "id", "bs", "ca", "et", "eu", "nl", "de", "sk", "cs", "da",
                "fr", "pl", "hu", "sv", "it", "no", "tr", "hr", "sr", "mk", "sl", "ru", "uk", "ro", "pt", "fi", "sq",
                "lv", "el", "ja", "ko", "chs", "cht", "vi", "be", "he", "hy", "uz"))
    }

    /**
     * Each list must hold at least four names, because pickServerName() indexes 0 to 3.
     */
    private val androidServerNames = arrayOf("android1", "android2", "android3", "android4")

    private val mobileServerNames = arrayOf("mobile1", "mobile2", "mobile3", "mobile4")

    @JvmStatic
    fun isNotSber(): Boolean = !isSberStore()

    @JvmStatic
    fun isNotSberIosOrAppBazar(): Boolean = !isSberStore() && !Platform.isIos() && store != StoreType.APPBAZAR

    @JvmStatic
    fun isNotSberOrIos(): Boolean = !isSberStore() && !Platform.isIos()

    @JvmStatic
    fun isNeitherSberNorIos(): Boolean = !isSberStore() && !Platform.isIos()

    @JvmStatic
    fun isNotSberAmazonOrIos(): Boolean = !isSberStore() && store != StoreType.AMAZON && !Platform.isIos()

    @JvmStatic
    fun isNotIos(): Boolean = !Platform.isIos()

    @JvmStatic
    fun isNonSberNonIos(): Boolean = !isSberStore() && !Platform.isIos()

    @JvmStatic
    fun isNeitherSberAmazonNorIos(): Boolean = !isSberStore() && store != StoreType.AMAZON && !Platform.isIos()

    @JvmStatic
    fun getServerUrl(): String = ServerConfig.serverUrl(getClientVersionName())

    @JvmStatic
    fun isOutsideSberAndIos(): Boolean = !isSberStore() && !Platform.isIos()

    @JvmStatic
    fun isNonIos(): Boolean = !Platform.isIos()

    @JvmStatic
    fun isPlayStoreHuaweiOrRuStore(): Boolean =
            store == StoreType.PLAY_STORE || store == StoreType.HUAWEI || isRuStore()

    @JvmStatic
    fun isNonSber(): Boolean = !isSberStore()

    @JvmStatic
    fun isOutsideSberAmazonAndIos(): Boolean = !isSberStore() && store != StoreType.AMAZON && !Platform.isIos()

    @JvmStatic
    fun isNotSberOrWeb(): Boolean = !isSberStore() && !Platform.isWeb()

    @JvmStatic
    fun isFree(): Boolean = licenseType == LicenseType.FREE

    @JvmStatic
    fun isNotSberRuStoreTvOrIos(): Boolean = !isSberStore() && store != StoreType.RUSTORE_TV && !Platform.isIos()

    @JvmStatic
    fun isNonSberNonAmazonNonIos(): Boolean = !isSberStore() && store != StoreType.AMAZON && !Platform.isIos()

    @JvmStatic
    fun isOutsideSber(): Boolean = !isSberStore()

    /**
     * True for either isRuStore() store, RUMARKET, NASHSTORE, APPBAZAR or either isSberStore()
     * store.
     */
    fun isRussianStore(): Boolean {
        return isRuStore() || store == StoreType.RUMARKET || store == StoreType.NASHSTORE ||
                store == StoreType.APPBAZAR || isSberStore()
    }

    fun isRuStore(): Boolean {
        return store == StoreType.RUSTORE || store == StoreType.RUSTORE_TV
    }

    fun isSberStore(): Boolean {
        return store == StoreType.SBER || store == StoreType.SBER_PORTAL
    }

    val isRustoreOrMarket: Boolean
        get() = isRuStore() || store == StoreType.RUMARKET

    /**
     * The domain the app's servers are under: the picked default domain, resolved.
     */
    @JvmStatic
    fun getClientVersionName(): String = ServerConfig.resolveDomain(ServerConfig.pickDefaultDomain())

    /**
     * Called only from checkFirstLaunch(), so it runs on a fresh install or after a data reset;
     * the default cache is made current before the options are initialized.
     */
    private fun initOptions() {
        Cache.setCurrent(Cache.getDefault())
        getOrCreateOptions().initialize()
    }

    /**
     * Handles the first launch of the app.
     */
    private fun checkFirstLaunch() {
        // A stored install version marks a launch that already happened, so the steps below run
        // only once until that value is cleared.
        if (OptionsStorage.getInstallVersion() != null) {
            return
        }

        // this is fresh new installation or data reset

        val version = Platform.getVersion()
        // The version is stored before initOptions() and the tracker event, so if either fails the
        // next start still skips them.
        OptionsStorage.setInstallVersion(version)
        initOptions()
        Tracker.logEvent("host_first_launch", null)
    }

    /**
     * Server settings are not applied here; that happens through refresh().
     */
    fun start() {
        log("YoCoreModel.start()")
        checkFirstLaunch()
        repository.start()
        Loader.start()
    }

    fun refresh() {
        applyServerSettings()
    }

    fun getHostOverride(): String? {
        return hostOverride
    }

    /**
     * Creates Options on first use and keeps it, so later calls return the same instance until
     * setOptions() replaces it.
     */
    fun getOrCreateOptions(): Options {
        var options = this.options
        if (options == null) {
            options = Options()
            this.options = options
        }
        return options
    }

    fun getAppConfig(): AppConfig {
        return appConfig
    }

    @JvmStatic
    fun isAppLandOrSber(): Boolean {
        return isSberStore() || store == StoreType.APPLAND
    }

    @JvmStatic
    fun isSber():Boolean = isSberStore()

    fun setOptions(options: Options) {
        // Compares with ==, so an equal Options leaves the held instance in place.
        if (this.options == options) return
        this.options = options
    }

    fun setHostOverride(host: String?) {
        hostOverride = host
    }

    fun applyServerSettings() {
        // Writes into the shared ServerConfig.extraParams map in place, so keys set here stay
        // there for later calls.
        val p = ServerConfig.extraParams
        if (Platform.isIos()) {
            p.put("client", "ios")
        }else if (Platform.isAndroid()) {
            p.put("client", "android")
        } else {
            // Any platform other than iOS or Android stops here with an exception, before
            // ServerConfig is initialized.
            throw IllegalStateException("Unexpected OS");
        }

        p.put("build", Platform.getBuild())

        if (store == StoreType.HUAWEI) {
            p.put("hms", null)
        }

        // A missing auth key becomes an empty string.
        var authKey = OptionsUtil.getAuthKey() ?: ""

        val serverName = pickServerName()
        log("yoserverName=" + serverName)

        var theServerName = serverName

        // Beta builds replace the random pick with "beta"; a beta server name stored in options
        // then takes precedence over both.
        if (Settings.isBeta) theServerName = "beta"

         // On iOS debug builds the stored auth key is replaced by a fixed test key.
         if (Platform.isIos()) {
            if (Settings.isDebug) {
                authKey = "testuser"
            }
        }
        if (Settings.isBeta) {
            val betaServerName = OptionsSettings.getBetaServerName()
            if (betaServerName != null) {
                theServerName = betaServerName
            }
        }

        // init gets the name after all beta overrides; for example, a beta build with no stored
        // beta name connects to "beta".
        ServerConfig.init(theServerName, authKey)
        ServerConfig.version = 4

        // -- use location server
        var locationServerName = pickLocation()
        // Only beta builds that are not also debug use the beta location server; debug beta builds
        // keep the random pick.
        if (Settings.isBeta && !Settings.isDebug) locationServerName = "beta-location"
        ServerConfig.locationServerName = locationServerName
    }

    private fun pickLocation(): String {
        // nextFloat() is in [0, 1), so each location is picked about half the time; exactly 0.5
        // gives location2.
        val k = Random.nextFloat()
        val r: String
        if (k < 0.5) {
            r = "location1"
        } else {
            r = "location2"
        }
        return r
    }

    private fun pickServerName(): String {
        // nextFloat() stays below 1, so k is 0 to 3: 0.73 * 4 = 2.92 truncates to 2 and picks the
        // third name.
        val k = (Random.nextFloat() * 4).toInt()
        // Every platform other than Android uses the mobile names.
        val list = if (Platform.isAndroid()) androidServerNames else mobileServerNames
        return list[k]
    }

}
