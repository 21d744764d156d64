/*
 * Routes process lifecycle events to HMSMessageService: ON_START calls onMoveToForeground, ON_STOP
 * calls onMoveToBackground, and all other events are ignored.
 */
package com.belvidex.FitnessFactory.hms;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class HMSMessageService_LifecycleAdapter implements GeneratedAdapter {
    final HMSMessageService mReceiver;

    HMSMessageService_LifecycleAdapter(HMSMessageService receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The receiver has no any-event handlers, so the any-event pass does nothing.
        if (onAny) {
            return;
        }

        if (event == Lifecycle.Event.ON_START) {
            // With a logger present, the method runs only if the logger approves its name for call
            // type 1. Without a logger, it is called directly.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                this.mReceiver.onMoveToForeground();
            }

            return;
        }

        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                this.mReceiver.onMoveToBackground();
            }

            return;
        }
    }
}
