/*
 * Provides the setup and monitoring screen for a notification-listener bridge that sends payment
 * events to a server. onCreate prepares BridgeApiClient, binds the views, fills the fields from
 * saved config and shows whether notification access is granted. It also routes the client's log
 * messages into an on-screen log. Saving registers the device with the server. The test button
 * sends a fixed sample payment event, and both callbacks return to the main thread before touching
 * views.
 */
package id.zaldarex.bridge

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var tvPermissionStatus: TextView
    private lateinit var btnGrantPermission: Button
    private lateinit var etApiUrl: EditText
    private lateinit var etApiKey: EditText
    private lateinit var etDeviceName: EditText
    private lateinit var btnSaveConnect: Button
    private lateinit var btnTestPayment: Button
    private lateinit var tvLogs: TextView
    private lateinit var svLogs: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The client is initialised before loadSavedConfig reads values from it.
        BridgeApiClient.init(this)

        // Views must be bound first, because the lateinit fields are used by loadSavedConfig and
        // appendLog and would throw if read before assignment.
        initViews()
        loadSavedConfig()
        checkNotificationPermission()

        // Set listener real-time activity log
        BridgeApiClient.onLogListener = { msg ->
            appendLog(msg)
        }
    }

    override fun onResume() {
        super.onResume()
        // The access check runs again here so the status updates when the user comes back from the
        // system settings screen opened by btnGrantPermission.
        checkNotificationPermission() // Cek lagi saat kembali ke activity
    }

    override fun onDestroy() {
        BridgeApiClient.onLogListener = null
        super.onDestroy()
    }

    private fun initViews() {
        tvPermissionStatus = findViewById(R.id.tvPermissionStatus)
        btnGrantPermission = findViewById(R.id.btnGrantPermission)
        etApiUrl = findViewById(R.id.etApiUrl)
        etApiKey = findViewById(R.id.etApiKey)
        etDeviceName = findViewById(R.id.etDeviceName)
        btnSaveConnect = findViewById(R.id.btnSaveConnect)
        btnTestPayment = findViewById(R.id.btnTestPayment)
        tvLogs = findViewById(R.id.tvLogs)
        svLogs = findViewById(R.id.svLogs)

        btnGrantPermission.setOnClickListener {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }

        btnSaveConnect.setOnClickListener {
            saveAndConnect()
        }

        btnTestPayment.setOnClickListener {
            testPaymentEvent()
        }
    }

    private fun loadSavedConfig() {
        etApiUrl.setText(BridgeApiClient.getApiUrl())
        etApiKey.setText(BridgeApiClient.getApiKey())
        etDeviceName.setText(BridgeApiClient.getDeviceName())
        appendLog("🚀 G QRIS Bridge Siap. Periksa status izin notifikasi di atas.")
    }

    private fun checkNotificationPermission() {
        val isGranted = isNotificationServiceEnabled()
        if (isGranted) {
            tvPermissionStatus.text = "Status: Izin Notifikasi AKTIF ✅"
            // The hex literal with an FF alpha byte exceeds Int range, so Kotlin types it as Long
            // and it needs toInt for setTextColor.
            tvPermissionStatus.setTextColor(0xFF10B981.toInt())
            btnGrantPermission.visibility = View.GONE
        } else {
            tvPermissionStatus.text = "Status: Izin Notifikasi BELUM AKTIF ⚠️"
            tvPermissionStatus.setTextColor(0xFFEF4444.toInt())
            btnGrantPermission.visibility = View.VISIBLE
        }
    }

    private fun isNotificationServiceEnabled(): Boolean {
        val pkgName = packageName
        // The setting is a colon-separated list of flattened component names, for example
        // "a.b/a.b.Svc:c.d/c.d.X"; null or empty means no listener is enabled.
        val flat = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        if (!TextUtils.isEmpty(flat)) {
            val names = flat.split(":")
            for (name in names) {
                val cn = ComponentName.unflattenFromString(name)
                if (cn != null) {
                    // Only the package name is compared, so any enabled listener component from
                    // this app counts as granted; entries that fail to parse are skipped.
                    if (TextUtils.equals(pkgName, cn.packageName)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun saveAndConnect() {
        val url = etApiUrl.text.toString().trim()
        val key = etApiKey.text.toString().trim()
        val name = etDeviceName.text.toString().trim()

        // The device name may be empty; only the URL and key are required.
        if (url.isEmpty() || key.isEmpty()) {
            Toast.makeText(this, "API URL dan API Key wajib diisi!", Toast.LENGTH_SHORT).show()
            return
        }

        // Simpan konfigurasi
        BridgeApiClient.saveConfig(url, key, name)
        // The button stays disabled until the callback fires, which blocks a second registration
        // while one is pending, and both outcomes re-enable it.
        btnSaveConnect.isEnabled = false
        btnSaveConnect.text = "Menghubungkan..."

        appendLog("📡 Mendaftarkan device \"$name\" ke server: $url ...")
        // registerDevice takes no arguments, so the values just saved through the client are what
        // it works with.
        BridgeApiClient.registerDevice { success, message ->
            runOnUiThread {
                btnSaveConnect.isEnabled = true
                btnSaveConnect.text = "Simpan & Sambungkan Device"
                if (success) {
                    Toast.makeText(this, "✅ " + message, Toast.LENGTH_LONG).show()
                    appendLog("✅ " + message)
                } else {
                    Toast.makeText(this, "❌ " + message, Toast.LENGTH_LONG).show()
                    appendLog("❌ " + message)
                }
            }
        }
    }

    private fun testPaymentEvent() {
        // The check runs before sending, so no event goes out without saved settings.
        if (!BridgeApiClient.isConfigured()) {
            Toast.makeText(this, "Simpan konfigurasi API URL & Key terlebih dahulu.", Toast.LENGTH_SHORT).show()
            return
        }
        appendLog("🧪 Mengirim uji coba pembayaran dummy Rp 1.222 ...")
        // Each press makes a new UUID-based event id and a millisecond-based second id, so
        // repeated tests never reuse the same identifiers. The amount is the fixed value 1222.
        BridgeApiClient.sendPaymentEvent(
            "evt_test_" + java.util.UUID.randomUUID().toString(),
            "idem_" + System.currentTimeMillis(),
            1222L,
            "com.nobubank.nobuepay",
            "Bank Nobu Test",
            "Pembayaran QRIS",
            "QRIS masuk Rp 1.222 dari ShopeePay",
            {
                runOnUiThread {
                    Toast.makeText(this, "✅ Uji coba sukses! Invoice otomatis lunas.", Toast.LENGTH_LONG).show()
                }
            },
            { err ->
                runOnUiThread {
                    Toast.makeText(this, "❌ Gagal tes: " + err, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    private fun appendLog(msg: String) {
        // A new formatter is built on each call, stamping every line with the local wall-clock
        // time.
        val time = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())
        tvLogs.append("[$time] $msg\n")
        // Scroll ke bawah otomatis
        svLogs.post {
            svLogs.fullScroll(View.FOCUS_DOWN)
        }
    }
}
