/*
 * Drives MainActivity under Robolectric against a local MockWebServer, checking its default
 * fields, the notification-access status, the log view and the two network buttons. The activity
 * is built only when a test first touches it, so settings saved before that point are what it
 * reads at startup. Clicks start HTTP calls that OkHttp answers on its own threads, and their
 * results reach the UI through the main looper, which await keeps running until the expected state
 * shows.
 */
package id.zaldarex.bridge

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume, and the lazy delegate puts this
     * off until a test first uses controller or activity.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }

    /**
     * As a JUnit rule the server starts before each test and shuts down after it, so each test
     * gets an empty queue of responses.
     */
    @get:Rule
    val server = MockWebServer()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun press(id: Int) = activity.findViewById<Button>(id).performClick()

    private fun fill(url: String, key: String) {
        activity.findViewById<EditText>(R.id.etApiUrl).setText(url)
        activity.findViewById<EditText>(R.id.etApiKey).setText(key)
    }

    /** Runs the main looper until the condition holds, while OkHttp answers on its own threads. */
    private fun await(condition: () -> Boolean) {
        // After five seconds, check throws an IllegalStateException with "timed out", which fails
        // the test.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            // Runs the tasks posted to the main thread, such as log lines and re-enabling the
            // button, which the waiting test thread does not run by itself.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun freshStartShowsDefaultsAndStartupLine() {
        assertEquals("http://192.168.2.25:3213", text(R.id.etApiUrl))
        assertEquals("", text(R.id.etApiKey))
        assertEquals("HP Kasir", text(R.id.etDeviceName))
        assertTrue(text(R.id.tvLogs).contains("G QRIS Bridge Siap"))
    }

    @Test
    fun savedSettingsComeBackIntoTheFields() {
        // The client is initialised here with the application context because the activity has not
        // been created yet.
        BridgeApiClient.init(RuntimeEnvironment.getApplication())
        // The URL is saved with a trailing "/" and must come back in the field without it.
        BridgeApiClient.saveConfig("http://127.0.0.1:3213/", "kunci", "Kasir 2")
        assertEquals("http://127.0.0.1:3213", text(R.id.etApiUrl))
        assertEquals("kunci", text(R.id.etApiKey))
        assertEquals("Kasir 2", text(R.id.etDeviceName))
    }

    @Test
    fun notificationAccessStatusFollowsEnabledListeners() {
        val grant = activity.findViewById<Button>(R.id.btnGrantPermission)
        val status = activity.findViewById<TextView>(R.id.tvPermissionStatus)
        assertTrue(status.text.contains("BELUM AKTIF"))
        // These colour literals are beyond Int range, so Kotlin makes them Longs, and toInt()
        // gives the signed Int that currentTextColor returns.
        assertEquals(0xFFEF4444.toInt(), status.currentTextColor)
        assertEquals(View.VISIBLE, grant.visibility)
        grant.performClick()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
            shadowOf(activity).nextStartedActivity.action)

        // The setting lists enabled listener components separated by ":", and only the second
        // entry names this app's listener.
        Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners",
            "com.other/com.other.Listener:id.zaldarex.bridge/id.zaldarex.bridge.PaymentNotificationListener")
        // Pausing and resuming the activity makes it check notification access again before the
        // assertions below.
        controller.pause().resume()
        assertTrue(status.text.contains("Izin Notifikasi AKTIF"))
        assertEquals(0xFF10B981.toInt(), status.currentTextColor)
        assertEquals(View.GONE, grant.visibility)
    }

    @Test
    fun clientLogMessagesShowInTheLog() {
        // Reading the lazy property creates the activity before the message is logged, so there is
        // a log view to show it.
        activity
        BridgeApiClient.log("pesan uji")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(text(R.id.tvLogs).contains(Regex("""\[\d\d:\d\d:\d\d] pesan uji\n""")))
    }

    @Test
    fun saveAndConnectNeedsUrlAndKey() {
        // The URL is filled but the key is empty, so the click must stop before any request, as
        // the request count of zero confirms.
        fill(server.url("/").toString(), "")
        press(R.id.btnSaveConnect)
        assertEquals("API URL dan API Key wajib diisi!", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun saveAndConnectRegistersTheDeviceAndTellsTheOutcome() {
        server.enqueue(MockResponse().setResponseCode(201).setBody("""{"token":"tok-1"}"""))
        fill(server.url("/").toString(), "kunci")
        val button = activity.findViewById<Button>(R.id.btnSaveConnect)
        button.performClick()
        // The button is disabled right after the click while the request is in flight, and is
        // enabled again once the response is handled.
        assertFalse(button.isEnabled)
        // Waits up to five seconds for the request, and a null result fails the test at !!.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/v1/devices/register", request.path)
        assertEquals("kunci", request.getHeader("X-Api-Key"))
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        assertEquals("HP Kasir", body["name"].asString)
        assertTrue(body["device_uid"].asString.startsWith("dev_"))
        assertTrue(body.has("android_version") && body.has("app_version") && body.has("notification_listener_enabled"))
        await { button.isEnabled }
        assertEquals("Simpan & Sambungkan Device", button.text.toString())
        assertEquals("tok-1", BridgeApiClient.getDeviceToken())
        assertEquals(server.url("/").toString().trimEnd('/'), BridgeApiClient.getApiUrl())
        assertTrue(text(R.id.tvLogs).contains("✅ Device terhubung! Token tersimpan."))

        // A non-2xx reply shows its status code and body both in the log and as a toast.
        server.enqueue(MockResponse().setResponseCode(401).setBody("kunci salah"))
        button.performClick()
        await { text(R.id.tvLogs).contains("❌ Gagal [401]: kunci salah") }
        assertEquals("❌ Gagal [401]: kunci salah", ShadowToast.getTextOfLatestToast())

        // With the server shut down the connection itself fails, so there is no HTTP status, and
        // the log shows the connection-failure line.
        server.shutdown()
        button.performClick()
        await { text(R.id.tvLogs).contains("❌ Koneksi gagal: ") }
    }

    @Test
    fun testPaymentNeedsSavedSettingsThenSendsTheSampleEvent() {
        // Nothing has been saved yet, so the test payment is refused with a toast and no request
        // reaches the server.
        press(R.id.btnTestPayment)
        assertEquals("Simpan konfigurasi API URL & Key terlebih dahulu.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)

        server.enqueue(MockResponse().setResponseCode(201).setBody("""{"token":"tok-2"}"""))
        fill(server.url("/").toString(), "kunci")
        press(R.id.btnSaveConnect)
        await { text(R.id.tvLogs).contains("Token tersimpan") }
        // Takes the register request off the server so the next takeRequest returns the payment.
        server.takeRequest()
        server.enqueue(MockResponse().setResponseCode(201).setBody("{}"))
        press(R.id.btnTestPayment)
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/v1/payments", request.path)
        assertEquals("kunci", request.getHeader("X-Api-Key"))
        assertEquals("Bearer tok-2", request.getHeader("Authorization"))
        assertEquals(1222L, JsonParser.parseString(request.body.readUtf8()).asJsonObject["amount"].asLong)
        await { ShadowToast.getTextOfLatestToast() == "✅ Uji coba sukses! Invoice otomatis lunas." }

        // A 500 reply is reported in the toast with its code and body.
        server.enqueue(MockResponse().setResponseCode(500).setBody("rusak"))
        press(R.id.btnTestPayment)
        await { ShadowToast.getTextOfLatestToast() == "❌ Gagal tes: Server merespons error [500]: rusak" }
    }
}
