/*
 * Connects the game engine's activity to four ad networks (AdMob, Facebook Audience Network, Unity
 * Ads and Vungle), to in-app purchase results, to a delayed analytics post and to a cached video
 * player. onCreate starts the game and builds the AdMob and Facebook ad objects. initSdk starts
 * Vungle and Unity, and checkAccount then starts the first loads and schedules the analytics post
 * on the UI thread. Remote JSON passed to abc can replace the interstitial and rewarded network
 * orders and the Unity banner ratio, and can turn adsEnabled off. showInterstitial and
 * showRewardedAd walk those orders, falling through to the next network whenever one cannot show,
 * and each network's show method reports through ResourceManager.dispatchCode20. The Facebook
 * loading flags are shared between the load methods and the SDK listeners.
 */
package com.lanriren.gunonline;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.lanriren.engine.MainActivity;
import com.lanriren.engine.SoundEngine;
import com.lanriren.engine.RemoteConfig;
import com.lanriren.engine.LogUtil;
import com.lanriren.engine.ResourceManager;
import com.lanriren.engine.GameContext;
import com.lanriren.engine.util.Inventory;
import com.lanriren.engine.util.Purchase;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.UnityBanners;
import com.unity3d.services.banners.view.BannerPosition;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomMainActivity extends MainActivity {
    /**
     * This is static and starts at 0.0 until abc reads the remote value. At 0.0 the Unity banner
     * path in createBanner is taken only for CN with zh.
     */
    private static double adRatio;

    /**
     * Replaced by a new RewardedAd on every loadAdmobRewarded call, which includes the reload
     * after each close. It stays null until the first load and while rewardedEnabled is false.
     */
    private RewardedAd admobRewarded = null;
    /**
     * Created only in initFacebookAds, and only when the remote placement is not the none value
     * and interstitials are enabled. onDestroy destroys it and sets it back to null.
     */
    private com.facebook.ads.InterstitialAd facebookInterstitial = null;
    /**
     * Created under the same conditions as facebookInterstitial, but gated on rewardedEnabled.
     * onDestroy destroys it but leaves the reference set.
     */
    private RewardedVideoAd facebookRewardedVideo = null;

    /**
     * Built once in initAds, and its close listener starts the next load. hasInterstitial reports
     * true as soon as this exists, whether or not an ad is loaded.
     */
    private InterstitialAd admobInterstitial = null;
    /**
     * Set just before a Facebook load starts and cleared by the listener on either load or error.
     * While it is true, further load calls do nothing, so two loads never overlap on the same
     * object.
     */
    private boolean facebookInterstitialLoading = false;
    private boolean facebookRewardedLoading = false;
    /**
     * Stays null until loadAdmobBanner builds it. createBanner builds a banner only while this
     * field and bannerPlaceholder are both null, so at most one AdMob banner is added to the
     * layout.
     */
    private AdView bannerView = null;

    private boolean videoPlaying;

    /**
     * onInventoryLoaded checks these ids in declaration order and handles only the first one
     * present. Only the remove-ads id is kept; the other three are dispatched and then consumed.
     */
    private String removeAdsProductId = "lanriren_gunonline_removeads";
    private String product099Id = "lanriren_gunonline_099";
    private String product499Id = "lanriren_gunonline_499";
    private String product999Id = "lanriren_gunonline_999";

    // Ad network ids used in interstitialOrder and rewardedOrder
    private int admobType = 1;
    private int facebookType = 2;
    private int vungleType = 3;
    /**
     * Remote orders use these same numbers. Any other value in an order array matches no branch in
     * tryInterstitialAds or tryRewardedAds and is passed over.
     */
    private int unityType = 4;

    /**
     * Static, so the value is shared by every instance of the activity. It is turned off by a
     * remove-ads purchase, or by abc when the remote config disables ads for the running version
     * code, and nothing in this class turns it back on. It gates interstitials, banners shown
     * through showBanner and Vungle interstitial loads, but not rewarded ads.
     */
    private static boolean adsEnabled = true;
    /**
     * Set to true inside the delayed analytics runnable, just before the request is posted, and
     * exposed through isAnalyticsSent.
     */
    public boolean analyticsSent = false;

    private View bannerPlaceholder = null;
    private int bannerAttempts = 0;

    /**
     * Default order is Facebook, AdMob, Unity, then Vungle. abc replaces either array only when
     * the remote array is non-empty.
     */
    private int[] interstitialOrder = new int[]{facebookType, admobType, unityType, vungleType};
    private int[] rewardedOrder = new int[]{facebookType, admobType, unityType, vungleType};

    /**
     * None of these three flags is reassigned in this class. With bannerEnabled false, showBanner,
     * hideBanner, showUnityBanner and the body of loadAdmobBanner all return without doing
     * anything.
     */
    private boolean interstitialEnabled = true;
    private boolean bannerEnabled = false;
    private boolean rewardedEnabled = true;
    /**
     * Built on the first playVideo call and reused by every later call, together with
     * mediaController.
     */
    private VideoView videoView = null;
    private MediaController mediaController = null;

    /**
     * Load results are not recorded here, because both callbacks are empty. Readiness is checked
     * later through isLoaded in showAdmobRewarded and refreshAdmobRewarded.
     */
    private void loadAdmobRewarded() {
        if (!rewardedEnabled) {
            return;
        }

        admobRewarded = new RewardedAd(this, RemoteConfig.getAR());
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
            }
        };
        final AdRequest req = new AdRequest.Builder().build();
        admobRewarded.loadAd(req, adLoadCallback);
    }

    /**
     * Does nothing when Facebook interstitials were never configured (null object) or when a load
     * is already pending. An exception thrown by loadAd is swallowed.
     */
    private void loadFacebookInterstitial() {
        if (!interstitialEnabled) {
            return;
        }
        if (facebookInterstitial != null && !facebookInterstitialLoading) {
            // The flag is raised before the call so that a listener firing during or after loadAd
            // is the one that clears it.
            facebookInterstitialLoading = true;
            try {
                facebookInterstitial.loadAd();
            } catch (Exception e) {
            }
        }
    }

    private void loadFacebookRewardedVideo() {
        if (!rewardedEnabled) {
            return;
        }
        if (facebookRewardedVideo != null && !facebookRewardedLoading) {
            facebookRewardedLoading = true;
            try {
                facebookRewardedVideo.loadAd();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Expects initAds to have created admobInterstitial already. Both methods are gated on
     * interstitialEnabled, so the object exists whenever this check passes, provided initAds has
     * run first.
     */
    private void loadAdmobInterstitial() {
        if (!interstitialEnabled) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();

        admobInterstitial.loadAd(adRequest);
    }

    @Override
    public boolean hasInterstitial() {
        return admobInterstitial != null;
    }

    @Override
    public boolean isAnalyticsSent() {
        return analyticsSent;
    }

    @Override
    public void initSdk() {
        // Vungle and Unity are initialized before the package tag is set and before the engine's
        // own initSdk runs.
        initVungle();
        initUnityAds();
        GameContext.getInstance().setTag(this.getApplicationContext().getPackageName());
        super.initSdk();
    }

    @Override
    public void checkAccount() {
        // The engine's account check and checkAppIdentity run on the calling thread. The ad loads
        // are posted to the UI thread.
        super.checkAccount();
        checkAppIdentity();
        GameContext.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAdmobInterstitial();
                loadAdmobRewarded();
                loadFacebookInterstitial();
                loadFacebookRewardedVideo();
                // reportAnalytics creates its Handler inside this UI-thread runnable, so the
                // delayed post is bound to the main looper.
                reportAnalytics();
            }
        });
    }

    /**
     * Shows an interstitial through interstitialOrder. On success it dispatches code 18; if every
     * network fails it dispatches the failed event and then code 6. An empty order marks an error
     * and shows nothing.
     */
    @Override
    public void showInterstitial() {
        if (!adsEnabled) {
            return;
        }

        // An empty order can only come from the default arrays, because abc never installs an
        // empty remote array. In that case an error is marked and nothing is shown.
        if (interstitialOrder.length <= 0) {
            RemoteConfig.markError();
            return;
        }

        // tryInterstitialAds returns true as soon as any network in the order shows an ad.
        if (!tryInterstitialAds(interstitialOrder)) {
            ResourceManager.getInstance().dispatchCode20(GameContext.getInstance().getInterstitialFailedEvent());
            ResourceManager.getInstance().dispatchCode6();
        } else {
            ResourceManager.getInstance().dispatchCode18();
        }
    }


    /**
     * Shows a rewarded ad through rewardedOrder and reports a failure event when no network could
     * show one. Unlike showInterstitial, this does not check adsEnabled.
     */
    @Override
    public void showRewardedAd() {

        if (rewardedOrder.length <= 0) {
            RemoteConfig.markError();
            return;
        }

        if (!tryRewardedAds(rewardedOrder)) {
            ResourceManager.getInstance().dispatchCode20(GameContext.getInstance().getRewardVideoFailedKey());
        }
    }

    /**
     * Reloads only when the ad is not already loaded. Returns at once when interstitials are
     * disabled or initAds has not run yet.
     */
    public void refreshAdmobInterstitial() {
        if (admobInterstitial == null) {
            return;
        }
        if (!admobInterstitial.isLoaded()) {
            loadAdmobInterstitial();
        }
    }

    /**
     * admobRewarded stays null until the first loadAdmobRewarded call, so this does nothing before
     * checkAccount has started the first load.
     */
    public void refreshAdmobRewarded() {
        if (admobRewarded == null) {
            return;
        }
        if (!admobRewarded.isLoaded()) {
            loadAdmobRewarded();
        }
    }


    /**
     * Takes the Unity path when getAdRatio(3) is at least 1.0 and bannerAttempts is 0. For
     * example, with adRatio 1.5 outside CN/zh the Unity banner is used. With adRatio 0.5, or in CN
     * with the zh language, where getAdRatio(3) returns 0, it falls back to loadAdmobBanner.
     */
    public void createBanner() {
        if (bannerPlaceholder == null && bannerView == null) {
            if (getAdRatio(3) >= 1.0d && bannerAttempts < 1) {
                showUnityBanner();
            } else {
                loadAdmobBanner();
            }
        }
    }

    /**
     * Returns the AdMob unit id string resource. checkAppIdentity compares it against the remote
     * value.
     */
    public String cleanUp() {
        return getString(R.string.Admob_UnitID);
    }

    /**
     * Copies the remote-named data file from assets to the cache and starts billing, but only when
     * the app short name resource matches. Separately, any mismatch between the unit id resource
     * and RemoteConfig.getAAPI marks an error, which abc later reports through dispatchCode5.
     */
    public void checkAppIdentity() {
        if (getString(R.string.AppShortName).equals("GunOnline")) {
            String fname = RemoteConfig.getData1FileName();
            ResourceManager.getInstance().copyAssetToCache(fname);
            initBilling();
        }
        if (!cleanUp().equals(RemoteConfig.getAAPI())) {
            RemoteConfig.markError();
        }
    }


    /**
     * Returns true when no ad is loaded or when the loaded ad has been invalidated. Callers must
     * check facebookInterstitial for null first, as showFacebookInterstitial does.
     */
    public boolean needsFacebookInterstitialLoad() {
        return !facebookInterstitial.isAdLoaded() || facebookInterstitial.isAdInvalidated();
    }

    public boolean isRewardedEnabled() {
        return rewardedEnabled;
    }

    /**
     * Gated on adsEnabled rather than interstitialEnabled. It is a no-op until Vungle has finished
     * initializing, and load results and exceptions are ignored.
     */
    public void loadVungleInterstitial() {
        if (!adsEnabled) {
            return;
        }
        try {
            if (Vungle.isInitialized()) {
                Vungle.loadAd(RemoteConfig.getVP(), new LoadAdCallback() {
                    @Override
                    public void onAdLoad(String s) {

                    }

                    @Override
                    public void onError(String s, VungleException exception) {

                    }
                });
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Called after a successful init, and again after every showVungleRewarded attempt so that the
     * next rewarded ad is cached.
     */
    public void loadVungleRewarded() {
        if (!rewardedEnabled) {
            return;
        }
        try {
            if (Vungle.isInitialized()) {
                Vungle.loadAd(RemoteConfig.getVR(), new LoadAdCallback() {
                    @Override
                    public void onAdLoad(String s) {

                    }

                    @Override
                    public void onError(String s, VungleException exception) {

                    }
                });
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Builds the analytics parameters and posts them 8000 ms later on the looper of the thread
     * that calls this method. The version code is sent as a decimal string.
     */
    public void reportAnalytics() {
        Runnable reportAnalyticsRunnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(MainActivity.getInstance().getPlatformKey(), GameContext.getInstance().getStoreName());
                params.put(MainActivity.getInstance().getGameNameKey(), getGameId());
                String androidId = getAdvertisingId();
                // The advertising id is stored under the android id key.
                params.put(getAndroidIdKey(), androidId);
                String language = getLanguageCode();
                String country = ResourceManager.getInstance().getCountry();
                params.put(GameContext.getInstance().getLangKey(), language);
                params.put(GameContext.getInstance().getCountryKey(), country);
                params.put(GameContext.getInstance().getVersionKey(), Integer.toString(ResourceManager.getInstance().getVersionCode()));
                // Set before postRequest runs, so it reads true even if the request later fails.
                analyticsSent = true;
                GameContext.getInstance().postRequest(GameContext.getInstance().getGameRootUrl(), params, MainActivity.getInstance(), SoundEngine.getInstance().getAbcString());
            }
        };

        Handler analyticsHandler = new Handler();
        analyticsHandler.postDelayed(reportAnalyticsRunnable, 8000);
    }

    /**
     * Any exception, such as a missing key, a wrong type or invalid JSON, is swallowed and stops
     * the remaining steps. Steps already applied, such as a new interstitialOrder, keep their new
     * values.
     */
    public void abc(String json) {
        LogUtil.debug(ResourceManager.getInstance().getActivityLabel(), json);
        try {
            JSONObject raw = new JSONObject(json);
            JSONArray promotionList = raw.getJSONArray(GameContext.getInstance().getPromotionListKey());
            JSONObject configs = raw.getJSONObject(SoundEngine.getInstance().getGameConfigsKey());
            final int step = RemoteConfig.optInt(configs, SoundEngine.getInstance().getInterstitialStepKey());
            // An interstitial step of 5 or less is treated as missing configuration, and the
            // method stops before any setting is applied. For example, a step of 4 returns here,
            // while 6 goes on.
            if (step <= 5) {
                LogUtil.debug(RemoteConfig.getErrorKey(), SoundEngine.getInstance().getMissingConfigMessage());
                return;
            }
            ResourceManager.getInstance().loadPromotionList(promotionList);
            // Passes the initial step and the repeat step read from the configs object.
            ResourceManager.getInstance().dispatchSa(RemoteConfig.optInt(configs, SoundEngine.getInstance().getInterstitialInitStepKey()), RemoteConfig.optInt(configs, SoundEngine.getInstance().getInterstitialStepKey()));
            ResourceManager.getInstance().dispatchCode8(RemoteConfig.optBoolean(configs, SoundEngine.getInstance().getShowMoreGameKey()));
            JSONArray interstitialOrderJson = RemoteConfig.optJsonArray(configs, LogUtil.getOrderIKey());
            JSONArray rewardedOrderJson = RemoteConfig.optJsonArray(configs, LogUtil.getOrderRKey());
            // An empty remote array keeps the current order. If getInt throws partway,
            // interstitialOrder has already been reallocated and its unfilled slots stay 0. No
            // network id is 0, so those slots are skipped.
            if (interstitialOrderJson.length() > 0) {
                interstitialOrder = new int[interstitialOrderJson.length()];
                for (int i = 0; i < interstitialOrderJson.length(); i++) {
                    interstitialOrder[i] = interstitialOrderJson.getInt(i);
                }
            }
            if (rewardedOrderJson.length() > 0) {
                rewardedOrder = new int[rewardedOrderJson.length()];
                for (int i = 0; i < rewardedOrderJson.length(); i++) {
                    rewardedOrder[i] = rewardedOrderJson.getInt(i);
                }
            }
            // Values of 1.0 or more send createBanner to the Unity banner, but not in CN with the
            // zh language.
            adRatio = RemoteConfig.optDouble(configs, LogUtil.getChanceShowUnityBannerKey());
            final boolean enableAds = RemoteConfig.optBoolean(configs, RemoteConfig.getEnableAdsKey());
            final int customParamInt = RemoteConfig.optInt(configs, RemoteConfig.getCustomParamIntKey());
            final int customParamInt2 = RemoteConfig.optInt(configs, RemoteConfig.getCPI2Key());
            // Ads are turned off only when the remote flag is false and the remote active version
            // code equals the running one. For example, remote 12 with app 12 disables ads, while
            // app 13 keeps them on. Nothing here re-enables them.
            if (!enableAds) {
                final int activeVersionCode = RemoteConfig.optInt(configs, GameContext.getInstance().getActiveVersionCodeKey());
                if (activeVersionCode == ResourceManager.getInstance().getVersionCode()) {
                    adsEnabled = false;
                }
            }
            // hasError collects earlier markError calls, such as the unit id mismatch in
            // checkAppIdentity or an empty order.
            if (RemoteConfig.hasError) {
                ResourceManager.getInstance().dispatchCode5();
            }
            // customParamInt2 goes through dispatchCode20, the same call used elsewhere for
            // ad-shown events.
            ResourceManager.getInstance().dispatchCode20(customParamInt2);
            ResourceManager.getInstance().dispatchCode15(customParamInt);
        } catch (Exception e) {
        }
    }

    /**
     * Skips MobileAds.initialize when the SDK level is KITKAT. The AdMob show methods also return
     * false at that level.
     */
    public void initAds() {
        if (ResourceManager.getInstance().getSdkVersion() != Build.VERSION_CODES.KITKAT) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }
        if (interstitialEnabled) {
            admobInterstitial = new InterstitialAd(this);
            admobInterstitial.setAdUnitId(RemoteConfig.getAAPI());
            admobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Reloading on close keeps the next interstitial ready. showAdmobInterstitial
                    // only loads when it finds nothing ready.
                    loadAdmobInterstitial();
                }
            });
        }
        // The AdMob banner is built at startup only when banners are enabled and the Unity ratio
        // does not take over.
        if (bannerEnabled && getAdRatio(3) < 1.0d) {
            loadAdmobBanner();
        }
    }

    public void loadAdmobBanner() {
        // Returns without a banner when the store name in GameContext equals this activity's store
        // name.
        if (GameContext.getInstance().getStoreName().equals(getStoreName())) {
            return;
        }
        if (bannerEnabled) {
            bannerView = new AdView(this);
            int width = getScreenWidthDp();
            // Screens at least 640 dp wide get the standard BANNER size. Narrower ones get half
            // the width in dp by 50 tall, so a 400 dp screen gets a 200x50 ad.
            if (width >= 640) {
                bannerView.setAdSize(AdSize.BANNER);
            } else {
                AdSize adSize = new AdSize((int) (width * 0.5), 50);
                bannerView.setAdSize(adSize);
            }

            bannerView.setAdUnitId(RemoteConfig.getAB());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bannerView.setLayoutParams(layoutParams);
            // Added to the bottom of the engine's root layout, so rootLayout must already be set,
            // as onCreate does.
            GameContext.getInstance().getActivity().getRootLayout().addView(bannerView);
            final AdRequest adRequest = new AdRequest.Builder().build();
            bannerView.loadAd(adRequest);
            // The banner is added and loaded hidden. showBanner makes it visible and
            // hideBanner hides it again.
            bannerView.setVisibility(View.INVISIBLE);
        }
    }

    public void initFacebookAds() {
        // A none value leaves both Facebook objects null. Their show methods then return false and
        // their load methods do nothing.
        if (RemoteConfig.getFP().equals(GameContext.getInstance().getNoneValue())) {
            return;
        }
        if (interstitialEnabled) {
            facebookInterstitial = new com.facebook.ads.InterstitialAd(this.getApplicationContext(), RemoteConfig.getFP());
            facebookInterstitial.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Cleared on error as well as on load, so that the next
                    // loadFacebookInterstitial call can start a fresh attempt.
                    facebookInterstitialLoading = false;
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    facebookInterstitialLoading = false;
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
        }
        if (isRewardedEnabled()) {
            facebookRewardedVideo = new RewardedVideoAd(this, RemoteConfig.getFR());
            facebookRewardedVideo.setAdListener(new RewardedVideoAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // Cleared on both outcomes for the same reason as the interstitial flag.
                    facebookRewardedLoading = false;
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    facebookRewardedLoading = false;
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }

                @Override
                public void onRewardedVideoClosed() {
                }

                @Override
                public void onRewardedVideoCompleted() {
                    // Completion of the video is what grants the reward, through the same code 7
                    // that the other networks use.
                    ResourceManager.getInstance().dispatchCode7();
                }
            });
        }
    }

    public void initUnityAds() {
        // A none value skips initialization, so both Unity show methods then return false on their
        // own none check.
        if (RemoteConfig.getUG().equals(GameContext.getInstance().getNoneValue())) {
            return;
        }
        if (interstitialEnabled) {
            // One listener serves every Unity placement, and it is registered only when
            // interstitials are enabled, so Unity rewarded ads depend on interstitialEnabled too.
            // The last argument passes false as the test-mode flag.
            IUnityAdsListener listener = new UnityAdsCallback();
            UnityAds.initialize(this, RemoteConfig.getUG(), listener, false);
        }
    }

    @Override
    public String getOpenUrlTip() {
        return getString(R.string.open_url_tip);
    }

    public void showUnityBanner() {
        if (!bannerEnabled) {
            return;
        }
        if (bannerPlaceholder == null) {
            // Requested only while no placeholder exists, at the bottom-left, using the placement
            // id "banner".
            UnityBanners.setBannerPosition(BannerPosition.BOTTOM_LEFT);
            UnityBanners.loadBanner(this, "banner");
        }
    }

    public void initVungle() {
        if (RemoteConfig.getVA().equals(GameContext.getInstance().getNoneValue())) {
            return;
        }
        // Vungle is started only if at least one of interstitial or rewarded ads is enabled.
        if (!interstitialEnabled && !rewardedEnabled) {
            return;
        }

        try {
            Vungle.init(RemoteConfig.getVA(), GameContext.getInstance().getActivity().getApplicationContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    // Both placements are loaded right after a successful init. An init error is
                    // ignored, and Vungle then stays unusable because the load and show methods
                    // check isInitialized.
                    loadVungleRewarded();
                    loadVungleInterstitial();
                }

                @Override
                public void onError(VungleException exception) {

                }

                @Override
                public void onAutoCacheAdAvailable(String s) {

                }
            });
        } catch (final Exception e) {
        }
    }

    /**
     * Returns false at the KITKAT SDK level, or when no ad is ready, so the interstitial chain
     * moves on. A not-ready ad triggers a load for the next call. A thrown show also returns
     * false.
     */
    public boolean showAdmobInterstitial() {
        if (ResourceManager.getInstance().getSdkVersion() == Build.VERSION_CODES.KITKAT) {
            return false;
        }
        if (admobInterstitial != null && admobInterstitial.isLoaded()) {
            try {
                admobInterstitial.show();
                ResourceManager.getInstance().dispatchCode20(MainActivity.getInstance().getAdmobInterEvent());
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            loadAdmobInterstitial();
            return false;
        }
    }

    /**
     * The callback reloads when the ad closes and dispatches code 7 only in onUserEarnedReward, so
     * closing early gives no reward.
     */
    public boolean showAdmobRewarded() {
        if (ResourceManager.getInstance().getSdkVersion() == Build.VERSION_CODES.KITKAT) {
            return false;
        }
        if (admobRewarded.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {

                }

                @Override
                public void onRewardedAdClosed() {
                    loadAdmobRewarded();
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    ResourceManager.getInstance().dispatchCode7();
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                }
            };
            try {
                admobRewarded.show(this, adCallback);
                // The shown event is dispatched right after show is called, not when the ad
                // actually opens.
                ResourceManager.getInstance().dispatchCode20(MainActivity.getInstance().getAdmobRewardEvent());
                return true;
            } catch (Exception e) {
            }
        } else {
            loadAdmobRewarded();
        }
        return false;
    }

    /**
     * When no ad is ready or it has expired, this starts a load and returns false. After a
     * successful show, the next call finds the ad consumed and loads again.
     */
    public boolean showFacebookInterstitial() {
        boolean ok = false;
        try {
            if (facebookInterstitial != null) {
                if (needsFacebookInterstitialLoad()) {
                    loadFacebookInterstitial();
                    ok = false;
                } else {
                    facebookInterstitial.show();
                    ResourceManager.getInstance().dispatchCode20(SoundEngine.getInstance().getShowFacebookAdKey());
                    ok = true;
                }
            }
        } catch (Exception e) {

        }
        return ok;
    }

    public boolean showFacebookRewardedVideo() {
        boolean ok = false;
        try {
            if (facebookRewardedVideo != null && facebookRewardedVideo.isAdLoaded() && !facebookRewardedVideo.isAdInvalidated()) {
                facebookRewardedVideo.show();
                ResourceManager.getInstance().dispatchCode20(MainActivity.getInstance().getFacebookRewardEvent());
                ok = true;
            }
        } catch (Exception e) {
        }
        // Runs whether or not an ad was shown, so a replacement starts loading. The loading flag
        // blocks it if a load is already pending.
        loadFacebookRewardedVideo();
        return ok;
    }

    /**
     * Only rewarded completions matter here: a COMPLETED finish on the rewarded placement
     * dispatches code 7. Interstitial completions, skips and errors are ignored.
     */
    private class UnityAdsCallback implements IUnityAdsListener {
        @Override
        public void onUnityAdsReady(String placementId) {
        }

        @Override
        public void onUnityAdsStart(String placementId) {
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            if (finishState == UnityAds.FinishState.COMPLETED) {
                if (placementId.equals(RemoteConfig.getUR())) {
                    ResourceManager.getInstance().dispatchCode7();
                }
            } else if (finishState == UnityAds.FinishState.SKIPPED) {
            } else if (finishState == UnityAds.FinishState.ERROR) {
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        }
    }

    /**
     * Shows only when Unity reports the placement ready. There is no load call, because the Unity
     * SDK fetches placements itself after initialize.
     */
    public boolean showUnityInterstitial() {
        if (RemoteConfig.getUG().equals(GameContext.getInstance().getNoneValue())) {
            return false;
        }
        String pid = RemoteConfig.getUI();
        if (UnityAds.isReady(pid)) {
            UnityAds.show(this, pid);
            ResourceManager.getInstance().dispatchCode20(MainActivity.getInstance().getUiInterEvent());
            return true;
        }
        return false;
    }

    public boolean showUnityRewarded() {
        if (RemoteConfig.getUG().equals(GameContext.getInstance().getNoneValue())) {
            return false;
        }
        String pid = RemoteConfig.getUR();
        if (UnityAds.isReady(pid)) {
            UnityAds.show(this, pid);
            ResourceManager.getInstance().dispatchCode20(SoundEngine.getInstance().getShowUnityRewardKey());
            return true;
        }
        return false;
    }

    public boolean showVungleInterstitial() {
        if (RemoteConfig.getVA().equals(GameContext.getInstance().getNoneValue())) {
            return false;
        }
        try {
            if (Vungle.isInitialized() && Vungle.canPlayAd(RemoteConfig.getVP())) {
                Vungle.playAd(RemoteConfig.getVP(), null, null);
                ResourceManager.getInstance().dispatchCode20(SoundEngine.getInstance().getShowVideoInterKey());
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }

    public boolean showVungleRewarded() {
        if (RemoteConfig.getVR().equals(GameContext.getInstance().getNoneValue())) {
            return false;
        }
        boolean ok = false;
        // Plays only when Vungle is initialized and the placement is cached. The shown event is
        // dispatched as soon as playAd is called.
        if (Vungle.isInitialized() && Vungle.canPlayAd(RemoteConfig.getVR())) {
            PlayAdCallback adCallback = new PlayAdCallback() {
                @Override
                public void onAdStart(String s) {

                }

                @Override
                public void onAdEnd(String s, boolean b, boolean b1) {
                    // Only when the first boolean of onAdEnd is true is the reward dispatched.
                    if (b) {
                        ResourceManager.getInstance().dispatchCode7();
                    }
                }

                @Override
                public void onError(String s, VungleException exception) {

                }
            };
            Vungle.playAd(RemoteConfig.getVR(), null, adCallback);
            ResourceManager.getInstance().dispatchCode20(SoundEngine.getInstance().getShowVideoRewardKey());
            ok = true;
            // Both branches request the next rewarded ad, so one is cached for the following call.
            loadVungleRewarded();
        } else {
            loadVungleRewarded();
        }
        return ok;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The billing helper sees every activity result before super, and exceptions from
            // either are swallowed.
            if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Forwards back presses to the engine as code 12. super is not called, so the system does
        // not finish the activity on back.
        ResourceManager.getInstance().dispatchCode12();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and rootLayout are set before startGame and the ad setup, which add views to
        // the root layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_layout);
        rootLayout = findViewById(R.id.gameLayout);
        super.startGame();
        initAds();
        initFacebookAds();
    }

    @Override
    protected void onDestroy() {
        // The Facebook ad objects are released before the engine's own teardown.
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
            facebookInterstitial = null;
        }
        if (facebookRewardedVideo != null) {
            facebookRewardedVideo.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Ids admobType (1) and 0 reveal the AdMob banner. createBanner runs first so a missing banner
     * gets created; if it comes back null, nothing is shown this time.
     */
    @Override
    public void showBanner(int adID) {
        if (!adsEnabled || !bannerEnabled) {
            return;
        }
        createBanner();
        // Only ids 1 and 0 reveal the banner. For any other id, the only effect is the
        // createBanner call above.
        if (adID == admobType) {
            if (bannerView != null) {
                bannerView.setVisibility(View.VISIBLE);
            }
        } else if (adID == 0) {
            if (bannerView != null) {
                bannerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public String getGameId() {
        // The app short name resource also serves as the game id in the analytics parameters.
        return getString(R.string.AppShortName);
    }

    /**
     * In CN with the zh language, id 3 yields 0 and every other id yields 1. Elsewhere only id 3
     * returns the remote adRatio, and every other id returns 0. Country comes from
     * ResourceManager, and language from the default locale.
     */
    public double getAdRatio(int adID) {
        String country = ResourceManager.getInstance().getCountry();
        String lang = Locale.getDefault().getLanguage();
        if (country.equals("CN") && lang.equals("zh")) {
            if (adID == 3) {
                return 0;
            }
            return 1;
        }
        if (adID == admobType) {
            return 0;
        } else if (adID == facebookType) {
            return 0;
        } else if (adID == 3) {
            return adRatio;
        }
        return 0;
    }

    /**
     * Unlike showBanner, this does not check adsEnabled, so the remove-ads path can still hide the
     * banner after adsEnabled is set to false.
     */
    @Override
    public void hideBanner(int adID) {
        if (!bannerEnabled) {
            return;
        }
        if (adID == admobType) {
            if (bannerView != null) {
                bannerView.setVisibility(View.INVISIBLE);
            }
        } else if (adID == 0) {
            if (bannerView != null) {
                bannerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Tries the network at the head of the list and, on failure, recurses on the rest. For
     * example, with [2,1,4,3], if Facebook fails the call continues with [1,4,3], and if AdMob
     * then shows, the result is true. Recursion depth equals the list length. Unknown ids fall
     * through, and many failing show methods start a load for next time.
     */
    public boolean tryRewardedAds(int[] adList) {
        if (adList.length <= 0) {
            return false;
        }
        boolean ok = false;
        if (adList[0] == admobType) {
            ok = showAdmobRewarded();
        } else if (adList[0] == facebookType) {
            ok = showFacebookRewardedVideo();
        } else if (adList[0] == unityType) {
            ok = showUnityRewarded();
        } else if (adList[0] == vungleType) {
            ok = showVungleRewarded();
        }
        if (ok) {
            return true;
        }
        return tryRewardedAds(Arrays.copyOfRange(adList, 1, adList.length));
    }

    /**
     * Uses the same head-then-rest recursion as tryRewardedAds, calling the interstitial show
     * methods instead. It returns false only after every entry has failed.
     */
    public boolean tryInterstitialAds(int[] adList) {
        if (adList.length <= 0) {
            return false;
        }
        boolean ok = false;
        if (adList[0] == admobType) {
            ok = showAdmobInterstitial();
        } else if (adList[0] == facebookType) {
            ok = showFacebookInterstitial();
        } else if (adList[0] == unityType) {
            ok = showUnityInterstitial();
        } else if (adList[0] == vungleType) {
            ok = showVungleInterstitial();
        }
        if (ok) {
            return true;
        }
        return tryInterstitialAds(Arrays.copyOfRange(adList, 1, adList.length));
    }

    /**
     * The path is built as cache dir, then video path, then fileName, then the video
     * suffix. The VideoView and its controller are built once; later calls only set a new path and
     * restart playback.
     */
    @Override
    public void playVideo(String fileName) {
        // The parts are joined with no separators added, so any slashes must already be part of
        // the cache dir, the video path or the file name.
        final String videoCachePath = ResourceManager.getInstance().getCacheDir() + RemoteConfig.getVideoPath() + fileName + SoundEngine.getInstance().getVideoSuffix();
        try {
            if (this.videoView == null) {
                videoView = new VideoView(this);
                // The view is then sized to the full display in pixels.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                layoutParams.width = displaymetrics.widthPixels;
                layoutParams.height = displaymetrics.heightPixels;
                videoView.setLayoutParams(layoutParams);
                mediaController = new MediaController(this);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
                GameContext.getInstance().getActivity().getRootLayout().addView(videoView);
                // Puts the video surface above the game's other views.
                videoView.setZOrderOnTop(true);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Playback starts muted.
                        mediaPlayer.setVolume(0, 0);
                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // When playback finishes, the view is hidden and the engine is told to
                        // resume, matching the notifyRestart call after start.
                        videoView.stopPlayback();
                        videoView.setVisibility(View.INVISIBLE);
                        videoPlaying = false;
                        ResourceManager.getInstance().notifyResume(getApplicationContext().getPackageName());
                    }
                });
                videoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Only touches near the top edge are consumed
                        float y = motionEvent.getY();
                        return y < 100f;
                    }
                });
            }
            // Each call makes the view visible again, swaps in the new file and restarts playback.
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(videoCachePath);
            videoView.start();
            ResourceManager.getInstance().notifyRestart(this.getApplicationContext().getPackageName());
        } catch (Exception e) {
        }
    }

    /**
     * Handles only one product per call, with remove-ads taking priority. For example, an
     * inventory holding both the 099 and 499 products dispatches and consumes only the 099 one
     * this time.
     */
    @Override
    public void onInventoryLoaded(Inventory inventory) {
        if (inventory.hasPurchase(removeAdsProductId)) {
            adsEnabled = false;
            hideBanner(0);
            ResourceManager.getInstance().dispatchCode1();
        } else if (inventory.hasPurchase(product099Id)) {
            ResourceManager.getInstance().dispatchCp(product099Id);
            Purchase purchase = inventory.getPurchase(product099Id);
            consumeItem(purchase);
        } else if (inventory.hasPurchase(product499Id)) {
            ResourceManager.getInstance().dispatchCp(product499Id);
            Purchase purchase = inventory.getPurchase(product499Id);
            consumeItem(purchase);
        } else if (inventory.hasPurchase(product999Id)) {
            ResourceManager.getInstance().dispatchCp(product999Id);
            Purchase purchase = inventory.getPurchase(product999Id);
            consumeItem(purchase);
        }
    }

    @Override
    public void refreshInterstitial() {
        refreshAdmobInterstitial();
    }

    @Override
    public void onPurchaseConsumed(final Purchase purchase) {
        // Dispatched for every sku, including remove-ads. Then remove-ads disables ads and hides
        // the banner, and any other sku is passed to consumeItem.
        ResourceManager.getInstance().dispatchCp(purchase.getSku());
        if (purchase.getSku().equals(removeAdsProductId)) {
            ResourceManager.getInstance().dispatchCode1();
            adsEnabled = false;
            hideBanner(0);
        } else {
            consumeItem(purchase);
        }
    }

    @Override
    public void refreshRewardedAd() {
        refreshAdmobRewarded();
    }

    @Override
    public boolean isDebugBuild() {
        return true;
    }

    @Override
    public String getPublicKey() {
        return "YOUR_LICENSE_PUBLIC_KEY";
    }
}
