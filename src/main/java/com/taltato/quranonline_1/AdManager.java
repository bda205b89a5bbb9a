/*
 * Runs the app's ads from static state shared by every caller. initAds starts the Mobile Ads SDK
 * and asks the User Messaging Platform for a consent update. checkConsentStatus then either loads
 * and shows a consent form or posts work through the adViewParent view. Each consent path ends in
 * hideLoadingAndShowAds on the activity, and native and banner loads are added when the status is
 * 1 or 3 or when the form closes. Interstitials are loaded on demand into interstitialAd, limited
 * by a failure counter, and their full-screen callbacks clear the slot and preload the next one.
 */
package com.taltato.quranonline_1;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public abstract class AdManager {
	
	/**
	 * Holds one loaded interstitial that has not been shown yet; null means none is ready. It is
	 * set only in the load callback and cleared when a load fails or when the ad shows, is
	 * dismissed or fails to show.
	 */
	public static InterstitialAd interstitialAd; 
	public static ConsentInformation consentInfo; 
	/**
	 * Counts interstitial loads that have failed since the last success. Once it reaches 3,
	 * loadInterstitialAd stops sending requests, and only a successful load sets it back to 0.
	 */
	public static int interstitialAttempts = 0; 
	public static Activity adActivity; 
	
	/**
	 * Each hide step casts the activity to LanguageActivity, so these consent callbacks need
	 * initAds to have been called from one; any other activity throws ClassCastException.
	 */
	public static void hideLoadingAfterFormError(Activity activity) { 
		((LanguageActivity) activity).hideLoadingAndShowAds(); 
	}
	
	/**
	 * Hides the loading screen first, then loads both ad kinds into this activity's layout. If the
	 * layout has no adViewParent, loadBannerAd receives null and only logs.
	 */
	public static void onConsentReadyAds(Activity activity) { 
		((LanguageActivity) activity).hideLoadingAndShowAds(); 
		loadNativeAd(activity); 
		loadBannerAd(activity, activity.findViewById(R.id.adViewParent)); 
	}
	
	public static void onConsentSkipAds(Activity activity) { 
		((LanguageActivity) activity).hideLoadingAndShowAds(); 
	}
	
	public static void onConsentFormLoaded(Activity activity, ConsentForm consentForm) { 
		Log.d("Ads", "Consent form loaded successfully"); 
		// The dismiss listener gets a null FormError when the form closed normally;
		// onConsentFormDismissed loads ads in either case.
		consentForm.show(activity, (FormError formError) -> { 
			onConsentFormDismissed(activity, formError); 
		}); 
	}
	
	public static void onConsentInfoUpdated(Activity activity) { 
		Log.d("Ads", "Consent info updated successfully"); 
		checkConsentStatus(activity); 
	}
	
	public static void onConsentInfoUpdateFailed(Activity activity, FormError formError) { 
		// Posting through adViewParent queues the hide on the UI thread. The layout must contain
		// that view, because a null result from findViewById would throw here.
		Log.e("Ads", "Consent info update failed: " + formError.getMessage()); 
		// إخفاء الشاشة التحميلية وإظهار المحتوى الأساسي
		activity.findViewById(R.id.adViewParent).post(() -> hideLoadingOnInfoFail(activity)); 
	}
	
	public static void hideLoadingOnInfoFail(Activity activity) { 
		((LanguageActivity) activity).hideLoadingAndShowAds(); 
	}
	
	public static void onConsentFormLoadFailed(Activity activity, FormError formError) { 
		Log.e("Ads", "Consent form load failed: " + formError.getMessage()); 
		// إخفاء الشاشة التحميلية وإظهار المحتوى الأساسي
		activity.findViewById(R.id.adViewParent).post(() -> hideLoadingAfterFormError(activity)); 
	}
	
	/**
	 * Unlike onConsentReadyAds, this starts both ad loads before hiding the loading screen. Both
	 * loads are asynchronous, so the screen is hidden before any ad arrives.
	 */
	public static void showAdsAndHideLoading(Activity activity) { 
		// عرض الإعلانات وإخفاء شاشة التحميل
		loadNativeAd(activity); 
		loadBannerAd(activity, activity.findViewById(R.id.adViewParent)); 
		
		((LanguageActivity) activity).hideLoadingAndShowAds(); 
	}
	
	public static void onConsentFormDismissed(Activity activity, FormError formError) { 
		if (formError != null) { 
			Log.e("Ads", "Consent form dismissed with error: " + formError.getMessage()); 
		} 
		// إخفاء الشاشة التحميلية وإظهار المحتوى الأساسي
		activity.findViewById(R.id.adViewParent).post(() -> showAdsAndHideLoading(activity)); 
	}
	
	public static void initAds(Activity activity) { 
		MobileAds.initialize(activity); 
		adActivity = activity; 
		// consentInfo must be set here before checkConsentStatus runs, because that method reads
		// it without a null check.
		consentInfo = UserMessagingPlatform.getConsentInformation(activity); 
		ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build(); 
		// Success leads to checkConsentStatus; failure hides the loading screen without loading
		// any ad.
		consentInfo.requestConsentInfoUpdate(activity, params, 
				() -> onConsentInfoUpdated(activity), 
				(FormError formError) -> onConsentInfoUpdateFailed(activity, formError)); 
	}
	
	public static void checkConsentStatus(Activity activity) { 
		int status = consentInfo.getConsentStatus(); 
		// الحالات الممكنة: 
		// 1 - OBTAINED: تم الحصول على الموافقة
		// 2 - REQUIRED: مطلوب موافقة، تحميل نموذج الموافقة
		// 3 - NOT_REQUIRED: لا يتطلب موافقة، يتم إخفاء الشاشة التحميلية وإظهار المحتوى
		// 0 - UNKNOWN: حالة غير معروفة، يتم إخفاء الشاشة التحميلية وإظهار المحتوى الأساسي
		switch (status) { 
			// Statuses 1 and 3 take the same path. For status 2 with no form available, the loading
			// screen is hidden without ads, as for an unknown status.
			case 1: 
			case 3: 
				// إخفاء الشاشة التحميلية وإظهار المحتوى
				activity.findViewById(R.id.adViewParent).post(() -> onConsentReadyAds(activity)); 
				break; 
			// For status 2, a form is shown only when the platform reports one available; closing
			// that form then loads ads through onConsentFormDismissed.
			case 2: 
				if (consentInfo.isConsentFormAvailable()) { 
					loadConsentForm(activity); 
				} else { 
					activity.findViewById(R.id.adViewParent).post(() -> onConsentSkipAds(activity)); 
				} 
				break; 
			default: 
				Log.w("Ads", "Unexpected consent status: " + status); 
				// إخفاء الشاشة التحميلية وإظهار المحتوى الأساسي
				activity.findViewById(R.id.adViewParent).post(() -> onConsentSkipAds(activity)); 
		} 
	}
	
	public static void loadBannerAd(Context context, FrameLayout adViewParent) { 
		if (adViewParent == null) { 
			Log.e("Ads", "adViewParent is null"); 
			return; 
		} 
		// A new AdView is created and added on every call, so calling this twice for one container
		// adds two banners.
		AdView adView = new AdView(context); 
		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID"); 
		AdSize adSize = getBannerAdSize(context); 
		adView.setAdSize(adSize); 
		adViewParent.addView(adView); 
		AdRequest adRequest = new AdRequest.Builder().build(); 
		adView.loadAd(adRequest); 
		// The container is shown only once a banner arrives, and it is set to GONE on failure.
		adView.setAdListener(new com.google.android.gms.ads.AdListener() { 
			@Override 
			public void onAdFailedToLoad(LoadAdError error) { 
				Log.w("Ads", "Banner ad failed to load: " + error.getMessage()); 
				adViewParent.setVisibility(View.GONE); 
			} 
			@Override 
			public void onAdLoaded() { 
				adViewParent.setVisibility(View.VISIBLE); 
				Log.d("Ads", "Banner ad loaded"); 
			} 
		}); 
	}
	
	public static AdSize getBannerAdSize(Context context) { 
		WindowManager wm = ((AppCompatActivity) context).getWindowManager(); 
		Display display = wm.getDefaultDisplay(); 
		DisplayMetrics outMetrics = new DisplayMetrics(); 
		display.getMetrics(outMetrics); 
		float density = outMetrics.density; 
		int adWidthPixels = outMetrics.widthPixels; 
		// Converts the screen width from pixels to density-independent units and truncates it. For
		// example, 1080 px at density 2.75 gives 392.7, so the banner is sized for 392 dp. The
		// cast above requires the context to be an AppCompatActivity.
		int adWidth = (int) (adWidthPixels / density); 
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth); 
	}
	
	public static void loadNativeAd(Context context) { 
		TemplateView templateView = ((AppCompatActivity) context).findViewById(R.id.nativeAdTemplate); 
		if (templateView == null) { 
			Log.e("Ads", "Native ad template view is null"); 
			return; 
		} 
		AdLoader.Builder builder = new AdLoader.Builder(context, "YOUR_NATIVE_AD_UNIT_ID"); 
		// Each delivered native ad goes to populateNativeAd, which applies the default style and
		// makes the template visible; a failed load hides it.
		builder.forNativeAd(nativeAd -> { 
			populateNativeAd(templateView, nativeAd); 
		}); 
		builder.withAdListener(new com.google.android.gms.ads.AdListener() { 
			@Override 
			public void onAdFailedToLoad(LoadAdError error) { 
				Log.w("Ads", "Native ad failed to load: " + error.getMessage()); 
				templateView.setVisibility(View.GONE); 
			} 
		}); 
		AdLoader adLoader = builder.build(); 
		adLoader.loadAd(new AdRequest.Builder().build()); 
	}
	
	public static void loadConsentForm(Activity activity) { 
		UserMessagingPlatform.loadConsentForm(activity, 
				(ConsentForm consentForm) -> { 
					onConsentFormLoaded(activity, consentForm); 
				}, 
				(FormError formError) -> { 
					onConsentFormLoadFailed(activity, formError); 
				}); 
	}
	
	public static void loadInterstitialAd(Activity activity) { 
		if (interstitialAttempts >= 3) { 
			Log.w("Ads", "تم الوصول إلى الحد الأقصى لمحاولات تحميل الإعلان البيني"); 
			return; 
		} 
		AdRequest adRequest = new AdRequest.Builder().build(); 
		InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, 
				new InterstitialAdLoadCallback() { 
					@Override 
					public void onAdLoaded(InterstitialAd ad) { 
						interstitialAd = ad; 
						// The callback is attached as soon as the ad arrives, so that dismissal or
						// a failure to show clears interstitialAd and starts the next load.
						setInterstitialCallback(activity); 
						interstitialAttempts = 0; 
						Log.d("Ads", "تم تحميل الإعلان البيني بنجاح"); 
					} 
					@Override 
					public void onAdFailedToLoad(LoadAdError adError) { 
						Log.w("Ads", "فشل تحميل الإعلان البيني: " + adError.getMessage()); 
						interstitialAd = null; 
						interstitialAttempts++; 
					} 
				}); 
	}
	
	public static void populateNativeAd(TemplateView templateView, NativeAd nativeAd) { 
		NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build(); 
		templateView.setStyles(styles); 
		templateView.setNativeAd(nativeAd); 
		templateView.setVisibility(View.VISIBLE); 
		Log.d("Ads", "Native ad loaded"); 
	}
	
	public static void showInterstitialAd(Activity activity) { 
		// When no ad is ready, this starts a load instead of showing anything; a later call can
		// show the ad once the load callback has stored it.
		if (interstitialAd != null) { 
			interstitialAd.show(activity); 
		} else { 
			Log.d("Ads", "الإعلان البيني غير جاهز بعد"); 
			loadInterstitialAd(activity); 
		} 
	}
	
	public static boolean isInterstitialLoaded() { 
		return interstitialAd != null; 
	}
	
	public static void setInterstitialCallback(Activity activity) { 
		if (interstitialAd != null) { 
			interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() { 
				@Override 
				public void onAdDismissedFullScreenContent() { 
					// Clearing the slot before reloading keeps a shown ad from being reused.
					// loadInterstitialAd then preloads the next one, subject to the failure limit.
					interstitialAd = null; 
					loadInterstitialAd(activity); 
					getAdCallback(); 
				} 
				@Override 
				public void onAdFailedToShowFullScreenContent(AdError adError) { 
					Log.e("Ads", "فشل عرض الإعلان البيني: " + adError.getMessage()); 
					interstitialAd = null; 
					loadInterstitialAd(activity); 
				} 
				@Override 
				public void onAdShowedFullScreenContent() { 
					// The slot is cleared as soon as the ad shows, so isInterstitialLoaded reports
					// false while the ad is on screen.
					interstitialAd = null; 
					Log.d("Ads", "تم عرض الإعلان البيني"); 
				} 
			}); 
		} 
	}
	
	public interface AdCallbackStub {}
	
	public static void handleAdEvent(AdCallbackStub callback) {}
	public static AdCallbackStub getAdCallback() { return null; }
}
