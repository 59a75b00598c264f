package com.cyririo.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Fluent explicit Intent: each putExtra returns the builder, build() returns the Intent.
 */
public class IntentBuilder {

    private final Intent intent;

    public IntentBuilder(Context context, Class<?> target) {
        intent = new Intent(context, target);
    }

    public IntentBuilder putExtra(String name, int value) {
        intent.putExtra(name, value);
        return this;
    }

    public IntentBuilder putExtra(String name, Parcelable value) {
        intent.putExtra(name, value);
        return this;
    }

    public IntentBuilder putExtra(String name, Serializable value) {
        intent.putExtra(name, value);
        return this;
    }

    public Intent build() {
        return intent;
    }
}
