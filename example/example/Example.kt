/*
 * Drives ExampleActivity through each ad kind in a fixed order and blocks after every step until
 * the expected event text shows up in its log. Each round waits for page() to hand over the bridge
 * of the newest creative page, calls ready() so the SDK reports a load, then shows the ad and
 * plays reward and close through that same bridge. Both servers stay open for the whole run and
 * are closed by use on exit. The SDK's server URL points at them before initialization and is
 * cleared at the end.
 */
package example

import android.os.Looper
import co.galvodex.PageWebView
import com.cleversolutions.ads.AdNetwork
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper
import com.cymevia.sdk.utils.TestUtils
import com.velvovik.internal.services.CASServices
import com.velvovik.sdk.AdFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PradoServer
import stubs.SettingsServer
import stubs.SettingsServer.Companion.source
import java.time.Duration

/**
 * Runs [ExampleActivity] under Robolectric against the Prado server and settings server stand-ins
 * and prints its callbacks in order. A WebView runs no script here, so this runner plays each
 * creative page's part through the page bridge. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class Example {
    /**
     * setup() takes the Activity through its lifecycle, so initializePrado and the loaders get a
     * created Activity.
     */
    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

    /**
     * The predicate checks membership under the list's own lock, the same lock ExampleActivity.log
     * appends under.
     */
    private fun waitFor(event: String) = testing.waitFor(activity.events) { synchronized(activity.events) { event in activity.events } }

    /** The creative page that the SDK loaded from the stand-in's answer. */
    private fun page(): HtmlViewWrapper.PageBridge {
        // Polls up to 1000 rounds. Each round advances the paused main looper by 10 ms and then
        // really sleeps 10 ms, so both posted tasks and background work get time: about 10 s of
        // real sleep before the AssertionError.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            PageWebView.last?.let {
                // Cleared before returning, so the next call waits for a fresh page instead of
                // handing back this one.
                PageWebView.last = null
                println("page: ${shadowOf(it).lastLoadedUrl}")
                // The object the SDK registered under that name, cast so this runner can call the
                // page-side methods itself.
                return shadowOf(it).getJavascriptInterface("KPBridge") as HtmlViewWrapper.PageBridge
            }
            Thread.sleep(10)
        }
        throw AssertionError("no creative page loaded")
    }

    @Test
    fun run() {
        PradoServer().use { prado ->
            SettingsServer().use { settings ->
                TestUtils.serverUrl = prado.url
                // Both URLs must be set before initialize or any load, so every request reaches
                // the local servers.
                CASServices.settingsUrl = settings.baseUrl
                // No Play services under Robolectric: the advertising id lookup must not wait.
                shadowOf(RuntimeEnvironment.getApplication())
                    .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
                // Credentials shared by both sources, spread into each source's parameter list.
                val network = arrayOf("publisher_id" to prado.publisherId, "token" to prado.token)
                // Registered under the same casId "example" that loadCASRewarded and loadAppOpen
                // use below; the 1.5 and 1.0 go to source() as given.
                settings.setSources("example", AdFormat.REWARDED.value, source(AdNetwork.PRADO, 1.5, "reward_id" to "example-reward", *network))
                settings.setSources("example", AdFormat.APP_OPEN.value, source(AdNetwork.PRADO, 1.0, "appopen_id" to "example-open", *network))

                activity.initializePrado(prado.publisherId, prado.token)
                // Must match the text onInitSuccess logs, version included, or the wait never
                // ends.
                waitFor("Prado initialized, SDK ${co.galvodex.sdk.Prado.getSDKVersion()}")

                val banner = activity.loadBanner()
                page().ready()
                // The banner is awaited only up to its impression and is then closed from the view
                // side, with no page close.
                waitFor("banner impression")
                banner.close()

                activity.loadInterstitial()
                var page = page()
                page.ready()
                waitFor("interstitial loaded")
                // The !! relies on onAdLoaded having set the field, which the wait just above
                // ensures.
                activity.interstitial!!.show()
                waitFor("interstitial impression")
                page.close()
                waitFor("interstitial closed")

                activity.loadRewarded()
                page = page()
                page.ready()
                waitFor("rewarded loaded")
                activity.rewarded!!.show()
                // The reward is sent from the page before close, so the reward event fires while
                // the ad is still open.
                page.reward()
                page.close()
                waitFor("rewarded closed")

                activity.loadCASRewarded("example")
                page = page()
                page.ready()
                waitFor("CAS rewarded loaded from Prado")
                activity.showCASRewarded()
                waitFor("CAS rewarded shown")
                page.reward()
                page.close()
                waitFor("CAS rewarded dismissed")

                activity.loadAppOpen("example")
                page = page()
                page.ready()
                waitFor("CAS app open loaded from Prado")
                // appOpen is lateinit; it is usable here only because loadAppOpen ran above.
                activity.appOpen.show(activity)
                waitFor("CAS app open shown")
                page.close()
                waitFor("CAS app open dismissed")
                // Cleared while the servers are still open, so nothing later points at a closed
                // server.
                TestUtils.serverUrl = null
            }
        }
        // Printed after both servers have closed; it counts every logged line, failures included.
        println("example: ${activity.events.size} callbacks")
    }
}
