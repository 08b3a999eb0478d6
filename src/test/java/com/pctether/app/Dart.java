/*
 * Acts as the Dart side of MainActivity's Flutter engine for tests and for Start. launch starts
 * the activity from an optional link, send posts a MethodCall on a channel and returns a Reply at
 * once, and call waits on that Reply. A Reply is filled through the MethodChannel.Result
 * callbacks, which can arrive on another thread or only once the main looper runs, so done() and
 * await() idle the main looper before checking.
 */
package com.pctether.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import mediaprovider.MediaProvider;

import org.robolectric.Robolectric;

/** Plays the Dart side: sends a call to a channel of MainActivity's engine and waits for the reply. */
public final class Dart {
    /**
     * Stands for notImplemented() in a reply, so callers can compare it with the value returned by
     * call.
     */
    public static final Object NOT_IMPLEMENTED = "notImplemented";
    /**
     * Returned by await when no answer came in time, so a missing reply shows as a value instead
     * of blocking.
     */
    public static final Object NO_REPLY = "no reply";

    /** A reply to come; replies answered from another thread arrive through the main looper. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Volatile, because the callbacks may run on another thread while the test thread polls
         * these fields.
         */
        private volatile boolean done;
        private volatile Object value;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void notImplemented() {
            value = NOT_IMPLEMENTED;
            done = true;
        }

        public boolean done() {
            // Idles the main looper first, so a reply already posted there is delivered before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            return done;
        }

        /** The reply, or NO_REPLY when none came within 10 s. */
        public Object await() throws InterruptedException {
            // Up to 2000 rounds with a 5 ms sleep make the 10 s limit. Each round idles the main
            // looper and sleeps only while the reply is still missing.
            for (int i = 0; i < 2000 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!done) {
                    Thread.sleep(5);
                }
            }
            return done ? value : NO_REPLY;
        }
    }

    /** Registers the system's media provider and starts MainActivity from a VIEW intent on link (none when null). */
    public static MainActivity launch(String link) {
        // The provider is registered under the authority "media" before the activity starts.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        // setup() takes the activity through create, start and resume, so its engine and channels
        // exist when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static Reply send(MainActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    public static Object call(MainActivity activity, String channel, String method, Object arguments) throws InterruptedException {
        return send(activity, channel, method, arguments).await();
    }
}
