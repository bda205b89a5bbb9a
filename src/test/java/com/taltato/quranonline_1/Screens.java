package com.taltato.quranonline_1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.ump.UserMessagingPlatform;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts screens as the app does and waits for the main thread, for the tests. */
final class Screens {
    private Screens() {
    }

    /** The ad state is static; each test starts from a fresh install's. */
    static void resetAds() {
        AdManager.interstitialAd = null;
        AdManager.interstitialAttempts = 0;
        AdTimeManager.lastAdTimeMillis = 0;
        UserMessagingPlatform.setConsentForTest(3, null);
    }

    static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller;
    }

    static LanguageActivity startLanguage() {
        return start(LanguageActivity.class, null).get();
    }

    /** Clicks the view and returns the intent of the activity that the click started. */
    static Intent click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent that the start screen's button starts. */
    static Intent fromStartScreen(int buttonId) {
        return click(startLanguage(), buttonId);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, while background work (unzipping) goes on. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
