/*
 * Shows a menu of buttons that open language-specific sura and reciter screens, games, stores,
 * story lists, external links and a share sheet, and decides when an interstitial ad may appear.
 * Every click goes through setupButton, which records in skipAd whether that button allows an ad
 * and starts the ad timer before running its action. When the screen is left, onPause either marks
 * a move to the background or calls tryShowAd. onResume clears the back-press flag and then either
 * consumes that mark or preloads an interstitial.
 */
package com.taltato.quranonline_1;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.taltato.quranonline_1.geschichten.Sprechen001Liste;
import com.taltato.quranonline_1.geschichten.Sprechen002Liste;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageActivity extends AppCompatActivity {

    /**
     * Intent extra key for the Language parcel. RecitersActivity reads it back with the same key.
     */
    public static final String LANGUAGE = "LANGUAGE";
    private static final String TAG = "LanguageActivity";

    /**
     * Set by the back callback so that onPause does not try an ad while the app is exiting.
     * onResume resets it.
     */
    private boolean isBackPressed = false;
    /**
     * Set in onPause when the process has left the foreground, and cleared again in onResume or
     * tryShowAd.
     */
    private boolean wasInBackground = false;
    /**
     * Rewritten on every button click from that button's ad flag. While it is true, tryShowAd
     * returns without showing or loading anything.
     */
    private boolean skipAd = false;

    /**
     * Each constant binds a button id to a locale code, a pair of raw JSON resources, the activity
     * to open, and whether the click allows an interstitial. Only DE allows an interstitial.
     */
    public enum LanguageOption {
        AR_ALL(R.id.arabic_language_all, "ar", R.raw.ar_suras_names, R.raw.ar_reciters, RecitersActivity.class, false),
        AR_ABD(R.id.ar_abd_reciters_butn, "ar", R.raw.ar_abd_suras_names, R.raw.ar_abd_reciters, SurasActivity.class, false),
        AR_AIMAN(R.id.arabic_language_aiman, "ar", R.raw.ar_le_suras_names, R.raw.ar_le_reciters, SurasActivity.class, false),
        EN_AR(R.id.english_language_arabich, "en", R.raw.en_suras_names, R.raw.en_reciters, SurasActivity.class, false),
        FR_AR(R.id.Coran_Arabe_Francais, "fr", R.raw.fr_suras_names, R.raw.fr_reciters, SurasActivity.class, false),
        FR(R.id.Coran_Francais, "fr", R.raw.fr_ar_suras_names, R.raw.fr_ar_reciters, SurasActivity.class, false),
        DE(R.id.deutsch_language, "de", R.raw.de_suras_names, R.raw.de_reciters, SurasActivity.class, true);

        final int buttonId, surasResId, recitersResId;
        final String langCode;
        final Class<?> targetActivity;
        final boolean showAds;

        LanguageOption(int buttonId, String langCode, int surasResId, int recitersResId, Class<?> targetActivity, boolean showAds) {
            this.buttonId = buttonId;
            this.langCode = langCode;
            this.surasResId = surasResId;
            this.recitersResId = recitersResId;
            this.targetActivity = targetActivity;
            this.showAds = showAds;
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        // Locks the orientation to portrait, which the SuppressLint annotation above permits.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Back closes the whole app instead of returning. The flags are set before exitApp so that
        // the onPause that follows skips the ad path.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                isBackPressed = true;
                AdTimeManager.resetAdTimer();
                skipAd = true;
                exitApp();
            }
        });

        initializeAds();
        initializeButtons();
    }

    /**
     * Initializes the ad SDK through AdManager, preloads the interstitial and native ads, and
     * fills the adViewParent container with a banner.
     */
    private void initializeAds() {
        AdManager.initAds(this);
        AdManager.loadInterstitialAd(this);
        AdManager.loadNativeAd(this);
        FrameLayout adContainer = findViewById(R.id.adViewParent);
        AdManager.loadBannerAd(this, adContainer);
    }

    /**
     * Must run after setContentView, because setupButton looks up each id in that layout.
     */
    private void initializeButtons() {
        for (LanguageOption option : LanguageOption.values()) {
            setupButton(option.buttonId, () -> handleLanguageSelection(option), option.showAds);
        }
        // The buttons below each pass their own ad flag. For example, the first game button allows
        // an ad and the second does not.
        setupButton(R.id.Wortspielbutten001, () -> startActivity(new Intent(this, Wortspiel001.class)), true);
        setupButton(R.id.Wortspielbutten002, () -> startActivity(new Intent(this, Wortspiel002.class)), false);
        setupButton(R.id.Wortspielbutten003, () -> startActivity(new Intent(this, Wortspiel003.class)), true);
        setupButton(R.id.Wortspielbutten004, () -> startActivity(new Intent(this, Wortspiel004.class)), false);
        setupButton(R.id.airplanegamebutten, () -> startActivity(new Intent(this, Airplanegame.class)), true);
        setupButton(R.id.blockpuzzlegamebutten, () -> startActivity(new Intent(this, Blockpuzzlegame.class)), false);
        setupButton(R.id.gamexobutten, () -> startActivity(new Intent(this, Gamexo.class)), true);
        setupButton(R.id.storebutten001, () -> startActivity(new Intent(this, Store001.class)), true);
        setupButton(R.id.storebutten002, () -> startActivity(new Intent(this, Store002.class)), false);
        setupButton(R.id.quran_text, () -> startActivity(new Intent(this, Sprechen001Liste.class)), true);
        setupButton(R.id.adhkar_text, () -> startActivity(new Intent(this, Sprechen002Liste.class)), true);
        setupButton(R.id.aktilsersn, () -> openUrl("https://play.google.com/store/apps/details?id=com.example.quranonline"), false);
        setupButton(R.id.orvsi, () -> openUrl("https://developer.example/privacy-policy"), false);
        setupButton(R.id.app_hier_stor, () -> openUrl("https://play.google.com/store/apps/developer?id=Example+Developer"), false);
        setupButton(R.id.sher, this::shareContent, false);
    }

    private void handleLanguageSelection(LanguageOption option) {
        // Both JSON texts are read before the locale changes, and each read uses the option's
        // fixed resource ids.
        Intent intent = new Intent(this, option.targetActivity);
        Language language = new Language(option.langCode, readJsonFromResources(option.surasResId), readJsonFromResources(option.recitersResId));
        changeLanguage(option.langCode);

        // Only options that skip the reciter list go straight to SurasActivity, so the first
        // reciter in the JSON is preselected for them. AR_ALL instead goes to RecitersActivity,
        // where the user picks a reciter.
        if (option.targetActivity == SurasActivity.class) {
            try {
                JSONObject root = new JSONObject(language.getRecitersJson());
                JSONArray recitersArray = root.getJSONArray("reciters");
                // An empty or missing "reciters" array, or a missing key, throws. The catch below
                // logs it and the activity still starts, without a RECITER extra.
                JSONObject readerObject = recitersArray.getJSONObject(0);
                Reciter reciter = new Reciter(
                        readerObject.getString("name"),
                        readerObject.getString("Server"),
                        readerObject.getString("rewaya"),
                        readerObject.getString("count"),
                        readerObject.getString("suras")
                );
                intent.putExtra("RECITER", reciter);
            } catch (Exception e) {
                Log.e(TAG, "خطأ في تحليل بيانات القارئ: " + e.getMessage(), e);
            }
        }

        // The Language is attached for both target activities, whether or not a reciter was added.
        intent.putExtra(LANGUAGE, language);
        startActivity(intent);
    }

    /**
     * Copies the current configuration, sets a locale built from the bare language code, and
     * pushes it into this context's Resources.
     */
    private void changeLanguage(String langCode) {
        Locale locale = new Locale(langCode);
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * finishAffinity closes this activity and those beneath it in the task, and
     * finishAndRemoveTask also removes the task from recents.
     */
    private void exitApp() {
        finishAffinity();
        finishAndRemoveTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdManager.handleAdEvent(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A back press has already set skipAd, so this branch runs only when the screen is left
        // some other way.
        if (!isBackPressed) {
            // When the process is no longer in the foreground, this counts as leaving the app. The
            // ad timer is reset and no ad is tried. Otherwise a button opened another screen, and
            // tryShowAd decides whether to show an ad.
            if (isAppGoingToBackground()) {
                wasInBackground = true;
                Log.d(TAG, "التطبيق انتقل إلى الخلفية (زر الهوم أو غيره)، منع الإعلانات عند العودة");
                AdTimeManager.resetAdTimer();
                skipAd = true;
            } else {
                tryShowAd();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isBackPressed = false;
        // Coming back from the background consumes the flag and sets skipAd. It returns before the
        // preload below.
        if (wasInBackground) {
            Log.d(TAG, "التطبيق عاد من الخلفية، منع عرض الإعلان");
            wasInBackground = false;
            skipAd = true;
            return;
        }
        // Preloads an interstitial only when none is ready, so that a later tryShowAd has one to
        // show.
        if (!AdManager.isInterstitialLoaded()) {
            AdManager.loadInterstitialAd(this);
        }
    }

    /**
     * Asks for this process's own memory state and treats any importance other than
     * IMPORTANCE_FOREGROUND as background. The method returns false when the ActivityManager
     * service is unavailable.
     */
    private boolean isAppGoingToBackground() {
        boolean isBackground = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if (am != null) {
            ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(appProcessInfo);
            if (appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isBackground = true;
            }
        }

        return isBackground;
    }

    /**
     * Checks run in order: skipAd, then the background flag, then both ad conditions. An ad shows
     * only when AdTimeManager.canShowAd(false) is true and an interstitial is loaded.
     */
    private void tryShowAd() {
        if (skipAd) {
            Log.d(TAG, "تم تخطي عرض الإعلان بسبب skipAd=true");
            return;
        }
        if (wasInBackground) {
            Log.d(TAG, "تم منع عرض الإعلان لأن التطبيق عاد من الخلفية");
            wasInBackground = false;
            return;
        }
        boolean isTimerExpired = AdTimeManager.canShowAd(false);
        boolean isAdLoaded = AdManager.isInterstitialLoaded();
        if (isTimerExpired && isAdLoaded) {
            Log.d(TAG, "عرض الإعلان الآن لأن التايمر انتهى والشرط الثاني تحقق");
            AdManager.showInterstitialAd(this);
            // The ad time is recorded only after an ad has actually been shown.
            AdTimeManager.updateAdTime();
        } else {
            Log.d(TAG, "لم يتم عرض الإعلان لأن أحد الشروط لم يتحقق، سيتم تحميل إعلان جديد");
            // When either condition fails, a new interstitial is requested for the next attempt.
            AdManager.loadInterstitialAd(this);
        }
    }

    /**
     * Opens the system chooser with plain text taken from a string resource.
     */
    private void shareContent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.url_sher_masg_inf));
        startActivity(Intent.createChooser(intent, "مشاركة التطبيق"));
    }

    public void openUrl(String urlString) {
        try {
            String url = urlString.startsWith("http://") || urlString.startsWith("https://") ? urlString : "https://" + urlString;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no installed app can handle the URI, the method does nothing. Exceptions are
            // logged and not rethrown.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "خطأ في فتح الرابط: " + e.getMessage(), e);
        }
    }

    private String readJsonFromResources(int resId) {
        StringBuilder jsonBuilder = new StringBuilder();
        // Lines are joined without their newlines, which JSON parsing tolerates. On a read error,
        // the method returns whatever text was gathered so far, possibly an empty string, and JSON
        // parsing later fails on it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(resId)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }
        } catch (Exception e) {
            Log.e(TAG, "خطأ في قراءة ملف JSON معرف " + resId + ": " + e.getMessage(), e);
        }
        return jsonBuilder.toString();
    }

    /**
     * The id must exist in the current layout, or findViewById returns null and setOnClickListener
     * throws.
     */
    private void setupButton(int buttonId, Runnable action, boolean enableAds) {
        View button = findViewById(buttonId);
        button.setOnClickListener(view -> {
            // Sets skipAd before the action runs, so the onPause caused by the new activity sees
            // this button's ad flag.
            skipAd = !enableAds;
            Log.d(TAG, "تم تعيين skipAd إلى: " + skipAd + " للزر " + buttonId);
            AdTimeManager.startAdTimer();
            action.run();
        });
    }

    /**
     * Sets the loading overlay to GONE, so it is neither drawn nor given any layout space.
     */
    public void hideLoadingAndShowAds() {
        findViewById(R.id.loadingScreen).setVisibility(View.GONE);
    }
}
