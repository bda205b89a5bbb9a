/*
 * Robolectric tests of the start screen: which activity the launcher resolves, what each language,
 * game, store, list and link button starts, how consent and the banner and native ad containers
 * behave, and when an interstitial is shown. Every test first calls Screens.resetAds, because
 * AdManager and AdTimeManager keep static fields that would otherwise carry over from one test to
 * the next. Many tests build the screen with Screens.startLanguage, click a view with
 * Screens.click and inspect the Intent that Robolectric recorded, without running the target
 * screen. The leaveWith helper fixes the loaded ad and the last-ad time before a click, so one
 * test can walk through each interstitial case.
 */
package com.taltato.quranonline_1;

import static com.taltato.quranonline_1.Screens.click;
import static com.taltato.quranonline_1.Screens.idle;
import static com.taltato.quranonline_1.Screens.startLanguage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.UserMessagingPlatform;
import com.taltato.quranonline_1.geschichten.Sprechen001Liste;
import com.taltato.quranonline_1.geschichten.Sprechen002Liste;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {
    /**
     * Runs before each test, so the static ad fields and the consent hook start from the values
     * resetAds sets, whatever an earlier test left behind.
     */
    @Before
    public void freshInstall() {
        Screens.resetAds();
    }

    @Test
    public void launcherIntentStartsLanguageActivityWithItsButtons() {
        // Builds the intent that the home screen sends; setPackage limits the query to this app's
        // manifest, so get(0) is this app's launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving through the package manager checks the manifest's MAIN/LAUNCHER filter, not
        // merely that LanguageActivity can be built.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        assertEquals(LanguageActivity.class.getName(), info.activityInfo.name);
        // setup() runs create, start, resume and visible, so the layout is inflated before its
        // buttons are counted.
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class, launcher).setup().get();
        // countButtons recurses through the whole content tree, so adding or removing any button
        // on the start screen changes this 22.
        assertEquals(22, countButtons(activity.findViewById(android.R.id.content)));
        assertEquals("Koran auf Deutsch", ((Button) activity.findViewById(R.id.deutsch_language)).getText().toString());
    }

    @Test
    public void languageButtonsStartTheirScreenWithBothTextsTheFirstReciterAndTheLocale() throws Exception {
        // A fresh screen is started for each option because the click also changes that activity's
        // locale, which is checked at the end of the loop.
        for (LanguageActivity.LanguageOption option : LanguageActivity.LanguageOption.values()) {
            LanguageActivity activity = startLanguage();
            Intent intent = click(activity, option.buttonId);
            assertEquals(option.targetActivity.getName(), intent.getComponent().getClassName());
            // rawText reads the same resource from the source tree and joins its lines with no
            // separator, so the extra must equal the file with its line breaks removed.
            Language language = intent.getParcelableExtra(LanguageActivity.LANGUAGE);
            assertEquals(option.langCode, language.getLanguageCode());
            assertEquals(rawText(activity, option.surasResId), language.getSurasNamesJson());
            String reciters = rawText(activity, option.recitersResId);
            assertEquals(reciters, language.getRecitersJson());
            Reciter reciter = intent.getParcelableExtra("RECITER");
            // For AR_ALL no RECITER extra is expected; for every other option it must match the
            // first object of the reciters array by name and suras.
            if (option == LanguageActivity.LanguageOption.AR_ALL) {
                assertNull(reciter);
            } else {
                JSONObject first = new JSONObject(reciters).getJSONArray("reciters").getJSONObject(0);
                assertEquals(first.getString("name"), reciter.getName());
                assertEquals(first.getString("suras"), reciter.getSuras());
            }
            // The click is expected to switch the activity's configuration locale to the option's
            // code, for example de for the German button.
            assertEquals(option.langCode, activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        }
    }

    @Test
    public void gameWordGameStoreAndListButtonsStartTheirActivities() {
        // LinkedHashMap keeps the insertion order, so the buttons are clicked in the listed order;
        // one activity serves all clicks because click reads the next intent that each click
        // records.
        Map<Integer, Class<?>> targets = new LinkedHashMap<>();
        targets.put(R.id.Wortspielbutten001, Wortspiel001.class);
        targets.put(R.id.Wortspielbutten002, Wortspiel002.class);
        targets.put(R.id.Wortspielbutten003, Wortspiel003.class);
        targets.put(R.id.Wortspielbutten004, Wortspiel004.class);
        targets.put(R.id.airplanegamebutten, Airplanegame.class);
        targets.put(R.id.blockpuzzlegamebutten, Blockpuzzlegame.class);
        targets.put(R.id.gamexobutten, Gamexo.class);
        targets.put(R.id.storebutten001, Store001.class);
        targets.put(R.id.storebutten002, Store002.class);
        targets.put(R.id.quran_text, Sprechen001Liste.class);
        targets.put(R.id.adhkar_text, Sprechen002Liste.class);
        LanguageActivity activity = startLanguage();
        for (Map.Entry<Integer, Class<?>> target : targets.entrySet()) {
            assertEquals(target.getValue().getName(), click(activity, target.getKey()).getComponent().getClassName());
        }
    }

    @Test
    public void linkButtonsViewTheirLinksWhereAnAppOpensThemAndShareSendsTheShareText() {
        LanguageActivity activity = startLanguage();
        // Before any handler is registered, Robolectric's package manager resolves no ACTION_VIEW,
        // and the button is then expected to start nothing, so click returns null.
        assertNull("no app opens the link: nothing starts", click(activity, R.id.orvsi));
        Map<Integer, String> links = new LinkedHashMap<>();
        links.put(R.id.aktilsersn, "https://play.google.com/store/apps/details?id=com.example.quranonline");
        links.put(R.id.orvsi, "https://developer.example/privacy-policy");
        links.put(R.id.app_hier_stor, "https://play.google.com/store/apps/developer?id=Example+Developer");
        for (Map.Entry<Integer, String> link : links.entrySet()) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getValue()));
            // A fake browser ResolveInfo is registered for exactly this VIEW intent, so only this
            // URL resolves and the click is expected to start the view intent.
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser.example";
            browser.activityInfo.name = "Browser";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
            Intent started = click(activity, link.getKey());
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link.getValue(), started.getDataString());
        }
        // Share goes through a chooser: the SEND intent is nested in EXTRA_INTENT and must carry
        // the app's share string as EXTRA_TEXT.
        Intent chooser = click(activity, R.id.sher);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.url_sher_masg_inf), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void consentNotRequiredHidesTheOverlayAndRequestsAdsWhoseFailedLoadsHideTheirContainers() {
        // create() alone stops before start and resume, so the loading overlay is checked while it
        // is still shown.
        ActivityController<LanguageActivity> controller = Robolectric.buildActivity(LanguageActivity.class).create();
        LanguageActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingScreen).getVisibility());
        // Completing the lifecycle and idling the main looper lets the consent callback run; with
        // the status that resetAds sets, the overlay must then be gone.
        controller.start().resume().visible();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.loadingScreen).getVisibility());
        FrameLayout banner = activity.findViewById(R.id.adViewParent);
        // The banner container is expected to hold two children, the second an AdView; the test
        // name treats the ad loads as failed, and a failed load must leave the container and the
        // native template GONE.
        assertEquals("banners of the start and of the consent", 2, banner.getChildCount());
        assertTrue(banner.getChildAt(1) instanceof AdView);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nativeAdTemplate).getVisibility());
    }

    @Test
    public void consentRequiredShowsTheFormWhenThereIsOneAndElseHidesTheOverlay() {
        // Status 2 with no form: no form is shown, and the overlay must still be hidden.
        UserMessagingPlatform.setConsentForTest(2, null);
        assertEquals(View.GONE, startLanguage().findViewById(R.id.loadingScreen).getVisibility());

        // A one-element array lets the lambda count calls, because a local captured by a lambda
        // must be effectively final.
        int[] shown = {0};
        // The form hook counts its call and then dismisses the form at once with a null error, as
        // a user closing the form would.
        UserMessagingPlatform.setConsentForTest(2, (activity, listener) -> {
            shown[0]++;
            listener.onConsentFormDismissed(null);
        });
        LanguageActivity activity = startLanguage();
        // Exactly one form is shown for each start, and its dismissal must hide the overlay and
        // the native template.
        assertEquals(1, shown[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.loadingScreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nativeAdTemplate).getVisibility());
    }

    @Test
    public void backFinishesTheAppWithoutAnAd() {
        // RecordingAd counts show calls and needs no network.
        RecordingAd ad = new RecordingAd();
        ActivityController<LanguageActivity> controller = Screens.start(LanguageActivity.class, null);
        // The ad is installed after start, and lastAdTimeMillis 1 puts the last ad far in the
        // past, so the time gate alone would let the ad through; only the back rule can prevent
        // it.
        AdManager.interstitialAd = ad;
        AdTimeManager.lastAdTimeMillis = 1;
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        // The activity is paused, as on a real leave, before shown is checked, so a show on pause
        // would also be caught.
        controller.pause();
        assertTrue(controller.get().isFinishing());
        assertEquals(0, ad.shown);
    }

    @Test
    public void leavingForAnotherScreenShowsALoadedAdOnlyForButtonsWithAdsAndPastTheGate() {
        // button with ads, ad loaded, gate open: shown, and the gate starts again
        assertEquals(1, leaveWith(R.id.deutsch_language, true, System.currentTimeMillis() - 10000));
        // Showing restarts the gate: lastAdTimeMillis is expected to be set to roughly now, inside
        // the 9000 ms window.
        assertTrue(System.currentTimeMillis() - AdTimeManager.lastAdTimeMillis < 9000);
        // button without ads
        assertEquals(0, leaveWith(R.id.arabic_language_all, true, System.currentTimeMillis() - 10000));
        // gate closed: a click on a fresh start begins the 9 s
        assertEquals(0, leaveWith(R.id.deutsch_language, true, 0));
        // nothing loaded: a load is requested instead
        assertEquals(0, leaveWith(R.id.deutsch_language, false, System.currentTimeMillis() - 10000));
        // Only the case with no ad requests a load; leaveWith zeroes interstitialAttempts after
        // the screen's own start, so 1 counts just that click's request.
        assertEquals(1, AdManager.interstitialAttempts);
    }

    /**
     * Sets the ad state after the screen has started, so whatever startup loaded or set is
     * overwritten, then returns how often the recording ad was shown. When loaded is false the ad
     * is never installed, so the result is always 0 and only interstitialAttempts shows what
     * happened.
     */
    private int leaveWith(int buttonId, boolean loaded, long lastAdTime) {
        ActivityController<LanguageActivity> controller = Screens.start(LanguageActivity.class, null);
        AdManager.interstitialAttempts = 0;
        RecordingAd ad = new RecordingAd();
        AdManager.interstitialAd = loaded ? ad : null;
        AdTimeManager.lastAdTimeMillis = lastAdTime;
        click(controller.get(), buttonId);
        controller.pause();
        // Idling lets any work posted by the click or the pause run before shown is read.
        idle();
        return ad.shown;
    }

    @Test
    public void interstitialLoadsStopAfterThreeFailures() {
        Activity activity = startLanguage();
        // The counter is zeroed after the screen's own loads; four requests, with the looper idled
        // between them so each can fail, must leave it at three and nothing loaded.
        AdManager.interstitialAttempts = 0;
        for (int i = 0; i < 4; i++) {
            AdManager.loadInterstitialAd(activity);
            idle();
        }
        assertEquals(3, AdManager.interstitialAttempts);
        assertFalse(AdManager.isInterstitialLoaded());
    }

    @Test
    public void adTimeGateOpensNineSecondsAfterTheLastAdAndTheTimerStartsOnlyWhenUnset() {
        // With lastAdTimeMillis 0 from resetAds, the gate answers false when passed true and true
        // when passed false.
        assertFalse(AdTimeManager.canShowAd(true));
        assertTrue(AdTimeManager.canShowAd(false));
        AdTimeManager.updateAdTime();
        assertFalse(AdTimeManager.canShowAd(false));
        // Exactly 9000 ms back is enough, so the gate opens at nine seconds, not after them.
        AdTimeManager.lastAdTimeMillis = System.currentTimeMillis() - 9000;
        assertTrue(AdTimeManager.canShowAd(false));
        // A time that is already set, here 5, is left alone by startAdTimer; only after
        // resetAdTimer unsets it does startAdTimer write the current time.
        AdTimeManager.lastAdTimeMillis = 5;
        AdTimeManager.startAdTimer();
        assertEquals(5, AdTimeManager.lastAdTimeMillis);
        AdTimeManager.resetAdTimer();
        AdTimeManager.startAdTimer();
        assertTrue(System.currentTimeMillis() - AdTimeManager.lastAdTimeMillis < 1000);
    }

    /**
     * Reads a raw resource's JSON straight from the source tree by its entry name plus .json; the
     * relative path requires the working directory to be the module root, and the lines are joined
     * with no separator.
     */
    private static String rawText(Activity activity, int resId) throws Exception {
        Path file = Path.of("src/main/res/raw", activity.getResources().getResourceEntryName(resId) + ".json");
        return String.join("", Files.readAllLines(file));
    }

    /**
     * Counts Buttons depth first; the loop runs only for a ViewGroup, so a leaf contributes just 1
     * or 0.
     */
    private static int countButtons(View view) {
        int count = view instanceof Button ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += countButtons(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    /**
     * An InterstitialAd that only counts show calls; setFullScreenContentCallback does nothing, so
     * no dismiss or failure callback ever reaches the app.
     */
    static class RecordingAd extends InterstitialAd {
        int shown;

        @Override
        public void show(Activity activity) {
            shown++;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        }
    }
}
