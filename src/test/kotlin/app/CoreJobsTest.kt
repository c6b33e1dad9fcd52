/*
 * Tests the core model's start-up, server and location server choice, world and autocomplete URLs,
 * default-domain choice, domain failover, licence events and store predicates. Each test sets
 * global singletons such as Platform, Settings, DeviceInfo, NetworkState, CoreModel.store and the
 * option objects, then calls into CoreModel, ServerConfig, AutocompleteUrl or DomainSwitcher and
 * checks what they produced. Because all of this state is shared across tests, freshHost puts it
 * back before each one. Within a test, the order of setting values and calling refresh decides
 * which branch is checked.
 */
package app

import analytics.Tracker
import app.core.CoreModel
import app.core.LicenseType
import app.core.StoreType
import app.server.AutocompleteUrl
import app.server.DomainSwitcher
import app.server.ServerConfig
import build.BuildInfo
import cache.Cache
import config.Settings
import device.DeviceInfo
import identity.DeviceIds
import java.util.Locale
import loader.Loader
import network.NetworkState
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import platform.Platform
import rs.core.RsError
import yo.core.options.AppOptions
import yo.core.options.Options
import yo.core.options.OptionsSettings
import yo.core.options.OptionsStorage
import yo.core.options.OptionsUtil

class CoreJobsTest {
    /**
     * These are the domains the assertions expect the default domain to resolve to and the first
     * failover to move to.
     */
    private val main = "weather-main.example"
    private val mirror = "weather-mirror.example"

    @BeforeEach
    fun freshHost() {
        Platform.os = "android"
        Settings.isBeta = false
        Settings.isDebug = false
        DeviceInfo.tv = false
        NetworkState.available = true
        CoreModel.store = StoreType.PLAY_STORE
        OptionsUtil.setAuthKey(null)
        OptionsSettings.setBetaServerName(null)
        AppOptions.setDomain(null)
        AppOptions.setFallbackDomain(null)
        ServerConfig.fallbackDomain = null
        ServerConfig.currentDomain = null
        ServerConfig.checking = false
    }

    @Test
    fun `first launch stores the version, initializes the options and is reported once`() {
        // A null install version is what the assertions below treat as a first launch.
        OptionsStorage.setInstallVersion(null)
        CoreModel.setOptions(Options())
        // Tracker events and the loader and repository start counters keep growing across tests,
        // so only the change from these values is compared.
        val events = Tracker.events.size
        val loads = Loader.starts
        val repos = CoreModel.repository.starts
        CoreModel.start()
        assertEquals(Platform.getVersion(), OptionsStorage.getInstallVersion())
        // The options are initialized during start and take the default cache.
        assertSame(Cache.getDefault(), CoreModel.getOrCreateOptions().cache)
        // The second start still starts the loader and the repository (two each in all), but the
        // version stored by the first start keeps the first-launch event at one.
        CoreModel.start()
        assertEquals(listOf("host_first_launch"), Tracker.events.drop(events))
        assertEquals(loads + 2, Loader.starts)
        assertEquals(repos + 2, CoreModel.repository.starts)
    }

    @Test
    fun `refresh picks the servers by OS, version 4, the client params, and throws on other OS`() {
        CoreModel.refresh()
        assertTrue(ServerConfig.serverName in listOf("android1", "android2", "android3", "android4"))
        assertTrue(ServerConfig.locationServerName in listOf("location1", "location2"))
        // No auth key was set, so the client id is empty and only the parameter name remains.
        assertEquals("&cid=", ServerConfig.clientIdParam())
        assertEquals(4, ServerConfig.version)
        assertEquals("android", ServerConfig.extraParams.get("client"))
        // The server URL is plain http on the chosen server name under the main domain.
        assertEquals("http://${ServerConfig.serverName}.$main", CoreModel.getServerUrl())
        Platform.os = "ios"
        CoreModel.refresh()
        assertTrue(ServerConfig.serverName in listOf("mobile1", "mobile2", "mobile3", "mobile4"))
        assertEquals("ios", ServerConfig.extraParams.get("client"))
        Platform.os = "web"
        // Only android and ios are accepted; any other OS makes refresh throw
        // IllegalStateException with this message.
        assertEquals("Unexpected OS", assertThrows<IllegalStateException> { CoreModel.refresh() }.message)
    }

    @Test
    fun `server name priority, beta location server and the debug iOS key`() {
        // In a beta build, the fixed beta and beta-location servers are chosen and the auth key
        // becomes the client id.
        OptionsUtil.setAuthKey("key1")
        Settings.isBeta = true
        CoreModel.refresh()
        assertEquals("beta", ServerConfig.serverName)
        assertEquals("beta-location", ServerConfig.locationServerName)
        assertEquals("key1", ServerConfig.clientId)
        // A stored beta server name wins over "beta". On a debug iOS build, the location server
        // comes from the ordinary pool again and the client id is "testuser" rather than the auth
        // key.
        OptionsSettings.setBetaServerName("beta3")
        Settings.isDebug = true
        Platform.os = "ios"
        CoreModel.refresh()
        assertEquals("beta3", ServerConfig.serverName)
        assertTrue(ServerConfig.locationServerName in listOf("location1", "location2"))
        assertEquals("testuser", ServerConfig.clientId)
    }

    @Test
    fun `world request carries version, extra params and language`() {
        // With this store the world URL gains the bare &hms flag, placed after build and before
        // lang.
        CoreModel.store = StoreType.HUAWEI
        OptionsUtil.setAuthKey("k1")
        CoreModel.refresh()
        val name = ServerConfig.serverName
        // Parameter order is request, version 4, client, build, the store flag, then the language
        // of the JVM's default locale.
        assertEquals("http://$name.d.example/cgi-bin/wimo/server/index.pl?request=world&version=4&client=android" +
                "&build=${BuildInfo.build}&hms&lang=${Locale.getDefault().language}", ServerConfig.buildWorldUrl("d.example").toString())
        assertEquals("http://${ServerConfig.locationServerName}.$main", ServerConfig.locationServerUrl)
        assertEquals("&cid=k1", ServerConfig.clientIdParam())
        // The app subdomain under https counts as an app URL; the bare main domain and null do
        // not.
        assertTrue(ServerConfig.isAppUrl("https://app.$main/x"))
        assertFalse(ServerConfig.isAppUrl("http://$main/x"))
        assertFalse(ServerConfig.isAppUrl(null))
    }

    @Test
    fun `default domain by stored domain, store, stored fallback, TV, and resolving it`() {
        // With nothing stored, no store rule and no TV, the pick is the "#default" marker, which
        // resolves to the main domain; any other name resolves to itself.
        assertEquals("#default", ServerConfig.pickDefaultDomain())
        assertEquals(main, ServerConfig.resolveDomain("#default"))
        assertEquals("m.example", ServerConfig.resolveDomain("m.example"))
        // The asserts build the priority step by step: TV gives the mirror, a stored fallback
        // beats TV, this store's mirror beats the stored fallback, and a stored domain beats them
        // all.
        DeviceInfo.tv = true
        assertEquals(mirror, ServerConfig.pickDefaultDomain())
        AppOptions.setFallbackDomain("fb.example")
        assertEquals("fb.example", ServerConfig.pickDefaultDomain())
        CoreModel.store = StoreType.RUMARKET
        assertEquals(mirror, ServerConfig.pickDefaultDomain())
        AppOptions.setDomain("s.example")
        assertEquals("s.example", ServerConfig.pickDefaultDomain())
        // A fallback domain set on ServerConfig changes what "#default" resolves to.
        ServerConfig.fallbackDomain = "alt.example"
        assertEquals("alt.example", ServerConfig.resolveDomain("#default"))
    }

    @Test
    fun `location search URL`() {
        OptionsUtil.setAuthKey("k1")
        // Spaces in the term become "+", and the client id comes from the auth key as the last
        // parameter.
        assertEquals("http://loc/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=New+York&max_response_count=5" +
                "&lang=en&build=${BuildInfo.versionName()}&citem=c7&output=json&format=2&cid=k1",
                AutocompleteUrl.buildUrl("http://loc", "New York", "en", 5, "c7"))
        // The two-letter term adds min_term_length=1, while a null language and an empty item
        // leave out their parameters.
        val short = AutocompleteUrl.buildUrl("http://loc", "ab", null, 5, "")
        assertTrue("&min_term_length=1" in short)
        assertFalse("&lang=" in short || "&citem=" in short)
    }

    @Test
    fun `failover moves through the mirrors, wraps round, waits offline and stores on success`() {
        // Failover trace: the check of main fails, so the mirror becomes current. The mirror's
        // check fails, wrapping back to "#default". An offline failure leaves the domain alone. A
        // success clears the current domain and stores "#default" and the device id.
        val switcher = DomainSwitcher()
        assertEquals(main, switcher.beginCheck(), "the first check is of the default domain")
        switcher.onCheckResult(false, RsError("failed"))
        assertEquals(mirror, ServerConfig.currentDomain)
        assertEquals(mirror, switcher.beginCheck())
        switcher.onCheckResult(false, RsError("failed"))
        assertEquals("#default", ServerConfig.currentDomain)
        assertEquals(main, switcher.beginCheck())
        NetworkState.available = false
        switcher.onCheckResult(false, RsError("failed"))
        assertEquals("#default", ServerConfig.currentDomain)
        switcher.beginCheck()
        switcher.onCheckResult(true, null)
        assertNull(ServerConfig.currentDomain)
        assertEquals("#default", AppOptions.storedDomain())
        assertEquals(DeviceIds.get(), AppOptions.installId())
    }

    @Test
    fun `no domain check in RuStore builds or while another check runs`() {
        // With this store no check begins, and a reported failure switches nothing.
        CoreModel.store = StoreType.RUSTORE
        val switcher = DomainSwitcher()
        assertNull(switcher.beginCheck())
        switcher.onCheckResult(false, RsError("failed"))
        assertNull(ServerConfig.currentDomain)
        CoreModel.store = StoreType.PLAY_STORE
        // While the check begun here is pending and a domain is current, a new switcher's
        // beginCheck returns null.
        switcher.beginCheck()
        ServerConfig.currentDomain = mirror
        assertNull(DomainSwitcher().beginCheck())
    }

    @Test
    fun `licence change reaches the listeners once, options and host override kept`() {
        val got = mutableListOf<Any?>()
        // The listener records every dispatched value, so the list shows how many licence events
        // were sent.
        CoreModel.eventDispatcher.addListener { got.add(it) }
        assertTrue(CoreModel.isFree())
        CoreModel.licenseType = LicenseType.PAID
        // Setting the same licence twice dispatches once, as the one-element list shows.
        CoreModel.licenseType = LicenseType.PAID
        assertFalse(CoreModel.isFree())
        assertEquals(listOf<Any?>(LicenseType.PAID), got)
        // freshHost does not reset the licence, and this test's first assertion expects FREE, so
        // it is put back here.
        CoreModel.licenseType = LicenseType.FREE
        val options = Options()
        CoreModel.setOptions(options)
        assertSame(options, CoreModel.getOrCreateOptions())
        // The host override is stored as given and read back unchanged.
        CoreModel.setHostOverride("h.example")
        assertEquals("h.example", CoreModel.getHostOverride())
    }

    @Test
    fun `store predicates`() {
        // Each store type is set in turn and checked against the predicates.
        CoreModel.store = StoreType.RUSTORE_TV
        assertTrue(CoreModel.isRussianStore() && CoreModel.isPlayStoreHuaweiOrRuStore() && CoreModel.isRustoreOrMarket)
        assertFalse(CoreModel.isNotSberRuStoreTvOrIos())
        CoreModel.store = StoreType.SBER_PORTAL
        assertTrue(CoreModel.isRussianStore() && CoreModel.isAppLandOrSber())
        assertFalse(CoreModel.isNotSber() || CoreModel.isPlayStoreHuaweiOrRuStore() || CoreModel.isNotSberOrWeb())
        CoreModel.store = StoreType.APPBAZAR
        assertTrue(CoreModel.isRussianStore())
        assertFalse(CoreModel.isNotSberIosOrAppBazar())
        CoreModel.store = StoreType.AMAZON
        assertFalse(CoreModel.isRussianStore() || CoreModel.isNeitherSberAmazonNorIos())
        assertTrue(CoreModel.isNotSberOrIos())
        // The OS takes part as well: with the same store on iOS, the not-iOS predicates turn false
        // while the store-list predicate stays true.
        Platform.os = "ios"
        CoreModel.store = StoreType.PLAY_STORE
        assertFalse(CoreModel.isNotSberOrIos() || CoreModel.isNotIos())
        assertTrue(CoreModel.isPlayStoreHuaweiOrRuStore())
    }
}
