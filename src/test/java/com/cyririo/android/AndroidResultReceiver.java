package com.cyririo.android;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * The host's ResultReceiver: Robolectric's own shadow calls onReceiveResult on the sender's thread;
 * this one lets Android's own code run, which posts the result to the receiver's Handler, as the
 * app's services rely on (results reach the screens on the main thread).
 */
@Implements(ResultReceiver.class)
public class AndroidResultReceiver {
}
