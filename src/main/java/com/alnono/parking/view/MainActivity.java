/*
 * Runs the app's web front end inside a WebView and connects it to native services: login storage,
 * location, phone and map apps, file and camera upload, sharing, payment, push messages and in-app
 * review. onCreate picks the start URL, and init sets up the token, WebView, receivers and
 * permissions before handleIntent loads the main or login page based on stored credentials. The
 * page calls native code through JavaScriptInterface, exposed as "arsparkingapp", and native code
 * answers by evaluating script through JSFunctions. A file chooser's callback is held across
 * onShowFileChooser, onRequestPermissionsResult and onActivityResult. Share-link values and a
 * pending push link are held until the main page finishes loading.
 */
package com.alnono.parking.view;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fingerpush.android.FingerNotification;
import com.fingerpush.android.FingerPushManager;
import com.fingerpush.android.NetworkUtility;
import com.fingerpush.android.interfaces.OnCampaignClickListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.navercorp.nid.NaverIdLoginSDK;
import com.navercorp.nid.oauth.OAuthLoginCallback;
import com.alnono.parking.ArsparkingApplication;
import com.alnono.parking.BackPressCloseHandler;
import com.alnono.parking.Constants;
import com.alnono.parking.R;
import com.alnono.parking.components.modals.OneButtonDialog;
import com.alnono.parking.databinding.ActivityMainBinding;
import com.alnono.parking.pref.PrefMgr;
import com.alnono.parking.receive.NetworkChangeReceiver;
import com.alnono.parking.utils.DialogUtils;
import com.alnono.parking.utils.PermissionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements LocationListener only so that it can be passed to requestLocationUpdates. The
 * listener callbacks are empty, so every position sent to the page comes from getLastKnownLocation
 * at the moment of the request.
 */
public class MainActivity extends AppCompatActivity implements LocationListener {

    /**
     * Request code for the share chooser started by setShared. onActivityResult has no branch for
     * it, so the share result is not read.
     */
    private static final int REQUEST_DAILY_TICKET_SHARE_CODE = 1001;
    /**
     * Bound from the view binding in onCreate. Every native-to-page call and every page load goes
     * through this view.
     */
    private WebView webView;
    /**
     * Splash overlay shown above the WebView until endSplash fades it out, or until loadWebUrl
     * hides it at once after a payment return.
     */
    private LinearLayout llSplash;
    // 결제 완료 여부 키값
    private static final String PAYMENT_FINISHED_KEY = "isPaymentFinished";
    // 프로덕트 id 키값
    private static final String EXTRA_PRODUCT_UID = "productUID";
    // 웹 메인 URL
    String webUrl = Constants.Companion.getWEB_URL();
    /**
     * Start page. onCreate may replace it with a same-origin "link" extra. onPageFinished compares
     * against it with exact string equality, so the share, push and in-app work only runs when the
     * finished URL matches it character for character.
     */
    String webMainUrl = Constants.Companion.getWEB_MAIN_URL();
    /**
     * Loaded instead of the main page when no usable stored credentials exist, and on back press
     * when credentials are empty.
     */
    String webLoginUrl = Constants.Companion.getWEB_LOGIN_URL();
    /**
     * Log tag used with Timber throughout this class.
     */
    private final String TAG = "ZMSMainActivity";
    // 앱 상태 관련 변수
    private boolean isSplashActive = true;
    // 인터페이스 구현 함수 객체
    private final JSFunctions mJSFunctions = new JSFunctions();
    /**
     * Receives the back press when navigation reaches a page where the WebView cannot or should
     * not go back. What it does with the press is defined in its own class.
     */
    private BackPressCloseHandler backPressCloseHandler;
    /**
     * Shared preference store taken from the application. It holds the member id, password, login
     * type, FCM token, saved position and last push link that this activity reads and writes.
     */
    private PrefMgr prefMgr;
    // 네트워크 연결 관련 변수
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * The offline dialog that is currently shown, if any. Keeping it lets onNetworkDisconnected
     * avoid stacking a second copy and lets reconnect or pause dismiss it.
     */
    private OneButtonDialog notConnectionServerDialog;
    // 웹뷰 이미지 업로드 관련 변수
    public static final int IMAGE_SELECTOR_REQ = 101;
    /**
     * executeImageUpload starts both the camera and the gallery chooser with this code, so the
     * CAMERA_CAPTURE_REQ branch of onActivityResult handles gallery picks, file picks and photos
     * alike.
     */
    public static final int CAMERA_CAPTURE_REQ = 102;
    /**
     * Pending WebView upload callback. It must get exactly one onReceiveValue, with URIs or null,
     * and is then cleared. A new chooser request first answers an older pending one with null.
     */
    private ValueCallback<Uri[]> mFilePathCallback = null;
    /**
     * Kept so that the upload can resume with the same accept and capture options after the
     * permission dialog returns.
     */
    private WebChromeClient.FileChooserParams mFileChooserParams = null;
    /**
     * Destination that runCamera creates before the camera starts. It is used when the camera
     * result carries no data, and deleteCameraImage removes it when the result came from somewhere
     * else.
     */
    private Uri cameraImageUri = null;
    /**
     * Guards the unregister call in onDestroy so it is only attempted after onResume has
     * registered the network receiver.
     */
    private boolean isReceiverRegistered = false;
    // 위치 관련 변수
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    /**
     * 1000 * 60 = 60000 ms, so location updates are requested at most once a minute. This applies
     * together with the 10 metre distance above, for both providers.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    /**
     * onActivityResult retries getNowMyPosition when a result arrives with this code.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION = 2;
    /**
     * Set by the position methods from LocationManager.isProviderEnabled. They are fields, so the
     * last checked state stays until the next request.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean isGetLocation = false;
    /**
     * Last fix read from a provider. Each request assigns it again, so a null from the network
     * provider makes the GPS fallback run even if an earlier call had a fix.
     */
    private Location location;
    /**
     * Kept between calls and 0.0 until a fix or a saved position is read. A request that finds no
     * fix therefore resends the previous coordinates.
     */
    private double myLat;
    private double myLon;
    /**
     * Assigned on each position request. onDestroy uses it to remove the update registrations made
     * with this activity as the listener.
     */
    private LocationManager locationManager;
    /**
     * Application context, not the activity. Naver SDK initialisation and the review manager are
     * created from it.
     */
    Context context = ArsparkingApplication.getAppContext();
    // 기타 변수
    private boolean isFromIntent = false;
    /**
     * Static reference to the Naver login SDK singleton. initNaverOAuthLogin assigns it in init
     * before any page can call reqNaverLogin or deleteLoginInfo.
     */
    private static NaverIdLoginSDK mNaverOAuthLoginModule;
    /**
     * Request code for PaymentWebViewActivity. Its result is handled at the end of
     * onActivityResult.
     */
    private static final int REQUEST_CODE_PAYMENT = 1000;
    // fcm token
    String devToken;
    // 권한 허용 여부
    boolean permissionsChecked = false;
    /**
     * Makes sure the in-app campaign is requested only on the first finished load of the main page
     * during this activity's life.
     */
    private boolean isFingerPushInAppCalled = false;

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // setDevice runs whether or not the notification permission was granted, so the
                // device is registered either way.
                setDevice();
            });

    /**
     * Push link copied from preferences by the checkPush callback in onNewIntent. onPageFinished
     * sends it to receivePushEvent once and then sets it back to null.
     */
    private String webLink = null;

    // in app review
    private ReviewManager manager;
    /**
     * Stays null until requestReviewFlow succeeds, and openReviewPopup returns without doing
     * anything while it is null.
     */
    private ReviewInfo reviewInfo;

    /**
     * Inflates the layout and binds the views first, because init and handleIntent use webView and
     * llSplash right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityMainBinding binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        webView = binding.webView;
        llSplash = binding.llSplash;

        prefMgr = ArsparkingApplication.getInstance().getPreference();
        backPressCloseHandler = new BackPressCloseHandler(this);

        // A "link" extra only replaces the start page when its scheme, host and port match the
        // main URL or the base web URL. For example, a link on another host leaves webMainUrl
        // unchanged.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            String link = extra.getString("link");
            if (link != null && !link.equalsIgnoreCase("") && (isSameOrigin(link, webMainUrl) || isSameOrigin(link, webUrl))) {
                webMainUrl = link;

            }

        }

        // init must run after the views and prefMgr are assigned; the WebView setup and the first
        // page load depend on both.
        init();
    }

    /**
     * Order matters here. The WebView is configured before handleIntent calls loadWebUrl. The
     * Naver module is set up before the page can request a login. The back callback is registered
     * while the activity is still alive.
     */
    private void init() {

        // Starts an asynchronous token fetch. A page that asks for user info before it completes
        // receives whatever token is already stored.
        getToken();
        initWebView();
        initBroadcast();
        initReview();
        initNaverOAuthLogin();

        // Canceling the notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted with id 1, if one is still showing when the app opens.
        notificationManager.cancel(1);

        // Back Press
        onBackPress();

        // Notification channels exist only from API 26. The id and name come from string
        // resources, and creating the channel is left to the FingerPush helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            FingerNotification mFingerNotification = new FingerNotification(this);
            mFingerNotification.createChannel(channelId, channelName);
        }

        // Requests the permission set defined in PermissionUtils. The answer arrives in
        // onRequestPermissionsResult under REQUEST_PERMISSIONS_CODE.
        checkAndRequestPermissions();

        // 앱이 처음 실행될 때 인텐트 처리
        handleIntent(getIntent());

        askNotificationPermission();

        // A launch intent with extras also goes through onNewIntent. That sets isFromIntent, runs
        // the push open check and calls handleIntent, and so loadWebUrl, a second time.
        if(getIntent().getExtras() != null){
            onNewIntent(getIntent());
        }
    }

    /**
     * Asks FingerPush to show an in-app campaign. If the user taps it, the campaign's m_link_url
     * is passed to the page's receivePushEvent; the other outcomes are only logged.
     */
    private void fingerPushInAppPush() {
        FingerPushManager mFingerPushManager = FingerPushManager.getInstance(this);
        mFingerPushManager.showInAppPush(new OnCampaignClickListener() {
            @Override
            public void onClick(JSONObject json) {
                Timber.i("onClick: %s", json.toString());

                try {
                    // JSONObject에서 "m_link_url" 값을 추출
                    String webLink = json.getString("m_link_url");
                    // getString throws JSONException when m_link_url is absent, and that is caught
                    // below. An empty link is skipped so the page is not called with ''.
                    if (!webLink.isEmpty()) {
                        // The link is escaped because it is placed inside a single-quoted
                        // JavaScript literal.
                        String script = "receivePushEvent('" + escapeJsString(webLink) + "')";

                        Timber.tag(TAG).e("WebView 전달: %s", script);

                        mJSFunctions.callJavascript(script);
                    }
                } catch (JSONException e) {
                    Timber.e(e, "웹링크 추출 중 오류 발생");
                }
            }

            @Override
            public void onFailed(String s, String s1) {
                Timber.i("onFailed");
            }

            @Override
            public void onNotToday(JSONObject json) {
                Timber.i("onNotToday: %s", json.toString());
            }

            @Override
            public void onClose(JSONObject json) {
                Timber.i("onClose: %s", json.toString());
            }
        });
    }

    /**
     * Check and request necessary permissions
     */
    private void checkAndRequestPermissions() {
        // 현재 진행되고 있는 화면 Activity
        Activity activity = MainActivity.this;

        // The activity is passed so PermissionUtils can show the system dialog. Results come back
        // to onRequestPermissionsResult.
        PermissionUtils.checkAndRequestPermissionsAll(activity);
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions register the
     * device right away, and on 33 or later registration waits for the permission answer.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                setDevice();
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            setDevice();
        }
    }

    /**
     * Registers this device with FingerPush. Both the completion and the error result are only
     * logged, so a failed registration does not change what the app does.
     */
    private void setDevice() {
        FingerPushManager mFingerPushManager = FingerPushManager.getInstance(this);
        mFingerPushManager.setDevice(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                Timber.tag(TAG).e("code : " + code + " | message : " + message);
            }

            @Override
            public void onError(String code, String message) {
                Timber.tag(TAG).e("code : " + code + " | message : " + message);
            }
        });
    }

    /**
     * Stores the FCM token in preferences when the task succeeds. On failure it logs and keeps the
     * previously stored token, which mobileSetUserInfo still sends to the page.
     */
    private void getToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Timber.tag(TAG).w(task.getException(), "Fetching FCM registration token failed");
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();

                    prefMgr.setToken(token);
                });
    }

    /*
      Splash Screen
    */
    public void endSplash() {
        // Waits 3000 ms, then fades the splash over 1500 ms, so it disappears about 4.5 s after
        // the call. Each call posts its own delayed animation. new Handler() uses the calling
        // thread's looper, which is the main thread for the network callbacks that call this.
        new Handler().postDelayed(() -> llSplash.animate()
                .alpha(0f)
                .setDuration(1500)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        llSplash.setVisibility(View.GONE);
                        isSplashActive = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }), 3000);
    }

    /**
     * Chooses between the main and login page. Credentials count as present only when the id and
     * password are both non-empty and are not the "ID" and "PW" values that deleteLoginInfo
     * writes. For example, after a logout the id is "ID", so the login page loads.
     */
    public void loadWebUrl() {
        // Read from getIntent(). onNewIntent here never calls setIntent, so this is the intent the
        // activity was created with.
        boolean isFromPaymentSuccess = getIntent().getBooleanExtra("isFromPaymentWebView", false);

        // Runs on the UI thread because WebView methods must be called there, and this method is
        // reached from intent handling.
        runOnUiThread(() -> {
            if (isFromPaymentSuccess) {
                if (!prefMgr.getSpMemberId().isEmpty() && !prefMgr.getSpMemberId().equals("ID") &&
                        !prefMgr.getSpMemberPw().isEmpty() && !prefMgr.getSpMemberPw().equals("PW")) {
                    // After a payment return the splash is hidden at once and the background is
                    // made white, instead of waiting for endSplash.
                    llSplash.setVisibility(View.GONE);
                    webView.setBackgroundColor(Color.WHITE);
                    webView.loadUrl(webMainUrl);
                } else {
                    webView.loadUrl(webLoginUrl);
                }
            } else {
                if (!prefMgr.getSpMemberId().isEmpty() && !prefMgr.getSpMemberId().equals("ID") &&
                        !prefMgr.getSpMemberPw().isEmpty() && !prefMgr.getSpMemberPw().equals("PW")) {
                    webView.loadUrl(webMainUrl);
                } else {
                    webView.loadUrl(webLoginUrl);
                }
            }
        });
    }

    /**
     * WebView Settings
     */
    private void initWebView() {
        // WebView 초기 설정
        webView.clearHistory();
        // Form data and cache are cleared on every creation, so each session starts without cached
        // pages or saved form entries.
        webView.clearFormData();
        webView.clearCache(true);

        // WebView 설정 적용
        webView.getSettings().setJavaScriptEnabled(true);
        // DOM storage is enabled so the page can use localStorage and sessionStorage; this is
        // separate from the native preferences.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(false);

        // WebView 하드웨어 가속화
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        /******************** 웹 캐시 사용 ********************/
        // 캐시가 있으면 캐시 사용, 없으면 네트워크 사용
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // On API 26 and later the renderer is marked important, and the false flag keeps that
        // priority even when the view is not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);


        /* Chrome DevTools Settings */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the WebView is turned on only when the installed build is marked
            // debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        /******************** "content="width=device-width" */
        // Set Viewport
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        /* User Agent Settings */
        String userAgentString = webView.getSettings().getUserAgentString();
        // Adds a suffix to the default user agent so the server and page can tell they run inside
        // this app.
        webView.getSettings().setUserAgentString(userAgentString + " arsparking_android");

        /* Register JavaScript Interface */
        webView.addJavascriptInterface(new JavaScriptInterface(this), "arsparkingapp");

        // WebViewClient Management
        webView.setWebViewClient(new WebViewClient() {
            // Handles intent: scheme links. The link is parsed and BROWSABLE is added. Component
            // and selector are cleared so the link can only resolve by action, data and category.
            // If an activity resolves, it is started; otherwise browser_fallback_url is loaded.
            // Any other scheme returns false, so the WebView loads it itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Timber.tag(TAG).d(request.getUrl().toString());
                String intentUrl;
                if ("intent".equals(request.getUrl().getScheme())) {
                    try {
                        Intent intent = Intent.parseUri(request.getUrl().toString(), Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component means a page link cannot name a specific
                        // activity, including ones inside this app, to start directly.
                        intent.setComponent(null);
                        intent.setSelector(null);

                        PackageManager packageManager = getPackageManager();
                        ComponentName info = intent.resolveActivity(packageManager);
                        if (info != null) {
                            try {
                                startActivity(intent);
                                return true;
                            } catch (ActivityNotFoundException e) {
                                Timber.tag(TAG).e("Activity not found: %s", e.getMessage());
                            } catch (Exception e) {
                                Timber.tag(TAG).e("기타 에러: %s", e.getMessage());
                            }
                        }
                        // Reached when nothing resolves or when starting the activity throws. The
                        // fallback URL is loaded in this same WebView.
                        intentUrl = intent.getStringExtra("browser_fallback_url");
                        if (intentUrl != null) {
                            view.loadUrl(intentUrl);
                            Timber.tag(TAG).d("FALLBACK: %s", intentUrl);
                            return true;
                        }
                        Timber.tag(TAG).e("Could not parse anythings");
                    } catch (Exception e) {
                        Timber.tag(TAG).e(e, "Invalid intent request");
                    }
                }
                // Also returned when an intent: link has no handler and no fallback, which leaves
                // the WebView to handle it.
                return false;
            }

            // The WebView holds the failing load until one of the handler's methods is called. The
            // dialog shows a message from string resources and calls the handler from its buttons.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                String message = getString(R.string.notification_error_ssl_cert_invalid);
                builder.setMessage(message);
                builder.setPositiveButton(getString(R.string.str_continue), (dialog, which) -> handler.cancel());
                builder.setNegativeButton(getString(R.string.str_cancel), (dialog, which) -> handler.cancel());
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Runs the deferred work only when the finished URL equals webMainUrl: it sends the
            // share-link data, delivers a pending push link and requests the in-app campaign once.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 현재 URL이 메인 URL과 일치하는지 확인
                if (url.equals(webMainUrl)) {

                    // sharedResultRequired가 true인 경우에만 실행

                    if (isSharedResultRequired()) {
                        // sharedResultRequired is not reset here. sharedResult is sent again on
                        // every later finish of the main page until the page calls
                        // setDailyParkingShareBottomModal.
                        runOnUiThread(() -> {

                            String functionCheck = "typeof sharedResult === 'function'";
                            // Checks that the page has defined sharedResult first, so calling an
                            // undefined function does not raise a script error. For a boolean,
                            // evaluateJavascript returns the JSON text true without quotes.
                            webView.evaluateJavascript(functionCheck, result -> {
                                if ("true".equals(result)) {
                                    // 함수 호출
                                    String jsCode = "sharedResult('" + escapeJsString(dailyParkingShareLotType) + "', '" + escapeJsString(dailyParkingShareLat) + "', '" + escapeJsString(dailyParkingShareLng) + "', '" + escapeJsString(dailyParkingShareSid) + "');";
                                    webView.evaluateJavascript(jsCode, null);

                                } else {
                                    Timber.tag(TAG).d("sharedResult 함수가 존재하지 않음.");
                                }
                            });
                        });
                    } else {
                        Timber.tag(TAG).d("sharedResult 함수가 존재하지 않음.");

                    }

                    if (webLink != null) {
                        String script = "receivePushEvent('" + escapeJsString(webLink) + "')";

                        Timber.tag(TAG).e("WebView 전달: %s", script);

                        mJSFunctions.callJavascript(script);

                        Timber.tag(TAG).e("JavaScript 호출 성공");

                        // Cleared after sending so a later reload of the main page does not
                        // deliver the same push link twice.
                        webLink = null;
                    }

                    // fingerpush in app push
                    if (!isFingerPushInAppCalled) {
                        fingerPushInAppPush(); // 첫 실행 시에만 호출
                        isFingerPushInAppCalled = true;
                    }
                } else {
                    Timber.tag(TAG).d("현재 URL이 메인 URL이 아니므로 실행되지 않음.");
                }

            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Shows the page's alert as a native dialog. It cannot be cancelled, so the only way
            // out is OK, which confirms the result. Returning true tells the WebView the alert has
            // been handled.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(view.getContext()).setTitle("알림").setMessage(message).setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm()).setCancelable(false).create().show();
                return true;
            }

            // Yes confirms and No cancels, so the page's confirm() returns true or false. The
            // dialog cannot be dismissed any other way, which keeps the JsResult from being left
            // unanswered.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(view.getContext()).setTitle("알림").setMessage(message).setPositiveButton("Yes", (dialog, which) -> result.confirm()).setNegativeButton("No", (dialog, which) -> result.cancel()).setCancelable(false).create().show();
                return true;
            }

            // Only one chooser callback is kept. An older one is answered with null before being
            // replaced, so the earlier request does not stay pending.
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                try {
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                    }
                } catch (Exception e) {
                    Timber.tag(TAG).d("***** onShowFileChooser()");
                }
                mFilePathCallback = filePathCallback;
                mFileChooserParams = fileChooserParams;

                // When permissions are missing, the first runnable asks for them: camera and media
                // images on API 33 and later, camera and storage on 23 to 32. Below 23 it uploads
                // at once. When they are granted, the second runnable uploads. Returning true
                // tells the WebView the callback will be answered.
                return PermissionUtils.checkVerifyTiramisu(mWebView.getContext(), () -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        MainActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES}, PermissionUtils.REQUEST_PERMISSION_CAMERA);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        MainActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionUtils.REQUEST_PERMISSION_CAMERA);
                    } else {
                        executeImageUpload(fileChooserParams);
                    }
                }, () -> executeImageUpload(fileChooserParams));
            }
        });
    }

    /// 핸드폰에 저장되어 있는 파일을 선택하기 위한 갤러리 인텐트 생성 함수
    private Intent runGallery() {
        // 특정 자료형의 모든 Content 가져오기 위해 Intent.ACTION_PICK 사용
        // 다른 카테고리에 있는 특정 자료형의 Content 가져오기 위해 Intent.ACTION_GET_CONTENT 사용
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        // A chooser over the image picker that allows several selections. The GET_CONTENT entry
        // added as an initial intent is replaced when executeImageUpload sets
        // EXTRA_INITIAL_INTENTS again.
        pickIntent.setType("vnd.android.cursor.dir/image");
        pickIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // 다중 파일 선택 옵션

        Intent chooseIntent = Intent.createChooser(pickIntent, "도구 선택");

        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("*/*");
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);

        chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{getContentIntent});

        return chooseIntent;
    }

    /**
     * Opens any openable document of any type, for uploads that are not images.
     */
    private Intent runFileBrowser() {
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("*/*");
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        return getContentIntent;
    }

    ///카메라를 실행하기 위한 인텐트 생성 함수
    private Intent runCamera() {
        // The output location is created before the camera starts, so the full-size photo is
        // written there and the result intent may carry no data.
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File image, myDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 버전 이상에서는 MediaStore API 사용
            ContentValues values = new ContentValues();
            // SystemClock.currentThreadTimeMillis is the calling thread's CPU time, not wall-clock
            // time.
            String fileName = "temp_" + SystemClock.currentThreadTimeMillis() + ".jpg"; // 고유한 파일명 생성
            Timber.tag(TAG).d(fileName);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.IS_PENDING, 0); // Set IS_PENDING flag

            // Inserts an empty MediaStore image row and uses its content URI as the camera target.
            // insert can return null, in which case no EXTRA_OUTPUT location is given.
            cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            // Android 9 버전 이하에서는 기존 방식 사용
            myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Temp");
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            // Before API 29 the photo goes to a Temp folder under the public Pictures directory,
            // with the current wall-clock milliseconds in the name.
            image = new File(myDir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Timber.tag(TAG).d("***** runCamera Build.VERSION_CODES.N");
                // From API 24, file: URIs given to another app throw FileUriExposedException, so
                // the file is shared through the FileProvider registered as the package name plus
                // ".provider".
                cameraImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", image);
            } else {
                cameraImageUri = Uri.fromFile(image);
            }
        }
        Timber.tag(TAG).d("***** cameraImageUri: %s", cameraImageUri);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        return captureIntent;
    }


    //----------인터페이스 구현 함수 모음
    public class JSFunctions {

        //사용자에게 메시지를 전달하기 위해 WebView에 존재하는 Javascript의 Function을 호출하는 함수
        public void mobileShowToast(String errorMsg) {
            // Calls the page's showAlert with the message placed inside single quotes.
            String jsVar = "showAlert('" + errorMsg + "')";
            callJavascript(jsVar);
        }

        public void mobileSetUserInfo() {
            // Sends the stored id, password, login type and FCM token, plus a fixed version
            // string. A null value escapes to null, so the page receives the text 'null', not an
            // empty string.
            String jsVar = "setRegularInfo('" + escapeJsString(prefMgr.getSpMemberId()) + "', '" + escapeJsString(prefMgr.getSpMemberPw()) + "', '" + escapeJsString(prefMgr.getSpLoginType()) + "', '" + escapeJsString(prefMgr.getToken()) + "', '4.4.5')";
            callJavascript(jsVar);
        }

        public void mobileSetMyPosition(String sid, Double lat, Double lon) {
            // The values are written without quotes, so sid must be numeric text. For example, sid
            // "12" with 37.5 and 127.0 gives setMyPosition(37.5, 127.0, 12). A null Double prints
            // as null.
            String jsVar = "setMyPosition(" + lat + ", " + lon + ", " + sid + ")";
            callJavascript(jsVar);
        }

        public void mobileSetMyNowPosition(String sid, Double lat, Double lon) {
            String jsVar = "setMyNowPosition(" + lat + ", " + lon + ", " + sid + ")";
            callJavascript(jsVar);
        }

        public void getServiceConfirmDate() {
            // The stored date is inserted without escaping, as whatever text
            // saveServiceConfirmDate last received.
            String jsVar = "getServiceConfirmDate('" + prefMgr.getSpServiceConfirmDate() + "')";
            callJavascript(jsVar);
        }

        public void setSSOUserInfo(String name, String id, String mobile, String gender, String birth, String age, String email, String loginType) {
            // Each value is escaped separately because each fills its own single-quoted argument
            // of setSSOUserInfo.
            String jsVar = "setSSOUserInfo('" + escapeJsString(name) + "', '" + escapeJsString(id) + "', '" + escapeJsString(mobile) + "', '" + escapeJsString(gender) + "', '" + escapeJsString(birth) + "', '" + escapeJsString(age) + "', '" + escapeJsString(email) + "', '" + escapeJsString(loginType) + "')";
            callJavascript(jsVar);
        }

        private void loadUrl(String url) {
            // Posted to the view's thread, because interface methods run on the WebView's
            // JavaScript thread and loadUrl must be called on the UI thread.
            webView.post(() -> webView.loadUrl(url));
        }

        /**
         * 웹뷰로 불러온 HTML에서 자바스크립트 함수를 호출하기 위한 함수 evaluate 방식
         */
        private void callJavascript(String javascript) {
            // Posting makes the call safe from any thread, including interface methods and network
            // callbacks. The trailing semicolon ends the statement before evaluation, and the
            // result is ignored.
            webView.post(() -> {
                String jsCommand = javascript + ";";
                webView.evaluateJavascript(jsCommand, null);
            });
        }
    }

    // JS 호출용 함수
    public class JavaScriptInterface {
        /**
         * The activity passed to the constructor. It is used for startActivity, Toasts and Naver
         * authenticate, which need an activity context.
         */
        private final Context context;

        public JavaScriptInterface(Activity activity) {
            this.context = activity;
        }

        // 서비스 도메인의 페이지에서 온 호출만 실행 (WebView의 URL은 UI 스레드에서 읽음)
        private void fromServicePage(Runnable call) {
            // Moves to the UI thread, where webView.getUrl must be read, and runs the call only if
            // the current page has the same scheme, host and port as webUrl. Otherwise the call is
            // dropped without a message. The check is made when the posted task runs, not when the
            // page made the call.
            runOnUiThread(() -> {
                if (isSameOrigin(webView.getUrl(), webUrl)) {
                    call.run();
                }
            });
        }

        //Web -> Native Intent 관련

        //사용자의 정보를 SharedPreferences에 저장하기 위한 함수
        @JavascriptInterface
        public void setRegularInfo(String id, String pw, String type) {
            // Stores the credentials the page sends. loadWebUrl and the back logic later read them
            // to choose between the main and login pages.
            fromServicePage(() -> {
                prefMgr.setSpMemberId(id);
                prefMgr.setSpMemberPw(pw);
                prefMgr.setSpLoginType(type);
            });
        }

        //Token, User ID, PW, 앱 버전에 대한 정보를 WebView에 전달하기 위한 JavaScript 함수를 호출하기 위한 함수
        @JavascriptInterface
        public void getUserInfo() {
            // The answer comes back to the page through setRegularInfo in JavaScript, not as a
            // return value.
            fromServicePage(() -> mJSFunctions.mobileSetUserInfo());
        }

        //사용자의 현재 위치를 WebView에게 전달하기 위한 JavaScript 함수를 호출하기 위함 함수
        @JavascriptInterface
        public void getMyPosition() {
            // The answer comes back asynchronously through setMyPosition.
            fromServicePage(() -> getPosition());
        }

        /**
         * The answer comes back through setMyNowPosition, or the user is sent to location settings
         * or a permission prompt first.
         */
        @JavascriptInterface
        public void getNowMyPosition() {
            fromServicePage(() -> getNowPosition());
        }

        @JavascriptInterface
        public void onCall(String phoneNum) {
            // PermissionUtils makes the call. Its callback shows the grant-permission message
            // through the page's showAlert.
            fromServicePage(() -> PermissionUtils.permissionPhoneCall(context, phoneNum, () -> mJSFunctions.mobileShowToast(MainActivity.this.getString(R.string.grand_permisson))));
        }

        @JavascriptInterface
        public void openNaverNavi(String lat, String lng, String destName) {
            // Opens the map app's navigation route, or its store page when no app handles the
            // link.
            fromServicePage(() -> goNaverNavi(lat, lng, destName));
        }

        @JavascriptInterface
        public void redirectWeb(String url) {
            // Opens the URL in whichever external app handles ACTION_VIEW for it, not inside this
            // WebView.
            fromServicePage(() -> goRedirectWeb(url));
        }


        /**
         * 메인 화면으로 돌아가게 하기 위한 이벤트 처리 함수
         */
        @JavascriptInterface
        public void goMain() {

            // Runs without the origin check and only tests that both stored values are non-empty.
            // The page load is posted to the UI thread by JSFunctions.loadUrl.
            if (!prefMgr.getSpMemberId().isEmpty() && !prefMgr.getSpMemberPw().isEmpty()) {
                mJSFunctions.loadUrl(webMainUrl); // 메인 URL을 로드하는 함수 호출
            } else {
                mJSFunctions.loadUrl(webLoginUrl); // 로그인 URL을 로드하는
            }
        }

        @JavascriptInterface
        public void saveServiceConfirmDate(String resultValue) {
            // Stores the value as given. getServiceConfirmDate returns it to the page later.
            prefMgr.setSpServiceConfirmDate(resultValue);
        }

        @JavascriptInterface
        public void getServiceConfirmDate() {
            // Returns the stored date through the page's getServiceConfirmDate function rather
            // than as a return value.
            mJSFunctions.getServiceConfirmDate();
        }

        @JavascriptInterface
        public void openReviewPopup() {
            // reviewInfo is filled asynchronously by initReview, so a request made before that
            // completes, or after it failed, does nothing.
            if (reviewInfo == null) {
                return;
            }
            // The completion listener is empty. Whether the review sheet was shown is not reported
            // back to the page.
            manager.launchReviewFlow(MainActivity.this, reviewInfo).addOnCompleteListener(task -> {
            });
        }


        /**
         * 네이버 소셜 로그인 요청
         */
        @JavascriptInterface
        public void reqNaverLogin() {
            // Starts the Naver login with the activity. On success the access token is used to
            // fetch the profile on a background thread. Failure and error only show a Toast, and
            // the page is not told.
            fromServicePage(() -> {
                mNaverOAuthLoginModule.authenticate(context, new OAuthLoginCallback() {
                    @Override
                    public void onSuccess() {
                        String accessToken = mNaverOAuthLoginModule.getAccessToken();
                        fetchNaverUserInfo(accessToken);
                    }

                    @Override
                    public void onFailure(int httpStatus, String message) {
                        Toast.makeText(context, "로그인에 실패 하였습니다.\n고객님 정보를 확인해주세요.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Toast.makeText(context, "일시적인 문제로 로그인에 실패 하였습니다.\n잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                        Timber.e("로그인 에러: %d, 메시지: %s", errorCode, message);
                    }
                });
            });
        }

        /**
         * 전달받은 URL을 외부 브라우저로 여는 함수
         */
        @JavascriptInterface
        public void showWebBrowser(String url) {
            fromServicePage(() -> {
                // An empty string does nothing. Any other value is parsed and handed to the system
                // browser or matching app.
                if (!url.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                }
            });
        }

        /**
         * TMap으로 길안내 하기 위한 설정
         */
        @JavascriptInterface
        public void openTMap(String lat, String lng, String parkingZoneName) {
            fromServicePage(() -> {
                // The destination name is URL-encoded. Latitude and longitude are added as given,
                // with lng as goalx and lat as goaly.
                String tmapUrl = "tmap://route?goalname=" + Uri.encode(parkingZoneName) + "&goalx=" + lng + "&goaly=" + lat;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tmapUrl));
                    // When no app handles the route scheme, startActivity throws
                    // ActivityNotFoundException, and the catch opens the app's store listing
                    // instead.
                    context.startActivity(intent);
                } catch (Exception e) {
                    // TMap이 설치되지 않았을 경우 Google Play 스토어로 이동
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skt.tmap.ku"));
                    context.startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void movePayment(String productUID) {
            fromServicePage(() -> {
                Intent intent = new Intent(MainActivity.this, PaymentWebViewActivity.class);
                intent.putExtra(EXTRA_PRODUCT_UID, productUID);
                // Opens the payment screen with the product id. On RESULT_OK with
                // isPaymentFinished, onActivityResult calls the page's mobileMoveMainFromPayment.
                startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                // Turns off the transition animation so the payment screen appears without a
                // slide.
                overridePendingTransition(0, 0);
            });
        }

        /**
         * 네이버 유저 정보 조회
         */
        private void fetchNaverUserInfo(String accessToken) {
            // A new single-thread executor is created for each login. The blocking HTTP request
            // runs off the main thread, and the response is posted back to the main looper for
            // handleResponse.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> {
                String response = requestApi("https://openapi.naver.com/v1/nid/me", accessToken);
                new Handler(Looper.getMainLooper()).post(() -> handleResponse(response));
            });
        }

        @JavascriptInterface
        public void deleteLoginInfo(String loginType) {
            fromServicePage(() -> {
                // Writes marker values, not empty strings. loadWebUrl treats "ID" and "PW" as
                // logged out.
                prefMgr.setSpMemberId("ID");
                prefMgr.setSpMemberPw("PW");
                prefMgr.setSpLoginType("TYPE");

                // A Naver session is also logged out of the SDK, so the next reqNaverLogin starts
                // a fresh authentication.
                if ("NAVER".equals(loginType)) {
                    mNaverOAuthLoginModule.logout();
                }
            });
        }

        @JavascriptInterface
        public void setDial(String phoneNum) {
            fromServicePage(() -> {
                // ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
                // permission, unlike onCall.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNum));
                startActivity(intent);
            });
        }


        @JavascriptInterface
        public void setShared(String message) {
            fromServicePage(() -> {
                try {
                    // An empty message does nothing. Otherwise a plain-text share chooser starts,
                    // and any error while starting it is logged.
                    if (!message.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);

                        Activity activity = (Activity) context;
                        activity.startActivityForResult(Intent.createChooser(intent, "Share using text"), REQUEST_DAILY_TICKET_SHARE_CODE);
                    }
                } catch (Exception e) {
                    Timber.e(e, "An error occurred: %s", e.getMessage());
                }
            });
        }


        // 공유 관련 데이터를 초기화하는 메서드
        @JavascriptInterface
        public void setDailyParkingShareBottomModal() {
            // 변수 초기화
            runOnUiThread(() -> {
                // Runs on the UI thread, the same thread as onPageFinished and handleIntent, which
                // read and write these fields. Clearing the flag stops sharedResult from being
                // sent again.
                dailyParkingShareLotType = "";
                dailyParkingShareLat = "";
                dailyParkingShareLng = "";
                dailyParkingShareSid = "";
                setSharedResultRequired(false); // 초기화
            });
        }
    }

    /**
     * Handles results from location settings, the upload chooser and the payment screen. The
     * upload branches must always answer mFilePathCallback and clear it, or the page's file input
     * stays waiting.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {
            // Coming back with this code retries the current-position request, which checks
            // permissions again.
            getNowMyPosition();
        }

        if (requestCode == IMAGE_SELECTOR_REQ) {
            if (resultCode == RESULT_OK) {
                if (resultIntent != null) {
                    ClipData clipData = resultIntent.getClipData();
                    // Several picked items arrive as ClipData, one URI per item. A single pick
                    // arrives as getData and is converted by parseResult.
                    if (clipData != null && clipData.getItemCount() > 0) {
                        Uri[] imgUriArr = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < imgUriArr.length; i++) {
                            ClipData.Item imgItem = clipData.getItemAt(i);
                            imgUriArr[i] = imgItem.getUri();
                        }
                        mFilePathCallback.onReceiveValue(imgUriArr);
                    } else {
                        if (resultIntent.getData() != null) {
                            mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, resultIntent));
                        }
                    }
                }
                mFilePathCallback = null;
            } else {
                Timber.tag("onActivityResult()").d("***** else");
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
            }
        } else if (requestCode == CAMERA_CAPTURE_REQ) {
            if (resultCode == RESULT_OK) {
                // If no callback is pending, the result is ignored and the pre-created camera item
                // is not deleted here.
                if (mFilePathCallback == null) {
                    return;
                }

                // 다중 파일 선택 처리
                if (resultIntent != null && resultIntent.getClipData() != null && resultIntent.getClipData().getItemCount() > 0) {
                    int count = resultIntent.getClipData().getItemCount();
                    Uri[] uris = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        uris[i] = resultIntent.getClipData().getItemAt(i).getUri();
                    }
                    mFilePathCallback.onReceiveValue(uris);
                    deleteCameraImage();
                }


                // 단일 파일 선택 처리
                else if (resultIntent != null && resultIntent.getData() != null) {
                    mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, resultIntent));
                    deleteCameraImage();
                    // 카메라 촬영 처리
                } else {
                    // With no data the photo was written to cameraImageUri. For example, a null
                    // result becomes a new Intent with cameraImageUri as data, and
                    // parseResult(RESULT_OK, …) returns an array holding that one URI.
                    if (resultIntent == null) {
                        resultIntent = new Intent();
                    }
                    if (resultIntent.getData() == null) {
                        resultIntent.setData(cameraImageUri);
                    }
                    mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, resultIntent));

                }
                mFilePathCallback = null;
            } else {
                Timber.tag("onActivityResult() ").d("***** else");
                // On cancel the pre-created image is removed and the page is answered with null,
                // which ends its file input request.
                deleteCameraImage();
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
            }
        }

        // 결제가 완료됐을 시 결제 모달창을 다시 등장해야 함
        if (requestCode == REQUEST_CODE_PAYMENT && resultCode == RESULT_OK) {
            // A missing intent or a missing extra counts as not finished, so the page is only
            // called after a confirmed payment.
            boolean isPaymentFinished = (resultIntent != null) && resultIntent.getBooleanExtra(PAYMENT_FINISHED_KEY, false);
            if (isPaymentFinished) {
                mJSFunctions.callJavascript("mobileMoveMainFromPayment()"); // 결제 완료된 데이터를 다시 웹으로 전달
            }
        }
    }

    // 카메라 촬영에 쓰이지 않은, 미리 만든 빈 이미지 항목을 지움
    private void deleteCameraImage() {
        // Does nothing when no camera target exists. Clearing the field afterwards makes a second
        // call harmless.
        if (cameraImageUri != null) {
            getContentResolver().delete(cameraImageUri, null, null);
            cameraImageUri = null;
        }
    }

    /**
     * 이미지 선택 & 촬영에 대한 처리를 위한 함수
     */
    public void executeImageUpload(WebChromeClient.FileChooserParams fileChooserParams) {
        // When the page's input asks for capture, only the camera opens. Otherwise the image
        // chooser opens with the camera and file browser as extra entries. Both paths use
        // CAMERA_CAPTURE_REQ, and runCamera creates a new target each time.
        Timber.tag(TAG).d("***** Select Gallery & Camera");
        Intent intent;
        if (fileChooserParams.isCaptureEnabled()) {
            Timber.tag(TAG).d("***** Select Only Camera");
            intent = runCamera();
        } else {
            Timber.tag(TAG).d("***** PERMISSION OK ");
            intent = runGallery();
            Intent cameraIntent = runCamera();
            Intent fileBrowserIntent = runFileBrowser();
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent, fileBrowserIntent});
        }
        startActivityForResult(intent, CAMERA_CAPTURE_REQ);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every update registration made by the position methods with this activity as the
        // listener.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        // Undoes the registration made in initBroadcast.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushTokenReceiver);
        try {
            // The flag and the catch keep onDestroy from failing if the receiver was never
            // registered or was already removed.
            if (isReceiverRegistered) {
                unregisterReceiver(networkChangeReceiver);
                isReceiverRegistered = false;
            }
        } catch (Exception e) {
            Timber.e("Receiver not registered: %s", e.getMessage());
        }
    }

    //----------기능 함수 모음

    /**
     * 네이티브 네이버 로그인 처리를 위한 문자열 JSONObject 파싱 함수
     */
    private void handleResponse(String response) {
        // Parses the Naver profile response. Only resultcode "00" is passed on. Missing fields
        // become empty strings, and birthyear and birthday are joined with a hyphen. An empty or
        // unparsable response, or birthyear present without birthday, throws JSONException; it is
        // logged and the page is not called.
        try {
            JSONObject jsonObject = new JSONObject(response);
            String resultCode = jsonObject.getString("resultcode");

            if ("00".equals(resultCode)) {
                JSONObject data = jsonObject.getJSONObject("response");
                String name = data.has("name") ? data.getString("name") : "";
                String id = data.has("id") ? data.getString("id") : "";
                String mobile = data.has("mobile") ? data.getString("mobile") : "";
                String gender = data.has("gender") ? data.getString("gender") : "";
                String birth = data.has("birthyear") ? data.getString("birthyear") + "-" + data.getString("birthday") : "";
                String age = data.has("age") ? data.getString("age") : "";
                String email = data.has("email") ? data.getString("email") : "";

                mJSFunctions.setSSOUserInfo(name, id, mobile, gender, birth, age, email, "NAVER");
            }
        } catch (Exception e) {
            Timber.e(e, "An error occurred: %s", e.getMessage());
        }
    }

    /**
     * 네아로 사용자 정보 가져오기 위한 API 요청
     */
    public static String requestApi(String apiUrl, String token) {
        // Performs a blocking GET with a Bearer token, so it must not run on the main thread. It
        // returns the response body on HTTP 200. On any other status the error body is read but
        // the result is an empty string, and exceptions are logged with whatever was read so far
        // returned.
        HttpURLConnection connection = null;
        StringBuilder response = new StringBuilder();
        try {
            URL url = new URL(apiUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { // 정상 응답
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();
            } else { // 에러 응답
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String line;
                StringBuilder errorResponse = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    errorResponse.append(line);
                }
                br.close();

                // 추가적으로 에러 메시지 출력
                System.out.println("Error response: " + errorResponse.toString());

            }
        } catch (Exception e) {
            Timber.e(e, "An error occurred: %s", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response.toString();
    }

    /**
     * Location Permission Check
     */
    private void checkPermissionGetMyLocation() {
        Activity activity = MainActivity.this;
        // PermissionUtils asks for location permission. The callback calls getNowMyPosition once
        // it is granted.
        PermissionUtils.checkPermissionGetMyLocation(activity, this::getNowMyPosition);
    }

    /**
     * Get My Position When Using The FineLocation(GPS) And NetworkLocation
     */
    public void getPosition() {
        // Sends a position to the page with sid "0". It tries the network provider's last fix
        // first and GPS when that is null. A position saved in preferences, with a sid other than
        // "0", replaces the device fix once and is then reset to "0".
        String sid = "0";
        // 위치 권한이 없으면 기본 위치 전달
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either location permission, zeros are sent first. The following
            // requestLocationUpdates then throws SecurityException, which is caught, so the page
            // only receives the zeros.
            String jsVar = "setMyPosition(0, 0, 0)";
            mJSFunctions.callJavascript(jsVar);
        }

        try {
            // 위치 요청 기능
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            // GPS 정보를 가져오기 위함
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // 현재 네트워크 상태 값 알아오기
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // If both providers are off, no fix is read and myLat and myLon keep their earlier
            // values, 0.0 at first, before being sent below.
            if (isGPSEnabled || isNetworkEnabled) {
                this.isGetLocation = true;
                // 위치 정보를 원하는 시간, 거리마다 수행하기 위한 설정 (설정한 시간 밀리 세컨드 뒤에 설정한 미터 이동 했을 때)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                if (locationManager != null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        myLat = location.getLatitude();
                        myLon = location.getLongitude();

                    }
                }
                if (location == null) {
                    if (locationManager != null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                myLat = location.getLatitude();
                                myLon = location.getLongitude();

                            }
                        }
                    }
                }

            }
            // 저장된 위치가 있으면 해당 위치를 사용하고 초기화
            if (!prefMgr.getSpSid().equals("0")) {
                // parseDouble throws NumberFormatException for non-numeric stored text. The catch
                // then logs it, nothing is sent, and the saved values are not reset.
                myLat = Double.parseDouble(prefMgr.getSpLat());
                myLon = Double.parseDouble(prefMgr.getSpLng());
                sid = prefMgr.getSpSid();

                // Resetting to "0" makes the saved position apply only to the first request after
                // it was stored.
                prefMgr.setSid("0");
                prefMgr.setSpLat("0");
                prefMgr.setSpLng("0");
            }
            mJSFunctions.mobileSetMyPosition(sid, myLat, myLon);

        } catch (Exception e) {
            Timber.e(e, "An error occurred: %s", e.getMessage());

        }
    }

    /**
     * Extract Lat & Lng from Network
     */
    private void getNowPosition() {
        // With both providers off, the location settings screen opens and nothing is sent to the
        // page. Otherwise it reads the position when permission exists, or asks for permission
        // first.
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);

        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!gpsEnabled && !networkEnabled) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } else {
            // Check Permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                checkPermissionGetMyLocation();
            } else {
                getNowMyPosition();
            }
        }
    }

    /**
     * Get My Position When Using The FineLocation(GPS) And NetworkLocation
     */
    private void getNowMyPosition() {

        // 위치 권한이 모두 허용된 경우에만 실행
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Runs only when both fine and coarse location are granted; otherwise permission is
            // requested again, and its callback calls this method. Like getPosition, it prefers
            // the network fix, falls back to GPS and always sends sid "0".
            try {
                // 위치 요청 기능
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                // GPS 정보를 가져오기 위함
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // 현재 네트워크 상태 값 알아오기
                isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (isGPSEnabled || isNetworkEnabled) {
                    this.isGetLocation = true;
                    // 위치 정보를 원하는 시간, 거리마다 수행하기 위한 설정 (설정한 시간 밀리 세컨드 뒤에 설정한 미터 이동 했을 때)
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            myLat = location.getLatitude();
                            myLon = location.getLongitude();

                        }
                    }
                    if (location == null) {
                        if (locationManager != null) {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                            if (locationManager != null) {
                                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (location != null) {
                                    myLat = location.getLatitude();
                                    myLon = location.getLongitude();

                                }
                            }
                        }
                    }

                }
                mJSFunctions.mobileSetMyNowPosition("0", myLat, myLon);

            } catch (Exception e) {
                Timber.e(e, "An error occurred: %s", e.getMessage());
            }
        } else {
            checkPermissionGetMyLocation();
        }
    }

    private void goNaverNavi(String latitude, String longitude, String parkingZoneName) {
        String encodedBundleIdentifier = "com.alnono.parking";
        // The destination name is URL-encoded. Coordinates are inserted as received. appname is
        // the fixed package id that the navigation link requires.
        String url = "nmap://navigation?dlat=" + latitude + "&dlng=" + longitude + "&dname=" + Uri.encode(parkingZoneName) + "&appname=" + encodedBundleIdentifier;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);

        PackageManager packageManager = getPackageManager();
        // An empty result means no installed app handles the nmap scheme, so the map app's store
        // page opens instead.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.nhn.android.nmap"));
            startActivity(intent);
        } else {
            startActivity(intent);
        }
    }

    private void goRedirectWeb(String webLink) {

        // 브라우저 인텐트 생성
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
        // Any parse or launch error here is thrown inside the UI-thread task posted by
        // fromServicePage.
        startActivity(intent);

    }

    /**
     * Registers one back callback for the activity's whole life. The checks on isFinishing and
     * isDestroyed skip registration for an activity that is already closing.
     */
    private void onBackPress() {

        // 액티비티가 파괴되거나 종료되는 시점인지 확인
        if (!isFinishing() && !isDestroyed()) {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                // Back is asynchronous because it asks the page first. If the page defines
                // checkInfoDailyBottomDialogState and it reports true, the page is told to close
                // that state through mobileMoveMainFromPayment. Otherwise handleBackLogic runs.
                @Override
                public void handleOnBackPressed() {
                    // 먼저 checkInfoDailyBottomDialogState 함수가 존재하는지 확인
                    String checkFunctionCommand = "typeof checkInfoDailyBottomDialogState === 'function';";
                    webView.evaluateJavascript(checkFunctionCommand, (String functionExists) -> {
                        // functionExists는 문자열로 반환되므로 "true"인지 검사
                        boolean isFunctionExists = "true".equals(functionExists.replace("\"", ""));
                        if (isFunctionExists) {
                            // 함수가 존재하면 호출
                            String evaluateCommand = "checkInfoDailyBottomDialogState();";
                            webView.evaluateJavascript(evaluateCommand, (String result) -> {
                                // result는 문자열로 반환되므로 "true"인지 검사
                                boolean isBottomDialogVisible = "true".equals(result.replace("\"", ""));
                                if (isBottomDialogVisible) {
                                    // isBottomDialogVisible이 true인 경우 Native의 실행 코드를 실행
                                    Timber.d("Executing mobileMoveMainFromPayment()");
                                    mJSFunctions.callJavascript("mobileMoveMainFromPayment()");
                                } else {
                                    // isBottomDialogVisible이 false인 경우 기존 뒤로 가기 로직 실행
                                    handleBackLogic();
                                }
                            });
                        } else {
                            // 함수가 존재하지 않으면 기존 뒤로 가기 로직 실행
                            Timber.d("checkInfoDailyBottomDialogState function does not exist, executing back logic.");
                            handleBackLogic();
                        }
                    });
                }

                // For a page whose URL contains none of the three base URLs, a focused WebView
                // with history either hands back to the page's onBtnBackClicked or goes to login
                // when no credentials are stored. In every other case a URL containing
                // "alnonoHourly" returns to the main page, and anything else goes to
                // backPressCloseHandler.
                private void handleBackLogic() {
                    // 기존의 뒤로 가기 로직 실행
                    if (!Objects.requireNonNull(webView.getUrl()).contains(webMainUrl) && !webView.getUrl().contains(webUrl) && !webView.getUrl().contains(webLoginUrl)) {
                        if (webView.hasFocus() && webView.canGoBack()) {
                            if (!prefMgr.getSpMemberId().isEmpty() && !prefMgr.getSpMemberPw().isEmpty()) {
                                mJSFunctions.callJavascript("onBtnBackClicked()");
                            } else {
                                webView.loadUrl(webLoginUrl); // 로그인 URL을 로드하는 함수 호출
                            }
                        } else {
                            String cUrl = webView.getUrl();
                            Timber.tag("Current URL").d(cUrl);

                            if (cUrl.contains("alnonoHourly")) {
                                webView.loadUrl(webMainUrl);
                            } else {
                                backPressCloseHandler.onBackPressed();
                            }
                        }
                    } else {
                        String cUrl = webView.getUrl();
                        Timber.tag("Current URL").d(cUrl);

                        if (cUrl.contains("alnonoHourly")) {
                            webView.loadUrl(webMainUrl);
                        } else {
                            backPressCloseHandler.onBackPressed();
                        }
                    }
                }
            });
        }
    }





    //네이버 로그인 초기화
    private void initNaverOAuthLogin() {
        // Sets up the Naver SDK singleton once per init, with the app context and the display name
        // shown on the login screen. It enables the store link and the bottom tab in the SDK's
        // login UI.
        mNaverOAuthLoginModule = NaverIdLoginSDK.INSTANCE;
        mNaverOAuthLoginModule.setShowMarketLink(true);
        mNaverOAuthLoginModule.setShowBottomTab(true);
        mNaverOAuthLoginModule.initialize(context, "YOUR_NAVER_CLIENT_ID", "YOUR_NAVER_CLIENT_SECRET", "주차도우미");
    }


    private void initReview() {
        // The review info is requested early so that openReviewPopup can launch the review flow
        // right away later.
        manager = ReviewManagerFactory.create(this.context);

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
            } else {
                Timber.e("리뷰에러발생");
            }
        });
    }

    /**
     * Receives a locally broadcast device token and stores it in devToken.
     */
    private final BroadcastReceiver pushTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            devToken = intent.getStringExtra("dev_token");
        }
    };

    private void initBroadcast() {
        // Listens only on the in-process LocalBroadcastManager for the push token action.
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushTokenReceiver, new IntentFilter("BROADCAST_EVENT_SET_PUSH_TOKEN"));
    }

    /**
     * Handles intents delivered to this existing activity and is also called from init for
     * launches with extras. It processes deep links and reloads the start page, then reports a
     * push open to FingerPush when extras are present.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Makes the next onNetworkConnected skip checkAndLoadWebUrl once and then reset the flag.
        isFromIntent = true; // 인텐트로부터 앱이 호출됨. 다시 true로 설정

        // 새로운 인텐트 처리
        handleIntent(intent);

        if(intent.getExtras() != null){
            String msgTag = intent.getExtras().getString("msgTag");
            String mode = intent.getExtras().getString("mode");
            String lCode = intent.getExtras().getString("label");

            // 푸시번호와 발송구분체크 전송하는 메써드
            FingerPushManager mFingerPushManager = FingerPushManager.getInstance(this);
            // Sends the push's tag, mode and label to FingerPush. On code "200" the stored last
            // push link moves into webLink and is removed from preferences, so onPageFinished on
            // the main page delivers it once.
            mFingerPushManager.checkPush(msgTag, mode, lCode, new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String code, String message, JSONObject data) {
                    Timber.tag(TAG).e("code : " + code + " | message : " + message);
                    if("200".equals(code)){
                        Timber.tag(TAG).e("핑거푸쉬 메세지 열기 성공");

                        webLink = prefMgr.getLastPushWebLink();
                        // 메시지 값 저장소에서 데이터 삭제
                        prefMgr.removeLastPushWebLink();

                        Timber.tag(TAG).e("🗑 sharedPreferences 값 삭제");
                    }
                }

                @Override
                public void onError(String code, String message) {
                    Timber.tag(TAG).e("code : " + code + " | message : " + message);
                }
            });
        }

    }

    private String dailyParkingShareLotType = "";
    private String dailyParkingShareLat = "";
    private String dailyParkingShareLng = "";
    private String dailyParkingShareSid = "";

    /**
     * While true, every finished load of the main page sends sharedResult.
     */
    private boolean sharedResultRequired = false;

    private boolean isSharedResultRequired() {
        return sharedResultRequired;
    }

    private void setSharedResultRequired(boolean required) {
        sharedResultRequired = required;
    }

    // 링크가 기준 URL과 같은 스킴, 호스트, 포트를 가지는지 확인
    static boolean isSameOrigin(String link, String baseUrl) {
        if (link == null || baseUrl == null) {
            return false;
        }
        Uri target = Uri.parse(link);
        Uri base = Uri.parse(baseUrl);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }

    // 자바스크립트 작은따옴표 문자열 안에 넣을 값을 이스케이프
    static String escapeJsString(String value) {
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again. For example, it's becomes it\'s. null returns the word null, which
        // inside quotes reaches the page as the string 'null'.
        if (value == null) {
            return "null";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Only an ACTION_VIEW intent with scheme alnono and host dailyparkingshare stores share values
     * and sets the flag. The page reload at the end runs for every intent, matched or not.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null && Objects.equals(data.getScheme(), "alnono")) {
                String host = data.getHost();

                if ("dailyparkingshare".equals(host)) {
                    String dailyParkingShareLotType = data.getQueryParameter("dailyParkingShareLotType");
                    String dailyParkingShareLat = data.getQueryParameter("dailyParkingShareLat");
                    String dailyParkingShareLng = data.getQueryParameter("dailyParkingShareLng");
                    String sid = data.getQueryParameter("dailyParkingShareSid");

                    this.dailyParkingShareLotType = dailyParkingShareLotType;
                    this.dailyParkingShareLat = dailyParkingShareLat;
                    this.dailyParkingShareLng = dailyParkingShareLng;
                    this.dailyParkingShareSid = sid;


                    setSharedResultRequired(true); // sharedResult 함수 호출 여부 true로 설정
                }
            }
        }
        loadWebUrl();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * A new receiver is created and registered on every resume. onPause unregisters it, and its
     * callback ends the splash through onNetworkConnected.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 네트워크 변경 리시버 등록
        networkChangeReceiver = new NetworkChangeReceiver(isConnected -> {
            if (isConnected) {
                onNetworkConnected();
            } else {
                onNetworkDisconnected();
            }
        });

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, filter);
        // Set so that onDestroy only unregisters after a registration took place.
        isReceiverRegistered = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the receiver registered in onResume so no connectivity callbacks reach a paused
        // activity.
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }

        // The offline dialog is dismissed and dropped here. If the network is still down after
        // resuming, the receiver shows it again.
        if (notConnectionServerDialog != null && notConnectionServerDialog.isShowing()) {
            notConnectionServerDialog.dismiss();
            notConnectionServerDialog = null; // 메모리 누수 방지
        }
    }


    private void onNetworkDisconnected() {
        // Shows the offline dialog only when none is currently showing, so repeated disconnect
        // events do not stack dialogs.
        if (notConnectionServerDialog == null || !notConnectionServerDialog.isShowing()) {
            notConnectionServerDialog = DialogUtils.showNotConnectionNetworkDialog();
        }
    }

    /**
     * Dismisses the offline dialog and starts the splash fade. It also skips checkAndLoadWebUrl
     * once after an intent-driven start.
     */
    private void onNetworkConnected() {
        // 네트워크가 연결되었을 때의 처리 코드
        if (notConnectionServerDialog != null && notConnectionServerDialog.isShowing()) {
            notConnectionServerDialog.dismiss();
            notConnectionServerDialog = null; // 메모리 누수 방지
        }
        endSplash();
        if (!isFromIntent) {
            checkAndLoadWebUrl();
        } else {
            isFromIntent = false; // 다음 번에는 false로 설정
        }
    }

    /**
     * Starts another splash fade only while the splash is still marked active. isSplashActive
     * turns false only when a fade has finished.
     */
    private void checkAndLoadWebUrl() {
        if (isSplashActive) {
            endSplash();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionsChecked becomes true only if every entry was granted. An empty grantResults
        // array, which an interrupted request can give, leaves it true.
        if (requestCode == PermissionUtils.REQUEST_PERMISSIONS_CODE) {
            // 모든 권한이 허용되었는지 확인
            permissionsChecked = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionsChecked = false;
                    break;
                }
            }
        } else if (requestCode == PermissionUtils.REQUEST_PERMISSION_CAMERA && mFilePathCallback != null) {
            // 파일 선택 중 요청한 카메라/이미지 권한: 허용되면 업로드를 이어가고, 아니면 웹에 취소를 알림
            PermissionUtils.checkVerifyTiramisu(this, () -> {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }, () -> executeImageUpload(mFileChooserParams));
        }
    }

    /**
     * Location updates are requested but ignored here. Positions are read from the last known fix
     * when the page asks.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
