// Stand-in for the Fabric SDK entry point: starts the given kits, which here only log through
// android.util.Log, so there is nothing to start beyond noting them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "Kits for " + context.getPackageName() + ": " + Arrays.toString(kits));
    }
}
