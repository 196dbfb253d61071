/*
 * Robolectric tests for three Dispatcher jobs: reading typed values from a notification payload
 * Bundle, storing app-link campaign ids in shared preferences, and handling install-referrer
 * results. The notification tests build a payload from a Bundle and check each getter, including
 * the null each gives on bad input. The app-link tests feed activity intents or URIs and read back
 * the app_link_preferences file. The referrer tests go through fetchReferrer, which installs the
 * stub store service, connects a real InstallReferrerClient and idles the main looper so the
 * result reaches handleReferrerResult before the preferences are read.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.StoreReferrerService

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * SdkContext.context is static, shared state, so it is pointed at the application Robolectric
     * creates for each test before that test runs.
     */
    @Before
    fun start() { SdkContext.context = app }

    private fun bundleOf(vararg pairs: Pair<String, String>) = Bundle().apply { for ((k, v) in pairs) putString(k, v) }

    /**
     * The preferences file the app-link tests read back; mode 0 is Context.MODE_PRIVATE.
     */
    private fun appLinkPreferences() = app.getSharedPreferences("app_link_preferences", 0)

    @Test
    fun payloadGivesTypedValues() {
        // The keys mix the gcm.n. and gcm.notification. prefixes, and some are read under the
        // other prefix: gcm.notification.sticky is read as gcm.n.sticky.
        val bundle = bundleOf(
            "gcm.n.title" to "Hello", "gcm.notification.sticky" to "TRUE", "gcm.n.event_time" to "42",
            "gcm.n.notification_count" to "7", "gcm.n.light_settings" to "[\"#00FF00\", 100, 200]",
            "gcm.n.vibrate_timings" to "[10, 20, 30]", "gcm.notification.e" to "1", "google.c.a.c_id" to "9", "from" to "sender")
        val payload = Dispatcher(bundle)
        // Changing the bundle after construction must not change the payload's title, so the
        // payload has to keep its own copy of the values.
        bundle.putString("gcm.n.title", "changed later")
        assertEquals("Hello", payload.getRawParam("gcm.n.title"))
        // The value TRUE, in capitals, still has to count as true.
        assertTrue(payload.getBooleanParam("gcm.n.sticky"))
        assertEquals(42L, payload.getEventTime())
        assertEquals(7, payload.getIntegerParam("gcm.n.notification_count"))
        // The colour string #00FF00 becomes Color.GREEN, and the two numbers after it pass through
        // as 100 and 200.
        assertArrayEquals(intArrayOf(Color.GREEN, 100, 200), payload.getLightSettings())
        assertArrayEquals(longArrayOf(10, 20, 30), payload.getVibrateTimings())
        // Only the keys without a notification prefix survive the filter, so every gcm.n. and
        // gcm.notification. key is dropped.
        assertEquals(setOf("google.c.a.c_id", "from"), payload.filterBundle().keySet())
        assertTrue(Dispatcher.hasNotificationFlag(bundle))
        assertEquals("title", Dispatcher.stripNotificationPrefix("gcm.n.title"))
    }

    @Test
    fun invalidPayloadValuesGiveNull() {
        // Non-numeric text gives null rather than throwing, and a vibrate list with a single
        // element, [10], is rejected as well.
        val payload = Dispatcher(bundleOf("gcm.n.event_time" to "soon", "gcm.n.notification_count" to "x", "gcm.n.vibrate_timings" to "[10]"))
        assertNull(payload.getEventTime())
        assertNull(payload.getIntegerParam("gcm.n.notification_count"))
        assertNull(payload.getVibrateTimings())
        // An unclosed JSON array gives null instead of a parse exception.
        assertNull(Dispatcher(bundleOf("gcm.n.light_settings" to "[\"#00FF00\", 1")).getJsonArrayParam("gcm.n.light_settings"))
        // A light-settings array needs all three elements, so two give null, and so does a colour
        // string that cannot be parsed.
        assertNull(Dispatcher(bundleOf("gcm.n.light_settings" to "[\"#00FF00\", 1]")).getLightSettings())
        assertNull(Dispatcher(bundleOf("gcm.n.light_settings" to "[\"mauve-ish\", 1, 2]")).getLightSettings())
    }

    @Test
    fun localizedStringComesFromTheNamedResource() {
        // Body has a resource key with one argument, and title has both a literal value and a key.
        // Tag has a key that names no resource, and ticker has a real key with an empty argument
        // list.
        val payload = Dispatcher(bundleOf(
            "gcm.n.body_loc_key" to "whichApplicationNamed", "gcm.n.body_loc_args" to "[\"Maps\"]",
            "gcm.n.title" to "Literal", "gcm.n.title_loc_key" to "whichApplicationNamed",
            "gcm.n.tag_loc_key" to "noSuchStringHere", "gcm.n.ticker_loc_key" to "whichApplicationNamed", "gcm.n.ticker_loc_args" to "[]"))
        val resources = app.resources
        // The key is looked up among the resources of the android package, and the argument Maps
        // must appear in the formatted text.
        assertTrue(payload.getLocalizedString(resources, "android", "gcm.n.body")!!.contains("Maps"))
        // When a literal value sits beside a loc key, the literal comes back.
        assertEquals("Literal", payload.getLocalizedString(resources, "android", "gcm.n.title"))
        assertNull(payload.getLocalizedString(resources, "android", "gcm.n.tag"))
        // A resource key whose argument list is empty is expected to give null, just like the tag
        // key that matches no resource.
        assertNull(payload.getLocalizedString(resources, "android", "gcm.n.ticker"))
    }

    @Test
    fun appLinkStoresCampaignIds() {
        val links = Dispatcher(0)
        // The campaign id arrives as JSON inside the URL-encoded al_applink_data query parameter
        // of the activity's intent data.
        val data = Uri.parse("https://example.test/open?al_applink_data=" + Uri.encode("{\"campaign_ids\":\"c1\"}"))
        links.checkAppLinkFromActivity(Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, data)).get())
        assertEquals("c1", appLinkPreferences().getString("campaign_ids", null))
        val extras = Bundle().apply { putString("campaign_ids", "c2") }
        // The URI has no al_applink_data parameter, so the id is taken from the intent's
        // al_applink_data Bundle extra, and c2 overwrites c1.
        links.storeCampaignIds(Uri.parse("https://example.test/open"), Intent().putExtra("al_applink_data", extras))
        assertEquals("c2", appLinkPreferences().getString("campaign_ids", null))
        // The parameter holds an empty JSON object, {}, with no campaign_ids, so the stored c2
        // must stay.
        links.storeCampaignIds(Uri.parse("https://example.test/open?al_applink_data=%7B%7D"), Intent())
        assertEquals("c2", appLinkPreferences().getString("campaign_ids", null))
    }

    @Test
    fun flaggedObjectDoesNothing() {
        val links = Dispatcher(0)
        // Once the object is in SafeGuard.flagged, both calls must do nothing: no preferences
        // object comes back and nothing is stored.
        SafeGuard.flagged.add(links)
        links.storeCampaignIds(Uri.parse("https://example.test/open"), Intent().putExtra("al_applink_data", Bundle().apply { putString("campaign_ids", "c3") }))
        assertNull(links.getPreferences())
        assertNull(appLinkPreferences().getString("campaign_ids", null))
    }

    /**
     * Passing null makes the stub service throw RemoteException instead of answering a referrer.
     */
    private fun fetchReferrer(referrer: String?): SharedPreferences {
        StoreReferrerService.install(app, referrer)
        val client = InstallReferrerClient.newBuilder(app).build()
        client.startConnection(object : InstallReferrerStateListener {
            // Dispatcher is built around the same client, so it can read the referrer details from
            // the connection that just finished setup.
            override fun onInstallReferrerSetupFinished(code: Int) = Dispatcher(client, 0).handleReferrerResult(code)
            override fun onInstallReferrerServiceDisconnected() {}
        })
        // Binding and the setup callback are posted to the main looper; without idling it, the
        // preferences would be read before anything was written.
        shadowOf(Looper.getMainLooper()).idle()
        return app.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0)
    }

    @Test
    fun installReferrerWithMarkerIsStored() {
        // This referrer counts as carrying the marker and is stored whole; the newsletter one in
        // the next test does not, and only the updated flag is set.
        val preferences = fetchReferrer("utm_source=fb&utm_campaign=spring")
        assertEquals("utm_source=fb&utm_campaign=spring", preferences.getString("install_referrer", null))
        assertTrue(preferences.getBoolean("is_referrer_updated", false))
    }

    @Test
    fun installReferrerWithoutMarkerOnlySetsTheFlag() {
        val preferences = fetchReferrer("utm_source=newsletter")
        assertNull(preferences.getString("install_referrer", null))
        assertTrue(preferences.getBoolean("is_referrer_updated", false))
    }

    @Test
    fun referrerRemoteFailureClosesTheConnection() {
        // After a RemoteException the updated flag stays false, and no bound service connection is
        // left open.
        assertFalse(fetchReferrer(null).getBoolean("is_referrer_updated", false))
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun referrerFeatureNotSupportedSetsTheFlag() {
        // Code 2 is the client's FEATURE_NOT_SUPPORTED response, passed straight in without any
        // connection, and it still sets the updated flag.
        Dispatcher(InstallReferrerClient.newBuilder(app).build(), 0).handleReferrerResult(2)
        assertTrue(app.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).getBoolean("is_referrer_updated", false))
    }
}
