/*
 * The notification listener that MainActivity asks access for. Once the user enables it, Android
 * hands it every notification posted; those of other apps whose title or text holds an amount
 * such as "Rp 1.222" go to the server through BridgeApiClient.sendPaymentEvent.
 */
package id.zaldarex.bridge

import android.app.Notification
import android.content.pm.PackageManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class PaymentNotificationListener : NotificationListenerService() {

    override fun onCreate() {
        super.onCreate()
        // The service can run while no activity has, so it prepares the client itself.
        BridgeApiClient.init(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
        // "Rp", an optional space, then digits with dots between thousands: "Rp 1.222" is 1222.
        val amount = AMOUNT.find("$title\n$text")?.groupValues?.get(1)?.replace(".", "")?.toLongOrNull() ?: return
        val sourceApp = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            sbn.packageName
        }
        BridgeApiClient.sendPaymentEvent(
            "evt_" + java.util.UUID.randomUUID().toString(),
            // The same posted notification always gives the same key, so the server records it once.
            "idem_" + sbn.key + "_" + sbn.postTime,
            amount,
            sbn.packageName,
            sourceApp,
            title,
            text
        )
    }

    private companion object {
        val AMOUNT = Regex("""Rp ?(\d{1,3}(?:\.\d{3})+|\d+)""")
    }
}
