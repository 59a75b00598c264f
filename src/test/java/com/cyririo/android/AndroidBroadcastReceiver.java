package com.cyririo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host's BroadcastReceiver: Robolectric hands an ordered broadcast's result to the receiver when
 * the broadcast is sent, and runs onReceive later. Two ordered broadcasts sent to one receiver before
 * the first is delivered thus both finish the second's result ("Broadcast already finished"). This
 * one gives each delivery its own broadcast's result, in the order sent, as Android does.
 */
@Implements(BroadcastReceiver.class)
public class AndroidBroadcastReceiver extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver real;

    /** The ordered broadcasts' results handed over and not yet delivered, oldest first. */
    private final ArrayDeque<BroadcastReceiver.PendingResult> ordered = new ArrayDeque<>();

    @Implementation
    protected void setPendingResult(BroadcastReceiver.PendingResult result) {
        if (result != null && flag(result, "mOrderedHint")) {
            ordered.add(result);
        }
        set(result);
    }

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        BroadcastReceiver.PendingResult current = real.getPendingResult();
        // A result handed over just now for a plain broadcast stays; else this is the oldest ordered one.
        boolean plain = current != null && !flag(current, "mOrderedHint") && !isFinished(current);
        if (!plain && !ordered.isEmpty()) {
            set(ordered.poll());
        }
        super.onReceive(context, intent, abort);
    }

    private static boolean isFinished(BroadcastReceiver.PendingResult result) {
        return ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().isDone();
    }

    private void set(BroadcastReceiver.PendingResult result) {
        try {
            Field field = BroadcastReceiver.class.getDeclaredField("mPendingResult");
            field.setAccessible(true);
            field.set(real, result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean flag(BroadcastReceiver.PendingResult result, String name) {
        try {
            Field field = BroadcastReceiver.PendingResult.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
