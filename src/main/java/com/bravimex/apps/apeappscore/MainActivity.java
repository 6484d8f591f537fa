/*
 * Hosts a web app in a WebView and connects it to native services: banner, interstitial and
 * rewarded ads, in-app billing for two stores, Play Games, review prompts, home-screen shortcuts,
 * ad consent, launch files and system-bar styling. onCreate runs setup in a fixed order: TV
 * detection, an optional Play Games sign-in check, launch-intent parsing, ad SDK start-up, billing
 * set-up, bar hiding, view binding, the storage permission prompt, and finally the WebView load
 * through CoreWebViewManager. Results go back to the page by loading javascript: URLs that call
 * page functions such as onSKUStatus, onSKUPurchased, onAndroidInterstitialDone and wacRewardDone.
 * Resource strings set to "0" switch features off throughout. Fields such as pendingCheckSku,
 * rewardWatched and didAskConsent are shared between the public entry points and the SDK
 * callbacks.
 */
package com.bravimex.apps.apeappscore;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.amazon.device.drm.LicensingListener;
import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes that onRequestPermissionsResult compares against; the microphone and camera
     * codes share one branch that grants the WebView's pending permission request.
     */
    public static int PERM_REQ_MICROPHONE = 240;
    public static int INSTALL_SHORTCUT_PERMISSION = 241;
    public static int PERM_REQ_LOCATION = 242;
    public static int PERM_REQ_CAMERA = 243;

    /**
     * Request codes passed to startActivityForResult when the Play Games achievement and
     * leaderboard screens are opened.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;

    private WebView wvMain;
    //in-app purchases
    private BillingClient gPlayBillingClient; //Amazon uses static PurchasingService class
    /**
     * Set true as soon as the Amazon purchasing listener is registered in initBillingClients;
     * onResume and doCheckSKU skip Amazon queries while it is false.
     */
    private boolean amazonBillingReady;
    /**
     * Maps each SKU to the holder recorded by purchaseAppSKU, so the later Play purchase callback
     * knows whether to consume or acknowledge it. A repeat purchase of the same SKU replaces the
     * earlier entry, and nothing in this class removes entries.
     */
    private final HashMap<String, InAppPurchaseHolder> gPlayPurchaseReference = new HashMap<>();
    //banner ad stuff
    private RelativeLayout adHolder;
    /**
     * Set by showBannerAd once consent has been handled, and cleared by removeBannerAd.
     */
    private boolean showAdsCalled;
    //interstitial ad stuff
    private boolean interstitialNeedsCallback = false;
    /**
     * Non-null only while a loaded AdMob interstitial is waiting to be shown; it is cleared when
     * the ad is dismissed or fails to show, and a new load starts at that point.
     */
    private InterstitialAd admobInterstitial;
    /**
     * Holds the Audience Network interstitial, which may still be loading, so callers must also
     * test isAdLoaded before showing it.
     */
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    //reward ad stuff
    private RewardedAd admobRewarded;
    /**
     * True from a successful rewarded-ad load until the ad is shown or fails; isRewardedReady
     * exposes it to callers.
     */
    private boolean rewardReady;
    /**
     * Set by the reward listener while the ad plays, and reported to the page as
     * wacRewardDone(true) or wacRewardDone(false) when the ad is dismissed.
     */
    private boolean rewardWatched;
    //other popup objects
    private String pendingShortcutTitle; //used in case permission is needed to create shortcut
    private String pendingShortcutParm;
    private String pendingShortcutIcon;
    /**
     * Filled from the launch intent's launch_path or wac_shortcut_intent extra; when both are
     * present the shortcut extra wins, because it is read second.
     */
    private String launchParm; //launch param for passing strings into webview
    /**
     * True when the UI mode reported at start-up is television; isTvDevice returns it.
     */
    private boolean appOnTV;
    /**
     * SKU whose ownership is being checked. It becomes null once an owned match is found or the
     * not-owned status has been sent, so a value that is still set at the end of a scan means the
     * SKU is not owned.
     */
    private String pendingCheckSku;
    private ReviewManager reviewManager;
    /**
     * Set by checkForLaunchFile when the app is opened with a data URI; for content URIs it points
     * at a copy in the cache directory.
     */
    private File launchFile; //for opening files from other apps or websites
    /**
     * Filled asynchronously after the Play Games sign-in check. It stays null until then, and also
     * when the player is not signed in or the player lookup fails.
     */
    private String playGamesPlayerId;
    //webview stuff
    private CoreWebViewManager coreManager;
    //native back handler
    private OnBackPressedCallback backCallback;
    /**
     * Name of a page function to call on back press; null disables backCallback, so the default
     * back handling applies.
     */
    private String backCallbackFunction;
    //google consent stuff
    private ConsentInformation consentInformation;
    /**
     * Becomes true in finalizeConsentFlow; until then the first banner or interstitial request is
     * sent through initConsent instead.
     */
    private boolean didAskConsent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before linkLayouts calls findViewById, which happens further down
        // in this method.
        super.onCreate(savedInstanceState);

        //hook up the layouts
        setContentView(R.layout.activity_main);

        //variables init
        didAskConsent = false;
        // Fields are reset explicitly so that a recreated activity starts with no pending
        // purchases, ads or launch data.
        gPlayBillingClient = null;
        amazonBillingReady = false;
        backCallbackFunction = null;
        pendingCheckSku = null;
        launchFile = null;
        playGamesPlayerId = null;
        pendingShortcutTitle = null;
        pendingShortcutParm = null;
        pendingShortcutIcon = null;
        launchParm = null;
        showAdsCalled = false;
        adHolder = null;
        admobInterstitial = null;
        facebookInterstitial = null;
        admobRewarded = null;
        rewardReady = false;
        reviewManager = null;
        appOnTV = false;

        // Only the mode at creation time is read, so a later change of UI mode does not update
        // appOnTV.
        UiModeManager uiManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if(uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            appOnTV = true;
        }

        //google play games init
        if(getString(R.string.platform_code).contentEquals("2") && !getString(R.string.game_services_project_id).contentEquals("0")) {
            PlayGamesSdk.initialize(this);
            //try to get player ID for device
            GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(MainActivity.this);
            // The sign-in check and the player lookup are two chained asynchronous steps, so
            // playGamesPlayerId may still be null for a while after onCreate returns.
            gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
                // A failed task counts as not signed in, and getResult is read only when the task
                // succeeded, so it cannot throw here.
                boolean isAuthenticated = (isAuthenticatedTask.isSuccessful() && isAuthenticatedTask.getResult().isAuthenticated());
                if (isAuthenticated) {
                    PlayGames.getPlayersClient(MainActivity.this).getCurrentPlayer()
                        .addOnCompleteListener(task -> {
                        // A failed player lookup leaves playGamesPlayerId unchanged, which at this
                        // point is still null.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        Player player = task.getResult();
                        playGamesPlayerId = player.getPlayerId();
                    });
                } else {
                    //not signed in
                    playGamesPlayerId = null;
                }
            });
        }

        //check if app was launched via file, and act on the file passed to it if so
        checkForLaunchFile();

        //ads api
        initAdvertising();

        //billing setup
        if(getString(R.string.platform_code).contentEquals("2") || getString(R.string.platform_code).contentEquals("3")) {
            // Ads and billing are set up before linkLayouts binds wvMain and adHolder, so their
            // callbacks that write to the page depend on running after onCreate has bound those
            // views.
            initBillingClients();
        }

        //deal with hiding in-app status and nav bars
        hideStatusNavBars();

        //get references to major layout objects
        linkLayouts();

        //ask for storage file permissions
        handleFilesystemPermissions();

        //set up webview
        initWebview();
    }

    @Override
    public void onDestroy() {
        // coreManager can be null if onCreate did not reach initWebview; the manager releases its
        // resources before the activity is torn down.
        if(coreManager != null) {
            coreManager.onDestroy();
        }

        super.onDestroy();
    }

    public void onResume() {
        super.onResume();

        //query Amazon purchase updates on resume to pick up completed purchases
        if(amazonBillingReady) {
            // Both queries answer through AmazonPurchasingListener; passing false asks only for
            // changes since the last sync rather than the full purchase history, which picks up
            // purchases completed while the app was in the background.
            PurchasingService.getUserData();
            PurchasingService.getPurchaseUpdates(false);
        }

        //run focus on web javascript
        if(wvMain != null) {
            // Loading a javascript: URL runs the script in the current page; dispatching a window
            // focus event lets page listeners react to the app coming back to the foreground.
            runOnUiThread(() -> {
                wvMain.loadUrl("javascript:window.dispatchEvent(new Event('focus'));");
            });
        }
    }

    public void onPause() {
        super.onPause();

        //run blur on web javascript
        if(wvMain != null) {
            // This is the counterpart of the focus event in onResume, so the page sees blur
            // whenever the activity pauses.
            runOnUiThread(() -> {
                wvMain.loadUrl("javascript:window.dispatchEvent(new Event('blur'));");
            });
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If the first result is granted, the WebView permission request held by coreManager is
        // granted for every resource it asked for. A denial leaves that pending request unanswered
        // here.
        if(requestCode == PERM_REQ_MICROPHONE || requestCode == PERM_REQ_CAMERA) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(coreManager != null) {
                    PermissionRequest pending = coreManager.getPermissionRequest();
                    if(pending != null) {
                        pending.grant(pending.getResources());
                    }
                }
            }
        }

        // Runs whatever the user chose. createShortcut checks the permission itself, so a denial
        // leads back into its request path instead of creating the shortcut.
        if (requestCode == INSTALL_SHORTCUT_PERMISSION) {
            createShortcut(pendingShortcutTitle, pendingShortcutParm, pendingShortcutIcon);
        }
    }

    private void linkLayouts() {
        wvMain = findViewById(R.id.wvMain);
        adHolder = findViewById(R.id.adHolder);

        // Registered disabled. setOnBackHandler enables it only while a page function name is set;
        // otherwise back presses go to the default handling.
        backCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                // The name is concatenated straight into the script with "()" appended; for
                // example, "goBack" runs goBack() in the page.
                if(backCallbackFunction != null) {
                    runOnUiThread(() -> {
                        wvMain.loadUrl("javascript:" + backCallbackFunction + "()");
                    });
                }
            }
        };
        // Adding the callback with this activity as lifecycle owner removes it automatically when
        // the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    //set up the webview manager and load the start page
    private void initWebview() {
        // The manager needs wvMain, so this must run after linkLayouts.
        coreManager = new CoreWebViewManager(this, wvMain);
        // A remote_host of "0" selects the bundled index page under android_asset; any other value
        // is used as the start URL exactly as given.
        if(getString(R.string.remote_host).contentEquals("0")) {
            coreManager.init("file:///android_asset/html5/app/index.html");
        }
        else {
            coreManager.init(getString(R.string.remote_host));
        }
    }

    private void hideStatusNavBars() {
        if(getString(R.string.go_fullscreen).contentEquals("1")) {
            Window window = getWindow();
            View decorView = window.getDecorView();

            // The legacy flags cover older releases, while the insets controller below hides the
            // system bars through the newer API. Immersive sticky lets a swipe show the bars
            // briefly before they hide again.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);

            // Letting content draw behind the system bars stops the layout from reserving space
            // for them once they are hidden.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, decorView);
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        }

        // Runs whether or not fullscreen is on; force_landscape is read on its own.
        if(this.getString(R.string.force_landscape).contentEquals("1")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void initAdvertising() {
        // AdMob starts only when an app id is set and at least one of the banner, interstitial or
        // rewarded units is configured.
        if(!getString(R.string.admob_app_id).contentEquals("0")) {
            if(!getString(R.string.admob_banner).contentEquals("0") || !getString(R.string.admob_interstitial).contentEquals("0") || !getString(R.string.admob_rewarded).contentEquals("0")) {
                // Preloading waits for the initialization callback, so load requests go out only
                // after the SDK is ready. Banners are not preloaded; showBannerAd loads them on
                // demand.
                MobileAds.initialize(this, initializationStatus -> {
                    //make sure we preload interstitial in case it's wanted
                    if(!getString(R.string.admob_interstitial).contentEquals("0")) {
                        preloadAdmobInterstitial();
                    }
                    //make sure we preload rewarded ad as well
                    if(!getString(R.string.admob_rewarded).contentEquals("0")) {
                        preloadAdmobRewarded();
                    }
                });
            }
        }

        // The Audience Network SDK starts when a Facebook banner or interstitial unit is set. The
        // interstitial preload starts straight away, without waiting for any completion callback.
        if(!getString(R.string.facebook_banner).contentEquals("0") || !getString(R.string.facebook_interstitial).contentEquals("0")) {
            AudienceNetworkAds.initialize(this);

            //make sure we preload interstitial in case it's wanted
            if(!getString(R.string.facebook_interstitial).contentEquals("0")) {
                preloadFacebookInterstitial();
            }
        }
    }

    public void showBannerAd() {
        // The first call goes into the consent flow, which calls showBannerAd again after
        // didAskConsent has been set to true.
        if(!didAskConsent) {
            initConsent("banner", false);
            return;
        }

        showAdsCalled = true;

        //determine which ad network is available to load
        if(!getString(R.string.facebook_banner).contentEquals("0")) {
            showFacebookBanner();
        }
        else if(!getString(R.string.admob_banner).contentEquals("0")) {
            showAdmobBanner();
        }
        else {
            showApeAppsBanner();
        }
    }

    private void showAdmobBanner() {
        // Each call replaces the current banner, so repeated calls keep only one ad view in the
        // holder.
        adHolder.removeAllViews(); //clear out any prior banner

        //prep Admob
        final AdView admobBanner = new AdView(this);

        //determine total available screen pixels for banner (is important for adaptive banners)
        AdSize adSize = getAdMobSize();

        //set banner size and ad unit
        admobBanner.setAdSize(adSize);
        // The ad unit id comes from the admob_banner resource string, which showBannerAd has
        // already checked is not "0".
        admobBanner.setAdUnitId(getString(R.string.admob_banner));
        // The view is added and the holder made visible before the load finishes, so the space
        // appears at once and stays in place if the load fails.
        adHolder.addView(admobBanner); //place our Admob banner in the banner holder
        adHolder.setVisibility(View.VISIBLE); //show the banner holder
        // On a load failure the AdMob view is replaced by the cross-promotion banner, because
        // showApeAppsBanner clears adHolder first.
        admobBanner.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);

                //if adMob fails to load, try to load the cross-promotion ad
                showApeAppsBanner();
            }
        });

        // A default request with no extra targeting or extras.
        AdRequest adRequest = new AdRequest.Builder().build();
        admobBanner.loadAd(adRequest);
    }

    private AdSize getAdMobSize() {
        // Uses the whole display width, not the holder's width. For example, 1080 px at density
        // 2.625 gives 411 dp, and AdMob picks a banner height for that width in the current
        // orientation.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The cast truncates rather than rounds; for example, 411.43 becomes 411.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void showFacebookBanner() {
        adHolder.removeAllViews(); //clear out any prior banner

        //setup facebook
        final com.facebook.ads.AdView fb_banner = new com.facebook.ads.AdView(MainActivity.this, getString(R.string.facebook_banner), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        // If Facebook fails, AdMob is tried when it is configured, otherwise the cross-promotion
        // banner. Because showAdmobBanner falls back to cross-promotion on its own failure, one
        // request can pass through all three sources.
        com.facebook.ads.AdListener listener = new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

                //failed to load Facebook, try AdMob next, assuming it's set
                if(!getString(R.string.admob_banner).contentEquals("0")) {
                    showAdmobBanner();
                }
                else { //go to the cross-promotion ad by default if other networks fail to load or are disabled
                    showApeAppsBanner();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                //successfully loaded Facebook banner
            }

            @Override
            public void onAdClicked(Ad ad) { }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        // As in the AdMob path, the holder is shown before the load result arrives.
        adHolder.addView(fb_banner); //place our Facebook banner in the banner holder
        adHolder.setVisibility(View.VISIBLE); //show the banner holder

        // The listener is attached through the load configuration, so it receives the errors and
        // events of this load only.
        fb_banner.loadAd(fb_banner.buildLoadAdConfig().withAdListener(listener).build());
    }

    private void showApeAppsBanner() {
        //fallback webview that shows the cross-promotion banner if all ad networks above fail to load
        adHolder.removeAllViews(); //clear out any prior banner

        // A new WebView is created on each call. The settings below allow scripts, DOM storage,
        // file and content access, and media playback without a user gesture for the banner page.
        WebView wvBanner = new WebView(this);
        WebSettings webSettings = wvBanner.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDomStorageEnabled(true);
        String baseURL = "https://market.vendor.example/app_resources/native_banner_display.php?";
        // The query carries the app_id and platform_code resource strings; the other parameters
        // are fixed values.
        String args = "bc=000000&dt=0&a=" + getString(R.string.app_id) + "&p=" + getString(R.string.platform_code) + "&kg=0";
        wvBanner.loadUrl(baseURL + args);

        // The holder gets a fixed 50 dp height converted to pixels; for example, 50 dp at density
        // 3.0 becomes 150 px. The int cast truncates any fraction.
        float heightPX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) heightPX);

        adHolder.addView(wvBanner, params);
        adHolder.setVisibility(View.VISIBLE); //show the banner holder
    }

    public void removeBannerAd() {
        // Clearing showAdsCalled records that banners are no longer wanted.
        showAdsCalled = false;

        //nuke the adHolder/ad webviews
        adHolder.removeAllViews(); //clear out any prior banner
        // GONE frees the holder's layout space instead of leaving a blank strip.
        adHolder.setVisibility(View.GONE); //hide the banner holder
    }

    public void purchaseAppSKU(String sku, boolean consumeIt) {
        // The holder is stored before the store flow starts, so handleGplayPurchase can read
        // consumeIt when the result arrives. The coin value passed here is 0.
        final InAppPurchaseHolder iaph = new InAppPurchaseHolder(sku, 0, consumeIt);
        gPlayPurchaseReference.put(sku, iaph);

        // platform_code "2" uses Play billing and "3" uses Amazon; for any other value the holder
        // is stored but no purchase starts.
        if(getString(R.string.platform_code).contentEquals("2")) {
            purchaseSKUGplay(sku);
        }
        if(getString(R.string.platform_code).contentEquals("3")) {
            // The Amazon result comes back asynchronously in
            // AmazonPurchasingListener.onPurchaseResponse.
            PurchasingService.purchase(sku);
        }
    }

    private void purchaseSKUGplay(String productSKU) {
        // Returns without telling the page when the Play client was not built, which happens for
        // platform codes other than "2".
        if (gPlayBillingClient == null) {
            return;
        }

        // Queries a single one-time (INAPP) product, so subscription ids are not found by this
        // query.
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    ImmutableList.of(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productSKU)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                    )
                )
                .build();

        // Product details arrive asynchronously, and the flow is launched from inside this
        // callback for the product whose id matches. A non-OK response or an empty list ends the
        // request without a message to the page.
        gPlayBillingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for(ProductDetails pd: productDetailsList) {
                    if(pd.getProductId().contentEquals(productSKU)) {
                        //found the needed SKU
                        ImmutableList productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(pd)
                                                .build()
                                );

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                        // Whatever the user does in the flow is delivered to the purchases
                        // listener set in initBillingClients.
                        gPlayBillingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                    }
                }
            }
        });
    }

    public void doCheckSKU(String sku) {
        if(getString(R.string.platform_code).contentEquals("2")) {
            // Play answers immediately from the locally owned purchases queried in checkSKUGplay.
            checkSKUGplay(sku);
        }
        if(getString(R.string.platform_code).contentEquals("3")) {
            //Amazon only
            pendingCheckSku = sku;

            if(amazonBillingReady) {
                PurchasingService.getPurchaseUpdates(false);
            }
        }
    }

    private void checkSKUGplay(String sku) {
        if (gPlayBillingClient == null) {
            return;
        }

        // pendingCheckSku doubles as the result: the scan below sets it to null when an owned
        // product matches.
        pendingCheckSku = sku; //this will lock to null if item is already purchased

        // Asks for the purchases the user currently owns among one-time products; a non-OK
        // response sends nothing to the page and leaves the SKU pending.
        gPlayBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), ((billingResult, list) -> {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Each owned product id is compared with the pending SKU. For example, checking
                // "gold" while ["gold"] is owned leaves the field null, and status '1' is
                // reported.
                for(Purchase purchase : list) {
                    for (String pSku : purchase.getProducts()) {
                        if(pendingCheckSku != null && pSku.contentEquals(pendingCheckSku)) {
                            pendingCheckSku = null;
                            break;
                        }
                    }
                }

                // The owned branch uses the method parameter for the SKU because the field has
                // already been cleared.
                if(pendingCheckSku == null && sku != null) {
                    //owns it
                    runOnUiThread(() -> {
                        wvMain.loadUrl("javascript:onSKUStatus('" + sku + "','1')");
                    });
                }
                else if(pendingCheckSku != null) {
                    // No match left the field set, so status '0' is sent and the field is cleared
                    // for the next check.
                    runOnUiThread(() -> {
                        wvMain.loadUrl("javascript:onSKUStatus('" + pendingCheckSku + "','0')");
                    });
                    pendingCheckSku = null;
                }
            }
        }));
    }

    private void initBillingClients() {
        if(getString(R.string.platform_code).contentEquals("2")) {
            // Results of launchBillingFlow arrive in this listener. Each purchase in an OK result
            // goes to handleGplayPurchase; cancellations and errors are dropped without a message
            // to the page.
            gPlayBillingClient = BillingClient.newBuilder(this)
                .setListener((billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (com.android.billingclient.api.Purchase purchase : purchases) {
                            handleGplayPurchase(purchase);
                        }
                    }
                })
                .enablePendingPurchases()
                .build();

            //gPlay billing
            gPlayBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    billingResult.getResponseCode();
                }
                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }

        // License verification and listener registration are both started here, and
        // amazonBillingReady is set right after registration without waiting for any response.
        if(getString(R.string.platform_code).contentEquals("3")) {
            //amazon billing
            LicensingListener licenseListener = new LicensingCallback();
            // The license response goes to LicensingCallback, whose handler does nothing with it.
            LicensingService.verifyLicense(getApplicationContext(), licenseListener);

            PurchasingListener purchaseListener = new AmazonPurchasingListener();
            // The application context is registered, so the listener's callbacks reach this
            // activity instance through its MainActivity.this references.
            PurchasingService.registerListener(getApplicationContext(), purchaseListener);
            amazonBillingReady = true;
        }
    }

    //amazon only
    private static class LicensingCallback implements LicensingListener {
        @Override
        public void onLicenseCommandResponse(LicenseResponse licenseResponse) {

        }
    }

    //amazon only
    public class AmazonPurchasingListener implements PurchasingListener {

        /**
         * Passed to getPurchaseUpdates when more pages are fetched; false keeps those follow-up
         * queries incremental.
         */
        boolean reset = false;

        @Override
        public void onUserDataResponse(UserDataResponse response) {
            response.getRequestStatus();
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            //purchase was made
            Receipt receipt = response.getReceipt();

            // A null receipt means there is nothing to fulfil: the user sees an error toast and
            // the page is not told.
            if(receipt == null) {
                Toast.makeText(MainActivity.this, "Unable to make purchase ex03", Toast.LENGTH_LONG).show();
                return;
            }

            final String sku = receipt.getSku();

            // SUCCESSFUL and ALREADY_PURCHASED are handled the same way: fulfilment is reported to
            // Amazon with the receipt id, then the page gets onSKUPurchased with the SKU and the
            // receipt id. Other statuses only show a toast.
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:

                    // Reporting FULFILLED tells Amazon that the item was delivered; this is sent
                    // before the page hears about the purchase.
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    // WebView calls must run on the UI thread, so the page callback is posted
                    // there.
                    runOnUiThread(() -> {
                        wvMain.loadUrl("javascript:onSKUPurchased('" + sku + "','" + receipt.getReceiptId() + "')");
                    });

                    break;
                case ALREADY_PURCHASED:

                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    runOnUiThread(() -> {
                        wvMain.loadUrl("javascript:onSKUPurchased('" + sku + "','" + receipt.getReceiptId() + "')");
                    });

                    break;
                default:
                    Toast.makeText(MainActivity.this, "Unable to make purchase ex03", Toast.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) {
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            //used to see if a purchase exists or not in order to lock/unlock content for it

            if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                // Each receipt is compared with pendingCheckSku. The first match clears it and
                // reports '1', so later receipts for the same SKU send nothing.
                for (final Receipt receipt : response.getReceipts()) {
                    final String sku = receipt.getSku();

                    if(pendingCheckSku != null && sku.contentEquals(pendingCheckSku)) {
                        pendingCheckSku = null;

                        runOnUiThread(() -> {
                            wvMain.loadUrl("javascript:onSKUStatus('" + sku + "','1')");
                        });
                    }
                }

                // Results can arrive in pages. hasMore fetches the next page into this same
                // method, and pendingCheckSku stays set until a match is found or the last page
                // arrives.
                if(response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(reset);
                }
                else {
                    // Only after the last page does a SKU that is still pending count as not owned
                    // and get status '0'. A failed response sends nothing and leaves it pending.
                    if(pendingCheckSku != null) {
                        runOnUiThread(() -> {
                            wvMain.loadUrl("javascript:onSKUStatus('" + pendingCheckSku + "','0')");
                        });
                        pendingCheckSku = null;
                    }
                }
            }
        }
    }

    private void handleGplayPurchase(Purchase purchase) {
        // Only PURCHASED purchases are settled. Any other state, such as pending, gets a toast and
        // is left for a later update from the listener.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // A purchase can hold several products, and each is settled with its holder. A SKU not
            // stored by purchaseAppSKU, for example after the activity was recreated and the map
            // emptied, gets a default holder that is acknowledged rather than consumed.
            for (String sku : purchase.getProducts()) {
                if(gPlayPurchaseReference.containsKey(sku)) {
                    InAppPurchaseHolder iaph = gPlayPurchaseReference.get(sku);
                    acknowledgeGplayPurchaseNew(purchase, iaph);
                }
                else {
                    InAppPurchaseHolder iaph = new InAppPurchaseHolder(sku, 0, false);
                    acknowledgeGplayPurchaseNew(purchase, iaph);
                }
            }
        }
        else {
            Toast.makeText(this, "Your purchase is pending...", Toast.LENGTH_LONG).show();
        }
    }

    private void acknowledgeGplayPurchaseNew(Purchase purchase, InAppPurchaseHolder iaph) {
        if(purchase == null) {
            return;
        }

        // An already acknowledged purchase returns before any page callback, so onSKUPurchased is
        // not sent again for it.
        if (purchase.isAcknowledged()) {
            //already acknowledged so do nothing
            return;
        }

        // When there is no holder, the loop keeps the last product id of the purchase; for
        // example, ["a","b"] yields "b".
        if(iaph == null) { //no holder, use the last product of the purchase
            String sku = null;
            for (String pSku : purchase.getProducts()) {
                sku = pSku;
            }

            if(sku != null) {
                final String backupSKU = sku;

                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // The acknowledgement is asynchronous, and its result is only logged; the page is
                // notified without waiting for it.
                gPlayBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> Log.d("WebShell", "gPlay Purchase was Acknowledged"));

                runOnUiThread(() -> {
                    wvMain.loadUrl("javascript:onSKUPurchased('" + backupSKU + "','" + purchase.getOrderId() + "')");
                });
            }
        }
        else {
            // Consuming acknowledges the purchase and lets the item be bought again. Items that
            // are not consumed are acknowledged, because Play refunds purchases that stay
            // unacknowledged.
            if(iaph.getConsume()) { //consumable
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                gPlayBillingClient.consumeAsync(consumeParams, (billingResult, outToken) -> Log.d("WebShell", "gPlay Purchase was consumed: " + iaph.getSKU()));
            }
            else { //non-consumable
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                gPlayBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> Log.d("WebShell", "gPlay Purchase was Acknowledged"));
            }

            // The page gets onSKUPurchased with the SKU and order id right after the request is
            // sent, before the consume or acknowledge result arrives.
            runOnUiThread(() -> {
                wvMain.loadUrl("javascript:onSKUPurchased('" + iaph.getSKU() + "','" + purchase.getOrderId() + "')");
            });
        }
    }

    public boolean isTvDevice() {
        return appOnTV;
    }

    public void presentGplayRateWindow() {
        // Created on first use and reused by later calls.
        if(reviewManager == null) {
            reviewManager = ReviewManagerFactory.create(this);
        }

        // Requesting review info and launching the flow are two asynchronous steps; if the request
        // fails, nothing is shown and the caller is not told.
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                });
            }
        });
    }

    public void showInterstitial(boolean callbackDone) {
        // The first call goes through consent, and finalizeConsentFlow calls this method again
        // with the same callbackDone value.
        if(!didAskConsent) {
            initConsent("interstitial", callbackDone);
            return;
        }

        // Stored before showing, because the dismiss handlers read it later to decide whether to
        // notify the page.
        interstitialNeedsCallback = callbackDone;

        //determine if admob interstitial is ready
        if(admobInterstitial != null) {
            admobInterstitial.show(this);
        }
        else if(facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
            facebookInterstitial.show();
        }
    }

    /**
     * Uses the same test as showInterstitial, so true here means a show call will display an ad.
     */
    public boolean isInterstitialAvailable() {
        if(admobInterstitial != null) {
            return true;
        }
        return facebookInterstitial != null && facebookInterstitial.isAdLoaded();
    }

    //ADMOB full screen ad, for preloading interstitial ad before it's needed
    private void preloadAdmobInterstitial() {
        // Cleared first, so isInterstitialAvailable reports false while the new load is in flight.
        admobInterstitial = null;

        String adUnitID = getString(R.string.admob_interstitial);

        AdRequest adRequest = new AdRequest.Builder().build();
        // The load is asynchronous; a failure leaves the field null, and no retry is started from
        // here.
        InterstitialAd.load(this,adUnitID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                admobInterstitial = null;
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                // The ad becomes showable from this moment, and showInterstitial picks it up on
                // its next call.
                admobInterstitial = interstitialAd;

                admobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // Each ad object is shown at most once, so the reference is dropped and a
                        // fresh load starts before the page is notified.
                        admobInterstitial = null;

                        //pre-load a new interstital now, in case it gets used again
                        preloadAdmobInterstitial();

                        //run callback to game so it can continue
                        if(interstitialNeedsCallback) {
                            runOnUiThread(() -> {
                                wvMain.loadUrl("javascript:onAndroidInterstitialDone();");
                            });
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);

                        //ad failed to show, so drop it and pre-load a new one
                        admobInterstitial = null;
                        // A failed show is treated like a dismissal: reload, then notify the page
                        // if it asked for a callback, so it is not left waiting.
                        preloadAdmobInterstitial();

                        if(interstitialNeedsCallback) {
                            runOnUiThread(() -> {
                                wvMain.loadUrl("javascript:onAndroidInterstitialDone();");
                            });
                        }
                    }
                });
            }
        });
    }

    //FACEBOOK full screen ad, for pre-loading interstitial ad before it's needed
    private void preloadFacebookInterstitial() {
        // A new instance is created on every preload, replacing any earlier reference.
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, getString(R.string.facebook_interstitial));

        // Load a new interstitial.
        facebookInterstitial.loadAd(facebookInterstitial.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            // Dismissal drops the shown ad, starts a new preload and, if requested, tells the page
            // it can continue.
            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                facebookInterstitial = null;

                //pre-load a new interstital now, in case it gets used again
                preloadFacebookInterstitial();

                //run callback to game so it can continue
                if(interstitialNeedsCallback) {
                    runOnUiThread(() -> {
                        wvMain.loadUrl("javascript:onAndroidInterstitialDone();");
                    });
                }
            }

            // A load error drops the reference; preloadFacebookInterstitial runs again only from
            // onInterstitialDismissed or initAdvertising.
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                facebookInterstitial = null;
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        }).build());
    }

    public boolean isRewardedReady() {
        return rewardReady;
    }

    private void preloadAdmobRewarded() {
        // Both flags are reset before loading, so isRewardedReady is false until onAdLoaded sets
        // it.
        rewardWatched = false;
        rewardReady = false;

        String adUnitID = getString(R.string.admob_rewarded);

        AdRequest adRequest = new AdRequest.Builder().build();
        // The load is asynchronous; on failure the ad stays null, and showRewardedVideo reports
        // that no video is available.
        RewardedAd.load(this,adUnitID, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                admobRewarded = null;
                rewardReady = false;
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                admobRewarded = rewardedAd;
                rewardReady = true;

                // Callbacks are attached as soon as the ad loads, so the dismiss event can report
                // the reward result.
                setAdmobRewardedCallback();
            }
        });
    }

    private void setAdmobRewardedCallback() {
        if(admobRewarded == null) {
            return;
        }

        admobRewarded.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // An ad object is shown only once, so the reference is dropped when it is shown.
                // The reward listener and the dismiss callback still fire on the ad object itself.
                admobRewarded = null;
                rewardReady = false;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                // A show failure only drops the ad; no new load starts from here.
                admobRewarded = null;
                rewardReady = false;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                admobRewarded = null;
                rewardReady = false;

                // Dismissal is where the page learns the result and the next ad starts loading.
                sendAdmobRewardDone();
            }
        });
    }

    private void sendAdmobRewardDone() {
        runOnUiThread(() -> {
            // rewardWatched is read on the UI thread after the reward listener set it during
            // playback. For example, closing the video early leaves it false and sends
            // wacRewardDone(false).
            if(rewardWatched) {
                wvMain.loadUrl("javascript:wacRewardDone(true);");
            }
            else {
                wvMain.loadUrl("javascript:wacRewardDone(false);");
            }
            // Reset after reporting, so the next ad starts from an unwatched state.
            rewardWatched = false;
            rewardReady = false;

            //load another ad right away for next time
            preloadAdmobRewarded();
        });
    }

    public void showRewardedVideo() {
        // Cleared before showing, so a reward from an earlier ad cannot carry over.
        rewardWatched = false;

        // The toast covers the case where no load has finished yet or the last ad was already
        // used.
        if(admobRewarded == null) {
            //no ad was ready to show
            Toast.makeText(this, "No video available!", Toast.LENGTH_LONG).show();
            return;
        }

        runOnUiThread(() -> {
            // Checked again on the UI thread because a callback can clear admobRewarded between
            // the first check and this task running.
            if(admobRewarded == null) {
                Toast.makeText(MainActivity.this, "No video available.", Toast.LENGTH_LONG).show();
                return;
            }
            // The reward listener fires only when the user earns the reward; sendAdmobRewardDone
            // reports the flag it sets.
            admobRewarded.show(MainActivity.this, rewardItem -> {
                // Handle the reward.
                rewardWatched = true;
                rewardReady = false;
            });
        });
    }

    private void checkForLaunchFile() {
        Intent launch = getIntent();
        if(launch == null) {
            return;
        }

        //launch path passed in by the caller
        if(launch.hasExtra("launch_path")) {
            // The value is prefixed to form a key=value string; for example, an extra of
            // "docs/a.txt" gives "launch_path=docs/a.txt".
            Bundle extras = launch.getExtras();
            launchParm = "launch_path=" + extras.getString("launch_path");
        }

        //handle app shortcuts
        if(launch.hasExtra("wac_shortcut_intent")) {
            Bundle extras = launch.getExtras();
            // The shortcut extra holds the parms string given to createShortcut, stored as is, and
            // overrides any launch_path read above.
            launchParm = extras.getString("wac_shortcut_intent");
        }

        //handle file opened externally
        if(launch.getData() == null) {
            //don't prepare for loading any file based on intent
            return;
        }

        // No data URI or no scheme means no launch file; launchParm from the extras is still kept.
        String scheme = launch.getScheme();
        if(scheme == null) {
            return;
        }

        // A content URI cannot be opened as a plain path, so its bytes are copied into the cache
        // directory under the provider's display name.
        if(scheme.contentEquals("content")) { //file originates from operating system's file access system

            // Can return null when the provider query fails or the name column cannot be read.
            String filename = getContentName(this.getContentResolver(), launch.getData());
            if(filename != null) {
                //keep only the last path segment so the copy stays inside the cache dir
                filename = new File(filename).getName();
            }
            // The input stream and the output file are both closed by try-with-resources. If the
            // open or the copy fails, the method returns with launchFile left unset.
            try (InputStream input = getContentResolver().openInputStream(launch.getData())) {
                if (input != null) {
                    try (FileOutputStream fos = new FileOutputStream(getCacheDir().getPath() + "/" + filename)) {
                        int read;
                        byte[] buffer = new byte[1024];
                        // The stream is copied in 1 KB chunks. read returns -1 at the end of the
                        // stream, and the > 0 test also stops on a zero-byte read.
                        while ((read = input.read(buffer)) > 0) {
                            fos.write(buffer, 0, read);
                        }
                    }
                }
                else {
                    return;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                return;
            }

            //set launch file to point to our new local copy of the file
            this.launchFile = new File(getCacheDir().getPath() + "/" + filename);
        }
        else {
            // For file URIs the decoded path is used directly; whether the file exists is not
            // checked.
            if(scheme.contentEquals("file") && launch.getData().getPath() != null) {
                //try to load the file off the path by itself
                this.launchFile = new File(launch.getData().getPath());
            }
            else { //other types of scheme like zip etc
                //try to get path as string, then have file object be retrieved off of that
                try {
                    String path = launch.getData().toString().replace(scheme + "://", "");
                    this.launchFile = new File(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks the provider for the DISPLAY_NAME column and returns the value from the first row, or
     * null when the query fails or the column cannot be read.
     */
    public static String getContentName(ContentResolver resolver, Uri uri){
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{ MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        if (cursor == null) {
            return null;
        }
        // The result of moveToFirst is not checked; on an empty cursor getString throws, the
        // exception is caught, and the method returns null.
        cursor.moveToFirst();
        // The projection has one column, so this is the index of DISPLAY_NAME, normally 0.
        int nameIndex = cursor.getColumnIndex(cursor.getColumnNames()[0]);
        String name = null;
        if(nameIndex >= 0){
            try {
                name = cursor.getString(nameIndex);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return name;
    }

    /**
     * Reports only whether a launch file reference was set; it does not check the file on disk.
     */
    public boolean doesLaunchFileExist() {
        if(launchFile == null) {
            return false;
        }
        return true;
    }

    public File getLaunchFile() {
        return launchFile;
    }

    private void handleFilesystemPermissions() {
        // With raw_filesystem_access set to "0", no storage prompt is shown at start-up.
        if(getString(R.string.raw_filesystem_access).contentEquals("0")) {
            return; //raw filesystem access not wanted for this project
        }

        // On Android 11 and later, missing all-files access sends the user to this app's settings
        // page. If that intent cannot be started, the general all-files access screen opens
        // instead. Earlier versions are not prompted here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            if (!checkPermission()) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                    startActivityForResult(intent, 2296);
                } catch (Exception e) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent, 2296);
                }
            }
        }
    }

    /**
     * Android 11 and later test all-files access; earlier versions need both the read and the
     * write storage permissions to count as granted.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            int readCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            return readCheck == PackageManager.PERMISSION_GRANTED
                    && writeCheck == PackageManager.PERMISSION_GRANTED;
        }
    }

    public void setOnBackHandler(String functionName) {
        // A null name disables the callback, which returns back presses to the default handling.
        backCallbackFunction = functionName;

        //callback is registered in linkLayouts
        backCallback.setEnabled((functionName != null));
    }

    public void createShortcut(String title, String parms, String icon) {
        // Android 8.0 and later ask the launcher to pin a shortcut through ShortcutManager; older
        // versions broadcast the legacy install intent after a permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //android 8.0+
            ShortcutManager mShortcutManager = getSystemService(ShortcutManager.class);

            // Enabled by default when a shortcut has been pinned.
            Bitmap myShortcutIconBMP = coreManager.urlToBitmap(icon);
            // Falls back to the launcher icon when the icon string cannot be turned into a bitmap.
            Icon myShortcutIcon = myShortcutIconBMP == null ? Icon.createWithResource(this, R.mipmap.ic_launcher) : Icon.createWithBitmap(myShortcutIconBMP);

            Intent intent = new Intent(this, MainActivity.class);
            // Opening the shortcut starts this activity with wac_shortcut_intent set to parms,
            // which checkForLaunchFile stores in launchParm.
            intent.putExtra("wac_shortcut_intent", parms);
            intent.setAction(Intent.ACTION_MAIN);

            // parms also serves as the shortcut id, so shortcuts created with the same parms share
            // an id.
            ShortcutInfo mShortcut = new ShortcutInfo.Builder(this, parms)
                    .setIntent(intent)
                    .setShortLabel(title)
                    .setIcon(myShortcutIcon)
                    .build();

            // The launcher shows its own confirmation; the null callback means this class is not
            // told whether the shortcut was pinned.
            mShortcutManager.requestPinShortcut(mShortcut, null);
        }
        else { //lesser than android 8.0
            // The legacy path needs the install-shortcut permission; without it, the arguments are
            // saved for onRequestPermissionsResult.
            if(ContextCompat.checkSelfPermission(this, "com.android.launcher.permission.INSTALL_SHORTCUT") != PackageManager.PERMISSION_GRANTED) {
                //save pending info for when the request is completed
                pendingShortcutTitle = title;
                pendingShortcutParm = parms;
                pendingShortcutIcon = icon;

                // Before Android 6.0 a missing permission leads to no request and no shortcut
                // here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // When a rationale is due, a dialog explains the request first and asks for
                    // the permission only if Grant is tapped.
                    if (shouldShowRequestPermissionRationale("com.android.launcher.permission.INSTALL_SHORTCUT")) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                        alertBuilder.setTitle("Add to Homescreen");
                        alertBuilder.setMessage(getString(R.string.app_name) + " needs permission in order to install a shortcut to the homescreen.");
                        alertBuilder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(new String[]{"com.android.launcher.permission.INSTALL_SHORTCUT"},INSTALL_SHORTCUT_PERMISSION);
                            }
                        });
                        alertBuilder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
                        alertBuilder.show();
                    } else { //no rationale needed, request directly
                        ActivityCompat.requestPermissions(this, new String[] { "com.android.launcher.permission.INSTALL_SHORTCUT" }, INSTALL_SHORTCUT_PERMISSION);
                    }
                }
            }
            else { //already has permission
                // Same icon fallback as the pinned path, but sent as an extra on the broadcast.
                Bitmap icon2 = coreManager.urlToBitmap(icon);

                Intent shortcutIntent = new Intent(this, MainActivity.class);
                shortcutIntent.putExtra("wac_shortcut_intent", parms);

                Intent addIntent = new Intent();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

                if (icon2 == null) {
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(this,
                                    R.mipmap.ic_launcher));
                } else {
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon2);
                }
                addIntent.setAction(
                        "com.android.launcher.action.INSTALL_SHORTCUT");
                // The broadcast asks the launcher to add the shortcut, and the home screen is then
                // brought to the front.
                getApplicationContext().sendBroadcast(addIntent);

                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
            }
        }
    }

    public String getLaunchParm() {
        return launchParm;
    }

    public String getPlayGamesPlayerId() {
        return playGamesPlayerId;
    }

    /**
     * Incremental achievements advance by steps; otherwise steps is ignored and the achievement is
     * unlocked outright.
     */
    public void unlockAchievement(String achievementID, int steps, boolean isIncremental) {
        if(isIncremental) {
            PlayGames.getAchievementsClient(this).increment(achievementID, steps);
        }
        else {
            PlayGames.getAchievementsClient(this).unlock(achievementID);
        }
    }

    public void showAchievements() {
        // The achievements screen opens only if the intent is fetched successfully; a failure does
        // nothing.
        PlayGames.getAchievementsClient(this)
                .getAchievementsIntent()
                .addOnSuccessListener(intent -> {
                    startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                });
    }

    public void submitHighScore(String leaderboardID, int score) {
        // The int score is widened to the long that submitScore takes, and the call's result is
        // not awaited.
        PlayGames.getLeaderboardsClient(this).submitScore(leaderboardID, score);
    }

    public void showLeaderboard(String leaderboardID) {
        // As with achievements, the leaderboard screen opens only when the intent is fetched
        // successfully.
        PlayGames.getLeaderboardsClient(this)
                .getLeaderboardIntent(leaderboardID)
                .addOnSuccessListener(intent -> {
                    startActivityForResult(intent, RC_LEADERBOARD_UI);
                });
    }

    public void setStatusBar(String theColor) {
        // Only 7-character values pass this check, for example "#1A2B3C"; null or other lengths
        // are ignored.
        if(theColor == null || theColor.trim().length() != 7) {
            return;
        }

        Window window = getWindow();
        // Drawing system bar backgrounds must be enabled for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.parseColor(theColor));

        //if the bar color is dark, use light status bar icons
        int[] colorVals = getRGB(theColor.replace("#",""));
        // A sum of the three channels below 383 counts as dark. For example, "#1A2B3C" gives
        // 26+43+60=129, so light icons are used; "#F0F0F0" gives 720, so dark icons are used.
        int lightBar = (colorVals[0] + colorVals[1] + colorVals[2] < 383) ? 0 : 1;

        // Icon appearance is set only on Android 11 and later; older versions keep their default
        // icon colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(lightBar == 0) {
                //light icons
                window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
            else {
                window.getInsetsController().setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
    }

    /**
     * Parses three pairs of hex digits given without '#'; for example, "1A2B3C" gives {26, 43,
     * 60}. Fewer than six characters or non-hex digits make it throw.
     */
    public static int[] getRGB(String hexColor) {
        int[] rgbOut = new int[3];

        for(int i = 0; i < 3; i++) {
            rgbOut[i] = Integer.parseInt(hexColor.substring((i * 2), ((i * 2)+2)), 16);
        }

        return rgbOut;
    }

    //gather user consent through the UMP SDK before showing the wanted ad
    private void initConsent(String wantedAd, boolean needsSendCallback) {
        // Users are not tagged as under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInformation = UserMessagingPlatform.getConsentInformation(MainActivity.this);
        // Taken before the update, so the callbacks can tell whether the ad was already requested
        // at the end of this method.
        boolean gatheredEarlier = consentInformation.canRequestAds();
        // The update and the form run asynchronously; the ad is requested from whichever path
        // first finds consent usable.
        consentInformation.requestConsentInfoUpdate(
                MainActivity.this,
                params,
                () -> {
                    // The consent information state was updated.
                    // You are now ready to check if a form is available.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(MainActivity.this, loadAndShowError -> {
                        // Consent has been gathered.
                        if (loadAndShowError != null) {
                            // Consent gathering failed.
                            Log.d("CORE","CONSENT LOAD ERROR: " + loadAndShowError);
                        }

                        //proceed with init, unless that was done already below
                        if (!gatheredEarlier && consentInformation.canRequestAds()) {
                            // Runs only when consent was not usable at the start and is usable
                            // now. If consent is withheld, didAskConsent stays false, so the next
                            // ad call asks again.
                            finalizeConsentFlow(wantedAd, needsSendCallback);
                        }
                    });
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.d("CORE","CONSENT ERROR: " + requestConsentError.getMessage());

                    //proceed with init, unless that was done already below
                    if (!gatheredEarlier) {
                        // If the info update fails, the ad is still requested, unless it was
                        // already requested through the earlier-consent path.
                        finalizeConsentFlow(wantedAd, needsSendCallback);
                    }
                });

        //if consent was already gathered earlier, proceed right away
        if (gatheredEarlier) {
            // With consent from an earlier run the ad is requested right away while the update
            // continues in the background; the !gatheredEarlier guards above keep it from being
            // requested twice.
            finalizeConsentFlow(wantedAd, needsSendCallback);
        }
    }

    private void finalizeConsentFlow(String wantedAd, boolean needsSendCallback) {
        // Set before calling back into showBannerAd or showInterstitial, which would otherwise
        // send the request straight back into initConsent.
        didAskConsent = true;

        if(wantedAd != null) {
            if (wantedAd.contentEquals("banner")) {
                showBannerAd();
            }
            if (wantedAd.contentEquals("interstitial")) {
                showInterstitial(needsSendCallback);
            }
        }
    }

    /**
     * Immutable record of how a SKU bought through purchaseAppSKU is settled; consumeIt chooses
     * consuming over acknowledging in acknowledgeGplayPurchaseNew.
     */
    private static class InAppPurchaseHolder {
        private String skuName;
        private int coinValue;
        private boolean consumeIt;

        public InAppPurchaseHolder(String skuName, int coinValue, boolean consumeIt) {
            this.skuName = skuName;
            this.coinValue = coinValue;
            this.consumeIt = consumeIt;
        }

        public String getSKU() {
            return skuName;
        }

        public int getCoinValue() {
            return coinValue;
        }

        public boolean getConsume() {
            return consumeIt;
        }
    }
}
