/*
 * Feeds hand-built StatusBarNotifications to PaymentNotificationListener and reads back the JSON
 * bodies it posts to a MockWebServer. Each test queues one response for each request it expects.
 * nextPayment returns null when no request arrives within two seconds.
 */
package id.zaldarex.bridge

import android.app.Notification
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.service.notification.StatusBarNotification
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PaymentNotificationListenerTest {

    @get:Rule
    val server = MockWebServer()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * saveConfig runs after create(), so it runs after onCreate has initialised BridgeApiClient,
     * and it points the client at the test server.
     */
    private val listener by lazy {
        Robolectric.buildService(PaymentNotificationListener::class.java).create().get().also {
            BridgeApiClient.saveConfig(server.url("/").toString(), "kunci", "HP Kasir")
        }
    }

    /**
     * The same package, id and postTime give the same notification key, so the listener builds the
     * same idempotency key.
     */
    private fun post(pkg: String, title: String, text: String, id: Int = 1, postTime: Long = 1000L) {
        val notification = Notification.Builder(app, "pay").setContentTitle(title).setContentText(text).build()
        listener.onNotificationPosted(
            StatusBarNotification(pkg, pkg, id, null, 0, 0, notification, Process.myUserHandle(), null, postTime))
    }

    private fun nextPayment(): JsonObject? =
        server.takeRequest(2, TimeUnit.SECONDS)?.let { JsonParser.parseString(it.body.readUtf8()).asJsonObject }

    @Test
    fun paymentNotificationIsForwardedOnceByIdempotencyKey() {
        // Installing the package with a label lets getApplicationLabel return it as source_app.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.bank"
            applicationInfo = ApplicationInfo().apply { packageName = "com.bank"; nonLocalizedLabel = "Bank Nobu" }
        })
        repeat(2) { server.enqueue(MockResponse().setResponseCode(201)) }
        post("com.bank", "Pembayaran QRIS", "QRIS masuk Rp 25.000 dari ShopeePay")
        val first = nextPayment()!!
        // The listener drops the thousands dot in "Rp 25.000", which gives 25000.
        assertEquals(25000L, first["amount"].asLong)
        assertEquals("com.bank", first["source_package"].asString)
        assertEquals("Bank Nobu", first["source_app"].asString)
        assertEquals("Pembayaran QRIS", first["title"].asString)
        assertEquals("QRIS masuk Rp 25.000 dari ShopeePay", first["text"].asString)

        // Posting the identical notification again sends a second request, and it must carry the
        // same idempotency key.
        post("com.bank", "Pembayaran QRIS", "QRIS masuk Rp 25.000 dari ShopeePay")
        assertEquals(first["idempotency_key"], nextPayment()!!["idempotency_key"])
    }

    @Test
    fun onlyAmountsPostedByOtherAppsAreSent() {
        server.enqueue(MockResponse().setResponseCode(201))
        // There is no "Rp" amount here, so nothing is sent.
        post("com.bank", "Promo", "Dapatkan cashback sekarang")
        // This notification comes from the app's own package, so it is skipped even though it has
        // an amount.
        post(app.packageName, "Uji", "Rp 7.000")
        // "Rp5000", with no space or dots, still matches. com.unknown is not installed, so
        // source_app falls back to the package name.
        post("com.unknown", "Masuk", "Rp5000", id = 2)
        val sent = nextPayment()!!
        assertEquals(5000L, sent["amount"].asLong)
        assertEquals("com.unknown", sent["source_app"].asString)
        // Confirms that the one payment was the only request sent.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
    }
}
