package id.zaldarex.bridge

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun freshStartShowsDefaultsAndStartupLine() {
        assertEquals("http://192.168.2.25:3213", text(R.id.etApiUrl))
        assertEquals("", text(R.id.etApiKey))
        assertEquals("HP Kasir", text(R.id.etDeviceName))
        assertTrue(text(R.id.tvLogs).contains("G QRIS Bridge Siap"))
    }

    @Test
    fun savedSettingsComeBackIntoTheFields() {
        BridgeApiClient.init(RuntimeEnvironment.getApplication())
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
        assertEquals(0xFFEF4444.toInt(), status.currentTextColor)
        assertEquals(View.VISIBLE, grant.visibility)
        grant.performClick()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
            shadowOf(activity).nextStartedActivity.action)

        Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners",
            "com.other/com.other.Listener:id.zaldarex.bridge/id.zaldarex.bridge.PaymentNotificationListener")
        controller.pause().resume()
        assertTrue(status.text.contains("Izin Notifikasi AKTIF"))
        assertEquals(0xFF10B981.toInt(), status.currentTextColor)
        assertEquals(View.GONE, grant.visibility)
    }

    @Test
    fun clientLogMessagesShowInTheLog() {
        activity
        BridgeApiClient.log("pesan uji")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(text(R.id.tvLogs).contains(Regex("""\[\d\d:\d\d:\d\d] pesan uji\n""")))
    }
}
