/*
 * Connects process lifecycle events to FcmMessageService: ON_START calls onMoveToForeground,
 * ON_STOP calls onMoveToBackground, and every other event is ignored. Calls made for ON_ANY return
 * at once. When a logger is supplied, it must approve each call by method name before the method
 * runs.
 */
package com.belvidex.FitnessFactory.fcm;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class FcmMessageService_LifecycleAdapter implements GeneratedAdapter {
    final FcmMessageService mReceiver;

    FcmMessageService_LifecycleAdapter(FcmMessageService receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                mReceiver.onMoveToForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP && (!hasLogger || logger.approveCall("onMoveToBackground", 1))) {
            mReceiver.onMoveToBackground();
        }
    }
}
