/*
 * Keeps the bridge's server settings in app-private SharedPreferences and sends JSON POST requests
 * to the configured server through one shared OkHttp client. init must run first: until it sets
 * prefs, the getters return their fallbacks, saveConfig and saveDeviceToken do nothing, and both
 * network methods stop at their empty-config check. registerDevice stores the token the server
 * returns, and sendPaymentEvent later attaches it as a Bearer header when one is stored. Results
 * come back through callbacks on OkHttp's background threads, while log also forwards each message
 * to onLogListener on the main thread.
 */
package id.zaldarex.bridge

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object BridgeApiClient {

    private const val TAG = "BridgeApiClient"
    private const val PREF_NAME = "zaldarex_bridge_prefs"
    private const val KEY_API_URL = "api_url"
    private const val KEY_API_KEY = "api_key"
    private const val KEY_DEVICE_NAME = "device_name"
    private const val KEY_DEVICE_TOKEN = "device_token"

    /**
     * Null until init runs; every read and write goes through a safe call, so calls made before
     * init fall back quietly instead of throwing.
     */
    private var prefs: SharedPreferences? = null
    private val gson = Gson()
    /**
     * One client is reused for all requests, with connect, read and write each capped at 15
     * seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    fun init(context: Context) {
        // Keeps the application context so the stored preferences do not hold on to whichever
        // Activity or Service called init.
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun saveConfig(apiUrl: String, apiKey: String, deviceName: String) {
        prefs?.edit()?.apply {
            // Trailing slashes are stripped so request paths can be appended directly; for example
            // " host/ " trims to "host/" and then to "host".
            putString(KEY_API_URL, apiUrl.trim().trimEnd('/'))
            putString(KEY_API_KEY, apiKey.trim())
            putString(KEY_DEVICE_NAME, deviceName.trim())
            apply()
        }
    }

    /**
     * The built-in default applies only when no URL has been saved; the empty fallback applies
     * only before init.
     */
    fun getApiUrl(): String = prefs?.getString(KEY_API_URL, "http://192.168.2.25:3213") ?: ""
    fun getApiKey(): String = prefs?.getString(KEY_API_KEY, "") ?: ""
    fun getDeviceName(): String = prefs?.getString(KEY_DEVICE_NAME, "HP Kasir") ?: "HP Kasir"
    fun getDeviceToken(): String = prefs?.getString(KEY_DEVICE_TOKEN, "") ?: ""

    fun saveDeviceToken(token: String) {
        prefs?.edit()?.putString(KEY_DEVICE_TOKEN, token)?.apply()
    }

    /**
     * The device token is not checked, since sendPaymentEvent still sends without one.
     */
    fun isConfigured(): Boolean {
        return getApiUrl().isNotEmpty() && getApiKey().isNotEmpty()
    }

    // Log callback ke UI
    var onLogListener: ((String) -> Unit)? = null

    fun log(message: String) {
        Log.d(TAG, message)
        // Posting to the main looper lets the listener touch UI even when log is called from an
        // OkHttp callback thread; the listener is read when the post runs, not when it is queued.
        Handler(Looper.getMainLooper()).post {
            onLogListener?.invoke(message)
        }
    }

    /**
     * Mendaftarkan pembayaran ke G QRIS Server dengan X-Api-Key dan Device Token.
     */
    fun sendPaymentEvent(
        eventId: String,
        idempotencyKey: String,
        amount: Long,
        sourcePackage: String,
        sourceApp: String,
        title: String,
        rawText: String,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        val baseUrl = getApiUrl()
        val apiKey = getApiKey()
        val deviceToken = getDeviceToken()

        // URL and key are required while the token is optional; in this case onError runs at once
        // on the caller's thread.
        if (baseUrl.isEmpty() || apiKey.isEmpty()) {
            val msg = "API URL atau API Key belum diatur di aplikasi."
            log("❌ $msg")
            onError?.invoke(msg)
            return
        }

        // Bangun JSON body
        val jObj = JsonObject().apply {
            addProperty("event_id", eventId)
            addProperty("idempotency_key", idempotencyKey)
            addProperty("amount", amount)
            addProperty("source_package", sourcePackage)
            addProperty("source_app", sourceApp)
            addProperty("title", title)
            addProperty("text", rawText)
            // Joins title and text, so title "Bank" and text "Rp 10.000 in" give "Bank: Rp 10.000
            // in".
            addProperty("raw_notification", "$title: $rawText")
            // Set when this request is built, in epoch milliseconds.
            addProperty("received_at", System.currentTimeMillis())
        }

        val jsonMediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = jObj.toString().toRequestBody(jsonMediaType)

        val requestBuilder = Request.Builder()
            .url("$baseUrl/api/v1/payments")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("X-Api-Key", apiKey)

        if (deviceToken.isNotEmpty()) {
            requestBuilder.addHeader("Authorization", "Bearer $deviceToken")
        }

        log("📤 Mengirim payment Rp $amount dari $sourceApp ke $baseUrl/api/v1/payments ...")

        // Returns at once; onSuccess or onError runs later on an OkHttp worker thread, so callers
        // that update UI must switch threads themselves.
        client.newCall(requestBuilder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val errorMsg = "Gagal terhubung ke server: ${e.message}"
                log("❌ $errorMsg")
                onError?.invoke(errorMsg)
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read before the status check so the error branch can report the
                // server's text; a missing body becomes empty.
                val responseBody = response.body?.string() ?: ""
                // Any 2xx code counts as success, and the body of a success is not inspected.
                if (response.isSuccessful) {
                    log("✅ SUKSES! Pembayaran Rp $amount berhasil dicocokkan di server G QRIS.")
                    onSuccess?.invoke()
                } else {
                    val errorMsg = "Server merespons error [${response.code}]: $responseBody"
                    log("⚠️ $errorMsg")
                    onError?.invoke(errorMsg)
                }
            }
        })
    }

    /**
     * Mendaftarkan device ke backend G QRIS dan menyimpan token.
     */
    fun registerDevice(onComplete: (Boolean, String) -> Unit) {
        val baseUrl = getApiUrl()
        val apiKey = getApiKey()
        val name = getDeviceName()

        if (baseUrl.isEmpty() || apiKey.isEmpty()) {
            onComplete(false, "API URL dan API Key wajib diisi.")
            return
        }

        val jObj = JsonObject().apply {
            addProperty("name", name)
            // Built only from the device model, so "Model A 1" becomes "dev_model_a_1" and devices
            // of the same model send the same value.
            addProperty("device_uid", "dev_" + Build.MODEL.replace(" ", "_").lowercase())
            addProperty("android_version", Build.VERSION.RELEASE)
            addProperty("app_version", "1.0.0")
            addProperty("notification_listener_enabled", true)
        }

        val jsonMediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = jObj.toString().toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url("$baseUrl/api/v1/devices/register")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("X-Api-Key", apiKey)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onComplete(false, "Koneksi gagal: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    try {
                        // If the body cannot be read as a JSON object with a string token, the
                        // catch below still reports success but saves no token; a missing token
                        // likewise saves nothing.
                        val json = gson.fromJson(responseBody, JsonObject::class.java)
                        val token = json.get("token")?.asString ?: ""
                        if (token.isNotEmpty()) {
                            saveDeviceToken(token)
                        }
                        onComplete(true, "Device terhubung! Token tersimpan.")
                    } catch (e: Exception) {
                        onComplete(true, "Device terdaftar.")
                    }
                } else {
                    onComplete(false, "Gagal [${response.code}]: $responseBody")
                }
            }
        })
    }
}
