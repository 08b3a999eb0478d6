/*
 * Answers Flutter method calls on four channels, picking a branch by the constructor's kind value
 * and then by the method name. Every branch replies through the supplied MethodChannel.Result.
 * Most branches answer at once. The file-transfer calls hand the result to a DispatchTask on a new
 * thread, and a notification-permission request parks the result on the activity to be answered
 * later. Shared state lives on MainActivity: the pending launch URI, the parked permission result,
 * and the last-alert time and loudness used to quiet bursts of notifications. Every handler built
 * on one activity therefore sees the same values.
 */
package app.bridge

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import app.tasks.DispatchTask
import com.pctether.app.MainActivity
import com.pctether.app.R
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Method-call handler for the activity's native channels. It holds only a reference to the
 * [MainActivity]; shared state lives on the activity. [kind] selects the channel:
 * 0 = app, 1 = notifications, 2 = received files, anything else = gesture exclusion.
 */
class NativeBridgeHandler(val activity: MainActivity, val kind: Int) :
    MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Dispatch is two-level: kind picks the channel, then the method name picks the action;
        // unknown names answer notImplemented in every channel.
        when (kind) {
            0 -> {
                when (call.method) {
                    "consumeLaunch" -> {
                        // The URI is read, then cleared, so it is delivered at most once; a second
                        // call answers null until the activity stores a new one.
                        result.success(activity.pendingUri); activity.pendingUri = null
                    }

                    "isPinSupported" -> {
                        // Pinning through ShortcutManager exists only from API 26 (O); earlier
                        // devices, or a missing service, answer false.
                        val supported = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val mgr = activity.getSystemService(ShortcutManager::class.java)
                            mgr != null && mgr.isRequestPinShortcutSupported
                        } else false
                        result.success(supported)
                    }

                    "requestPin" -> {
                        // Missing arguments become empty strings; an empty id skips the whole pin
                        // attempt and the call answers false.
                        val id = call.argument<String>("id") ?: ""
                        val name = call.argument<String>("label") ?: ""
                        val token = call.argument<String>("token") ?: ""
                        val icon = call.argument<ByteArray>("icon")
                        var ok = false
                        if (id.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val mgr =
                                activity.getSystemService(ShortcutManager::class.java)
                            if (mgr != null && mgr.isRequestPinShortcutSupported) {
                                // A blank label becomes "PC app", used for both shortcut labels
                                // and the name query parameter.
                                val label = if (name.isBlank()) "PC app" else name
                                val t = if (token.isNotEmpty()) "&k=" + Uri.encode(token) else ""
                                val intent = Intent(activity, MainActivity::class.java).apply {
                                    action = Intent.ACTION_VIEW
                                    data = Uri.parse(
                                        "tether://app/${Uri.encode(id)}?name=${
                                            Uri.encode(label)
                                        }$t"
                                    )
                                    addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    )
                                }
                                // The shortcut id is derived from id, so pinning the same id again
                                // reuses the same shortcut id.
                                val shortcut =
                                    ShortcutInfo.Builder(
                                        activity, "tether-app:$id"
                                    ).setShortLabel(label).setLongLabel(label).setIcon(
                                        run {
                                            // Adaptive icon from the supplied image, else the launcher icon.
                                            var adaptive: Icon? = null
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon != null && icon.isNotEmpty()) {
                                                // Any exception while decoding or drawing is
                                                // swallowed and leaves adaptive null, so the
                                                // launcher icon is used instead.
                                                runCatching {
                                                    val src = BitmapFactory.decodeByteArray(
                                                        icon, 0, icon.size
                                                    )
                                                    // decodeByteArray returns null for bytes it cannot
                                                    // read, which also falls back to the launcher icon.
                                                    if (src != null) {
                                                        val size = 432
                                                        val out = Bitmap.createBitmap(
                                                            size, size, Bitmap.Config.ARGB_8888
                                                        )
                                                        val canvas = Canvas(out)
                                                        canvas.drawColor(
                                                            Color.parseColor(
                                                                "#14161B"
                                                            )
                                                        )
                                                        // Worked numbers: 432 × 0.27 = 116.64, so the image
                                                        // is scaled into the square from 116.64 to 315.36,
                                                        // about 199 px a side, centred on the filled
                                                        // background.
                                                        val inner =
                                                            (size * 0.27f)
                                                        canvas.drawBitmap(
                                                            src, null, RectF(
                                                                inner, inner, size - inner, size - inner
                                                            ), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                                                        )
                                                        // Only out is kept, so the decoded source is
                                                        // recycled once it has been drawn.
                                                        src.recycle(); adaptive = Icon.createWithAdaptiveBitmap(out)
                                                    }
                                                }
                                            }
                                            adaptive ?: Icon.createWithResource(
                                                activity, R.mipmap.ic_launcher
                                            )
                                        }).setIntent(intent).build()
                                // The helper's answer becomes the call's result; an exception from
                                // it answers false.
                                ok = try {
                                    NotificationHelper.requestPin(
                                        mgr, shortcut
                                    )
                                } catch (_: Exception) {
                                    false
                                }
                            }
                        }
                        result.success(ok)
                    }

                    "openAppSettings" -> {
                        // A failed launch is ignored; the call answers true either way.
                        try {
                            activity.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.packageName, null)
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (_: Exception) {
                        }
                        result.success(true)
                    }

                    "setScreenSecure" -> {
                        val secure = call.argument<Boolean>("secure") ?: false
                        // The runnable is posted to the UI thread and the call answers true at
                        // once, before it has run.
                        activity.runOnUiThread(
                            ControlRunnable(
                                activity, secure, 0
                            )
                        )
                        result.success(true)
                    }

                    else -> {
                        result.notImplemented()
                    }
                }
            }

            1 -> {
                when (call.method) {
                    "ensureChannels" -> {
                        // Channels are created on demand; the call always answers true.
                        activity.createNotificationChannels(); result.success(
                            true
                        )
                    }

                    "isEnabled" -> {
                        // A missing NotificationManager counts as disabled.
                        val en =
                            activity.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true
                        result.success(en)
                    }

                    "requestPermission" -> {
                        // Before API 33 (Tiramisu) there is no runtime prompt, so the code falls
                        // through and only reports the current state.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // Notifications are off: show the system prompt and keep the result to
                            // answer later. Only one prompt may be pending at a time.
                            val granted =
                                activity.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true
                            if (!granted) {
                                // A second request while one is parked answers false at once; the
                                // first result stays parked.
                                if (activity.pendingPermissionResult != null) {
                                    result.success(false); return
                                }
                                activity.pendingPermissionResult = result
                                // The branch returns without answering; the parked result is
                                // answered later, not here.
                                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4711)
                                return
                            }
                        }
                        // Reached below API 33, or when notifications are already enabled.
                        val en =
                            activity.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true
                        result.success(en)
                    }

                    "show" -> {
                        // A missing id becomes 0. The id is also the notification id and the
                        // PendingIntent request code for the tap and mute intents.
                        val nid = call.argument<Int>("id") ?: 0
                        val title = call.argument<String>("title") ?: ""
                        val body = call.argument<String>("body") ?: ""
                        val channel = call.argument<String>("channel") ?: "watch"
                        val tier = call.argument<String>("tier")
                        val app = call.argument<String>("app")
                        val hostNm = call.argument<String>("name")
                        val ruleId = call.argument<Int>("rule")
                        // Carried into the deep links of the tap and mute actions.
                        val nonce = call.argument<String>("nonce")
                        val timeoutMs = call.argument<Int>("timeoutMs")
                        val nm = activity.getSystemService(NotificationManager::class.java)
                        // The branch exits before creating channels or touching the suppression
                        // state, so a refused post leaves the quiet window unchanged.
                        if (nm == null || !nm.areNotificationsEnabled()) {
                            result.success(false); return
                        }
                        activity.createNotificationChannels()

                        // Priority classes, ordered so a HIGHER index is louder. An explicit tier
                        // maps directly; without one, channel "test" maps to alert.
                        val channelId = when {
                            // Examples: tier null and channel "test" gives tether.alert; tier
                            // "info" gives tether.info; an unknown tier such as "loud" gives
                            // tether.normal.
                            tier == "critical" -> "tether.critical"
                            tier == "alert" || (tier.isNullOrEmpty() && channel == "test") -> "tether.alert"
                            tier == "info" -> "tether.info"
                            else -> "tether.normal"
                        }
                        // Loudness per channel: critical 3, alert 2, normal 1, info 0.
                        val pri = when (channelId) {
                            "tether.critical" -> 3
                            "tether.alert" -> 2
                            "tether.normal" -> 1
                            else -> 0 // info
                        }

                        // Within 8 s of an equal or louder notification a new one is posted without
                        // alerting; critical always alerts.
                        val now = System.currentTimeMillis()
                        // Trace: an alert posts at t=0, storing index 2. A normal at t=5000 has
                        // 5000 < 8000 and 1 <= 2, so it is suppressed. A normal at t=9000 falls
                        // outside the window and alerts.
                        val suppress =
                            now - activity.lastTimestamp < 8000 && pri <= activity.selectedIndex && tier != "critical"
                        if (!suppress) {
                            // Only alerting posts move the window; suppressed ones leave the
                            // timestamp and index unchanged, so a steady burst cannot extend the
                            // quiet period.
                            activity.lastTimestamp = now; activity.selectedIndex = pri
                        }

                        // The nonce parameter is appended to both the tap link and the mute link.
                        val nonceParam =
                            if (nonce.isNullOrEmpty()) "" else "&n=" + Uri.encode(nonce)
                        val tap = Intent(activity, MainActivity::class.java).apply {
                            action = Intent.ACTION_VIEW
                            // Without app, the tap intent carries no data and only brings
                            // MainActivity forward.
                            if (!app.isNullOrEmpty()) {
                                val nm2 = hostNm ?: "PC app"
                            data = Uri.parse(
                                    "tether://app/${Uri.encode(app)}?name=${
                                        Uri.encode(nm2)
                                    }&kind=watch&nid=$nid$nonceParam"
                            )
                            }
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }
                        // With FLAG_UPDATE_CURRENT, a later post with the same nid and an equal
                        // intent reuses the existing PendingIntent and updates it instead of
                        // creating another.
                        val pi = PendingIntent.getActivity(
                            activity, nid, tap, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )

                        // From API 26 the channel sets the importance; below it, the builder sets
                        // PRIORITY_HIGH directly.
                        val builder =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.channelBuilder(activity, channelId)
                            else @Suppress("DEPRECATION") Notification.Builder(activity)
                                .setPriority(Notification.PRIORITY_HIGH)
                        builder.setSmallIcon(R.drawable.ic_stat_tether).setContentTitle(title)
                            .setContentText(body).setStyle(Notification.BigTextStyle().bigText(body))
                            .setContentIntent(pi).setAutoCancel(true)
                        // The timeout applies only when positive and on API 26 or later; otherwise
                        // the notification stays until tapped or cancelled.
                        if (timeoutMs != null && timeoutMs > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationHelper.setTimeout(
                                builder, timeoutMs
                            )

                        }
                        // Suppressed notifications join the group quietly; only the summary alerts for them.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // setOnlyAlertOnce keeps a re-post under the same nid from sounding
                            // again while it is still shown.
                            builder.setGroup("tether.alerts")
                                .setGroupAlertBehavior(if (suppress) Notification.GROUP_ALERT_SUMMARY else Notification.GROUP_ALERT_ALL)
                                .setOnlyAlertOnce(true)
                        }
                        val icon =
                            Icon.createWithResource(activity, R.drawable.ic_stat_tether)
                        if (!app.isNullOrEmpty()) {
                            // The Open action reuses the tap PendingIntent, so it opens the same
                            // deep link.
                            builder.addAction(Notification.Action.Builder(icon, "Open", pi).build())
                        }
                        // A Mute action is added only for a positive rule id.
                        if (ruleId != null && ruleId > 0) {
                            val muteIntent = Intent(activity, MainActivity::class.java).apply {
                                action = Intent.ACTION_VIEW
                                data = Uri.parse("tether://watch/mute?rule=$ruleId&nid=$nid$nonceParam")
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            }
                            // This uses the same request code nid as the tap intent, but its
                            // different data URI keeps the two PendingIntents distinct.
                            val mutePi = PendingIntent.getActivity(
                                activity, nid, muteIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            builder.addAction(Notification.Action.Builder(icon, "Mute", mutePi).build())
                        }
                        // The group summary is posted before every notify. An exception from
                        // either answers false.
                        val ok = try {
                            // Keep the group's summary posted.
                            activity.postGroupSummary(nm); nm.notify(nid, builder.build()); true
                        } catch (_: Exception) {
                            false
                        }
                        result.success(ok)
                    }

                    "cancel" -> {
                        (call.argument<Int>("id"))?.let {
                            // A missing id cancels nothing, but the call still answers true.
                            activity.getSystemService(NotificationManager::class.java)?.cancel(it)
                        }
                        result.success(true)
                    }

                    else -> result.notImplemented()
                }
            }

            2 -> {
                when (call.method) {
                    "saveToDownloads" -> {
                        val path = call.argument<String>("path") ?: ""
                        val name = call.argument<String>("name") ?: "file"
                        val mime = call.argument<String>("mime")
                        // The work runs on a new background thread. The result is handed to the
                        // task with the activity and is not answered here. A missing name becomes
                        // "file".
                        Thread(DispatchTask(DownloadsTask(activity, path, name, mime), activity, result, 2)).start()
                    }

                    "listReceived" -> {
                        // Listing and clearing (below) use the same task type, with the values 0
                        // and 1.
                        Thread(DispatchTask(ReceivedFilesTask(activity, 0), activity, result, 2)).start()
                    }

                    "notifyReceived" -> {
                        val nid = call.argument<Int>("id") ?: 0
                        val title = call.argument<String>("title") ?: ""
                        val body = call.argument<String>("body") ?: ""
                        val uri = call.argument<String>("uri") ?: ""
                        val mime = call.argument<String>("mime")
                        val nm = activity.getSystemService(NotificationManager::class.java)
                        var ok = false
                        // With notifications disabled or no manager, nothing is posted and the
                        // call answers false.
                        if (nm != null && nm.areNotificationsEnabled()) {
                            activity.createNotificationChannels()
                            val open = Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(Uri.parse(uri), mime
                                        ?: "*/*"); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            val pi = PendingIntent.getActivity(
                                activity, nid, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            // Below API 26 the builder uses PRIORITY_DEFAULT, quieter than the
                            // watch notifications above.
                            val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.receivedFileBuilder(
                                activity
                            ) else @Suppress("DEPRECATION") Notification.Builder(
                                activity
                            ).setPriority(Notification.PRIORITY_DEFAULT)
                            b.setSmallIcon(R.drawable.ic_stat_tether).setContentTitle(title)
                                .setContentText(body).setStyle(Notification.BigTextStyle().bigText(body))
                                .setContentIntent(pi).setAutoCancel(true)
                            try {
                                // A failed notify is swallowed, so ok stays false.
                                nm.notify(nid, b.build()); ok = true
                            } catch (_: Exception) {
                            }
                        }
                        result.success(ok)
                    }

                    "openReceived" -> {
                        val uri = call.argument<String>("uri") ?: ""
                        val mime = call.argument<String>("mime")
                        var ok = false
                        try {
                            val u = Uri.parse(uri)
                            val open = Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(
                                    u, mime ?: activity.contentResolver.getType(u) ?: "*/*"
                                )
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            // If no app can view the file, or the URI cannot be read, the
                            // exception is caught and the call answers false.
                            activity.startActivity(open)
                            ok = true
                        } catch (_: Exception) {
                        }
                        result.success(ok)
                    }

                    "clearReceived" -> {
                        Thread(DispatchTask(ReceivedFilesTask(activity, 1), activity, result, 2)).start()
                    }

                    else -> result.notImplemented()
                }
            }

            else -> {
                // This channel answers only setExclusionRects and getExclusionLimit; every other
                // name answers notImplemented.
                if (call.method == "setExclusionRects") {
                    // Each entry is [left, top, right, bottom]; malformed or empty rects are skipped.
                    // A missing or empty `rects` list clears the exclusions. Returns true once the
                    // rects are applied; false below API 29 or when no view is found.
                    val list = call.argument<List<*>>("rects")
                    var applied = false
                    // Gesture exclusion rects exist only from API 29 (Q), so older devices skip
                    // straight to answering false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Prefer the view found under the content view, then the content view,
                        // then the decor view.
                        val content = activity.findViewById<View>(android.R.id.content)
                        // The search starts under the content view; each fallback is used only
                        // when the step before found nothing.
                        val flutterView = content?.let { MainActivity.findFirstMatchingView(it) }
                        val view = flutterView
                            ?: content
                            ?: activity.window?.decorView
                        if (view != null) {
                            // Example: [0, 0, 48.7, 100] becomes Rect(0, 0, 48, 100) because toInt
                            // truncates. [10, 20, 5, 40] is dropped because right <= left, and a
                            // three-item entry is dropped by the size check.
                            val rects = (list ?: emptyList<Any?>()).mapNotNull {
                                val a = (it as? List<*>)?.takeIf { l -> l.size == 4 } ?: return@mapNotNull null
                                val l0 = (a[0] as? Number)?.toInt() ?: return@mapNotNull null
                                val t = (a[1] as? Number)?.toInt() ?: return@mapNotNull null
                                val r = (a[2] as? Number)?.toInt() ?: return@mapNotNull null
                                val b = (a[3] as? Number)?.toInt() ?: return@mapNotNull null
                                if (r <= l0 || b <= t) null else Rect(l0, t, r, b)
                            }
                            // Assigning the list replaces any earlier exclusions on that view; an
                            // exception leaves applied false.
                            runCatching {
                                view.systemGestureExclusionRects = rects; applied = true
                            }
                        }
                    }
                    result.success(applied)
                } else if (call.method == "getExclusionLimit") {
                    // Reports the SDK level, the density and, from API 29, the system-gesture and
                    // mandatory system-gesture insets of the view.
                    val out = HashMap<String, Any>()
                    val api = Build.VERSION.SDK_INT
                    // sdkInt, density and supported are always present, so the caller gets an
                    // answer even below API 29.
                    out["sdkInt"] = api
                    out["density"] = activity.resources.displayMetrics.density.toDouble()
                    out["supported"] = api >= Build.VERSION_CODES.Q

                    if (api >= Build.VERSION_CODES.Q) {
                        val content = activity.findViewById<View>(android.R.id.content)
                        val flutterView = content?.let { MainActivity.findFirstMatchingView(it) }
                        val view = flutterView
                            ?: content
                            ?: activity.window?.decorView
                        // rootWindowInsets is null while the view is not attached, and then
                        // insetsRead is left out of the map.
                        val wi = view?.rootWindowInsets
                        if (wi != null) {
                            out["insetsRead"] = true
                            // From API 30 (R) the insets are read by type; on API 29 the older
                            // per-kind properties are used. Both paths fill the same two prefixes.
                            if (api >= Build.VERSION_CODES.R) {
                                MainActivity.putInsetsInto(
                                    out,
                                    "gesture",
                                    wi.getInsets(WindowInsets.Type.systemGestures())
                                )
                                MainActivity.putInsetsInto(
                                    out,
                                    "mandatory",
                                    wi.getInsets(WindowInsets.Type.mandatorySystemGestures())
                                )
                            } else {
                                MainActivity.putInsetsInto(out, "gesture", wi.systemGestureInsets)
                                MainActivity.putInsetsInto(
                                    out,
                                    "mandatory",
                                    wi.mandatorySystemGestureInsets
                                )
                            }
                        }
                    }
                    // The map is answered whether or not any insets were read.
                    result.success(out)
                } else {
                    result.notImplemented()
                }
            }
        }
    }
}
