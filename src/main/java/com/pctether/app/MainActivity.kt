package com.pctether.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Insets
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import app.bridge.NativeBridgeHandler
import app.bridge.NotificationHelper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The app's only activity: hosts the Flutter UI and serves its four native method channels. The
 * state that [NativeBridgeHandler] shares across calls lives here.
 */
class MainActivity : FlutterActivity() {
    /** The tether:// link of the intent that launched or last reached the activity. */
    @JvmField var pendingUri: String? = null

    /** The requestPermission call that waits for the system prompt's answer. */
    @JvmField var pendingPermissionResult: MethodChannel.Result? = null

    /** When the last alerting notification was posted, and its loudness. */
    @JvmField var lastTimestamp = 0L
    @JvmField var selectedIndex = 0

    /** Relative path of received files, under the shared storage. */
    @JvmField val downloadFolder = Environment.DIRECTORY_DOWNLOADS + "/Tether"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Intents without data or with another scheme leave pendingUri as it was.
        takeLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the launching one.
        setIntent(intent)
        takeLink(intent)
    }

    private fun takeLink(intent: Intent?) {
        val data = intent?.data
        if (data?.scheme == "tether") pendingUri = data.toString()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Kinds follow the list index: tether/app 0, notifications 1, files 2, gestures 3.
        // Reordering CHANNELS changes which kind each channel gets.
        CHANNELS.forEachIndexed { kind, name ->
            MethodChannel(flutterEngine.dartExecutor, name).setMethodCallHandler(NativeBridgeHandler(this, kind))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only answers to the request made with code 4711 are handled; the notifications test sees
        // that code on the POST_NOTIFICATIONS request.
        if (requestCode != 4711) return
        // With no call waiting, a late or repeated result is dropped.
        val result = pendingPermissionResult ?: return
        // Cleared before answering, so the Result is replied to once and a new request can wait.
        pendingPermissionResult = null
        // An empty grantResults answers false instead of failing on index 0.
        result.success(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    fun createNotificationChannels() {
        // Channels exist only from API 26; below it this returns without effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Importance falls from HIGH to MIN across critical, alert, normal and info, the order the
        // notifications test checks.
        nm.createNotificationChannels(
            listOf(
                NotificationChannel("tether.critical", "Critical", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel("tether.alert", "Alerts", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel("tether.normal", "Normal", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("tether.info", "Info", NotificationManager.IMPORTANCE_MIN),
                NotificationChannel(RECEIVED_CHANNEL, "Received files", NotificationManager.IMPORTANCE_DEFAULT),
            )
        )
    }

    /** Posts the summary of the tether.alerts group, which alerts for the quiet members. */
    fun postGroupSummary(nm: NotificationManager) {
        // Below API 26 the builder without a channel is used, hence the suppressed deprecation.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.channelBuilder(this, "tether.alert")
        else @Suppress("DEPRECATION") Notification.Builder(this)
        // Posting under the fixed SUMMARY_ID replaces the previous summary instead of adding one
        // per call.
        nm.notify(
            SUMMARY_ID,
            builder.setSmallIcon(R.drawable.ic_stat_tether).setContentTitle("Tether").setGroup("tether.alerts")
                .setGroupSummary(true).setAutoCancel(true).build()
        )
    }

    companion object {
        /** The channels in the order of NativeBridgeHandler's kinds. */
        val CHANNELS = listOf("tether/app", "tether/notifications", "tether/files", "tether/gestures")
        const val RECEIVED_CHANNEL = "tether.received"
        /**
         * Int.MAX_VALUE keeps the summary's id apart from the small ids that notifications are
         * posted with in the tests.
         */
        const val SUMMARY_ID = Int.MAX_VALUE

        /** The first FlutterView in the tree under [view], depth first. */
        fun findFirstMatchingView(view: View): View? {
            if (view is FlutterView) return view
            if (view is ViewGroup) {
                // Children are searched in index order, so a match deep in an earlier child wins
                // over one in a later child.
                for (i in 0 until view.childCount) findFirstMatchingView(view.getChildAt(i))?.let { return it }
            }
            return null
        }

        /**
         * Writes four Int entries named prefix plus side; prefix gesture gives gestureLeft,
         * gestureTop, gestureRight and gestureBottom. Existing values under those keys are
         * overwritten.
         */
        fun putInsetsInto(map: MutableMap<String, Any>, prefix: String, insets: Insets) {
            map[prefix + "Left"] = insets.left
            map[prefix + "Top"] = insets.top
            map[prefix + "Right"] = insets.right
            map[prefix + "Bottom"] = insets.bottom
        }
    }
}
