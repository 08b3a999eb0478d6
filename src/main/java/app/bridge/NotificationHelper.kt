/*
 * Each method wraps one platform call. requestPin passes no result callback and returns the
 * manager's Boolean, and setTimeout widens milliseconds to a long.
 */
package app.bridge

import android.app.Activity
import android.app.Notification
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import com.pctether.app.MainActivity

/** The API 26 calls of [NativeBridgeHandler], kept out of it so that it still loads on older releases. */
object NotificationHelper {
    fun requestPin(mgr: ShortcutManager, shortcut: ShortcutInfo): Boolean = mgr.requestPinShortcut(shortcut, null)

    fun channelBuilder(activity: Activity, id: String) = Notification.Builder(activity, id)

    fun setTimeout(builder: Notification.Builder, ms: Int) {
        builder.setTimeoutAfter(ms.toLong())
    }

    /**
     * Binds the builder to RECEIVED_CHANNEL, which createNotificationChannels registers with
     * default importance.
     */
    fun receivedFileBuilder(activity: Activity) = Notification.Builder(activity, MainActivity.RECEIVED_CHANNEL)
}
