/*
 * Limits how often ads appear, using one shared timestamp. canShowAd allows an ad once at least
 * 9000 ms have passed since lastAdTimeMillis, and never when skipAd is true. Callers record a
 * shown ad with updateAdTime.
 */
package com.taltato.quranonline_1;

import android.util.Log;

public abstract class AdTimeManager {
    public static long lastAdTimeMillis = 0;

    public static boolean canShowAd(boolean skipAd) {
        if (skipAd) {
            Log.d("AdTimeManager", "تم منع الإعلان بسبب skipAd=true");
            return false;
        }
        long now = System.currentTimeMillis();
        // When the timestamp is 0, the difference is the whole clock value, so an ad is allowed.
        // startAdTimer sets the timestamp only in that case, which delays the first ad by 9 s.
        boolean canShow = now - lastAdTimeMillis >= 9000;
        Log.d("AdTimeManager", "هل يمكن عرض الإعلان؟ " + canShow + "، فرق الوقت=" + (now - lastAdTimeMillis));
        return canShow;
    }

    public static void updateAdTime() {
        lastAdTimeMillis = System.currentTimeMillis();
        Log.d("AdTimeManager", "تم تحديث وقت الإعلان إلى: " + lastAdTimeMillis);
    }

    // إعادة تعيين مؤقت الإعلانات
    public static void resetAdTimer() {
        lastAdTimeMillis = 0;
        Log.d("AdTimeManager", "تم إعادة تعيين مؤقت الإعلانات");
    }

    public static void startAdTimer() {
        if (lastAdTimeMillis == 0) {
            lastAdTimeMillis = System.currentTimeMillis();
            Log.d("AdTimeManager", "تم بدء مؤقت الإعلانات في: " + lastAdTimeMillis);
        }
    }
}
