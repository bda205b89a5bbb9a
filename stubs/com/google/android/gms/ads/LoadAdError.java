// Stand-in for the Google Mobile Ads SDK's load error. With no ad server, every load ends in
// NO_FILL.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }

    /** Answers a load as the SDK would, later on the main thread: here always with no fill. */
    public static void postNoFill(Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailed(new LoadAdError("No fill (no ad server)")));
    }

    public interface Callback {
        void onFailed(LoadAdError error);
    }
}
