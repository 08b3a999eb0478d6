/*
 * run passes value unchanged to success, so each run answers the call once. The task must be run a
 * single time, since a Result accepts only one reply.
 */
package ui;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a method call with a value computed on another thread, once it runs on the UI thread.
 */
public final class UiTask implements Runnable {
    public final MethodChannel.Result handler;
    public final int kind;
    public final Object value;

    public UiTask(MethodChannel.Result handler, int kind, Object value) {
        this.handler = handler;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        this.handler.success(this.value);
    }
}
