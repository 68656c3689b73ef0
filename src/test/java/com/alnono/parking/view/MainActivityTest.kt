/*
 * Robolectric tests for MainActivity's web screen. The top-level helpers launch the activity,
 * switch connectivity, register installed apps, build WebResourceRequests and read the last script
 * sent to the WebView; PushTest uses them too. The tests drive the page bridge registered as
 * arsparkingapp, the WebViewClient and WebChromeClient held by the shadow, activity results and
 * permission answers. They then check loaded URLs, started intents, dialogs and preference values.
 * Preferences live in the app for the rest of a test, so calling login() before launch changes the
 * start page.
 */
package com.alnono.parking.view

import android.Manifest.permission.*
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.alnono.parking.ArsparkingApplication
import com.alnono.parking.R
import com.alnono.parking.ShadowFileChooserParams
import com.alnono.parking.pref.PrefMgr
import com.alnono.parking.utils.ViewUtils
import com.navercorp.nid.NaverIdLoginSDK
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration

/**
 * Expected start pages, equal to the login and main addresses in Constants.
 */
const val LOGIN = "https://web.parking-service.example/login"
const val MAIN = "https://web.parking-service.example/main"

/**
 * Cast so that getPreference is reachable; Robolectric creates a new Application for each test.
 */
val app get() = RuntimeEnvironment.getApplication() as ArsparkingApplication
/**
 * Runs every task already due on the main looper without advancing the clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()
/**
 * Fills the four values that, per the start test, make the next launch open the main page instead
 * of login.
 */
fun login() = app.getPreference().run { spMemberId = "id"; spMemberPw = "pw"; spLoginType = "type"; token = "token" }
/**
 * setup() drives create, start, resume and visible, so the returned activity is fully on screen.
 */
fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
/**
 * Sets a connected Wi-Fi network or no network at all, then broadcasts the change and drains the
 * looper so the caller sees any dialog changes.
 */
fun connectivity(connected: Boolean) {
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(if (!connected) null else
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)); idle()
}
/**
 * Losing the network must show the dialog with this title, and regaining it must close that same
 * dialog.
 */
fun networkLossDialogClosesWhenNetworkReturns() {
    connectivity(false)
    val lost = latestDialog()
    assertEquals("인터넷 연결이 불안정해요.", shadowOf(lost).title)
    connectivity(true)
    assertFalse(lost.isShowing)
}
/**
 * Throws if no AlertDialog has been created yet, because Kotlin checks the platform value against
 * the non-null return type.
 */
fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
/**
 * Clicks the real button view, so the dialog's listener and its auto-dismiss both run, then drains
 * the looper.
 */
fun AlertDialog.click(button: Int) { getButton(button).performClick(); idle() }
/**
 * Registers an activity of pkg that answers filter, so PackageManager lookups find pkg installed.
 */
fun addApp(pkg: String, filter: IntentFilter) = shadowOf(app.packageManager).run {
    val component = ComponentName(pkg, "$pkg.Main")
    addActivityIfNotPresent(component); addIntentFilterForActivity(component, filter)
}
/**
 * A VIEW filter for one scheme with the DEFAULT and BROWSABLE categories, which implicit browsable
 * VIEW intents must match.
 */
fun viewFilter(scheme: String) = IntentFilter(Intent.ACTION_VIEW).apply {
    addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme(scheme)
}
/**
 * A main-frame GET with a user gesture; only the URL varies between the tests below.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
/**
 * requireViewById throws instead of returning null when the layout has no webView.
 */
val Activity.web: WebView get() = requireViewById(R.id.webView)
/** What the app sent to the page last, once the posted calls ran. */
fun Activity.js(): String? { idle(); return shadowOf(web).lastEvaluatedJavascript }
/**
 * Answers the latest evaluateJavascript call as if the page had returned result, resuming the code
 * that waited for it.
 */
fun Activity.answer(result: String) = shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(result)
/**
 * Removes the oldest recorded started intent, so consecutive calls walk the queue; throws when
 * none is queued.
 */
fun Activity.started(): Intent = shadowOf(this).nextStartedActivity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The object registered under arsparkingapp, cast so tests can call its methods directly.
     */
    private val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("arsparkingapp") as MainActivity.JavaScriptInterface
    /**
     * Calls the client's page-finished hook as the WebView would after loading url.
     */
    private fun MainActivity.finishPage(url: String) = shadowOf(web).webViewClient.onPageFinished(web, url)

    @Test
    fun startLoadsLoginOrMainPageAndEndsSplash() {
        // Without login data, the first launch is expected to load the login page with the splash
        // still visible.
        val first = launch()
        assertEquals(LOGIN, shadowOf(first.web).lastLoadedUrl)
        assertEquals(View.VISIBLE, first.requireViewById<View>(R.id.llSplash).visibility)
        // The splash is expected to be gone once a connected network is reported and five seconds
        // have passed.
        connectivity(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.GONE, first.requireViewById<View>(R.id.llSplash).visibility)

        login()
        assertEquals(MAIN, shadowOf(launch().web).lastLoadedUrl)
        val notice = "https://web.parking-service.example/notice/1"
        // A link extra on the service's own host is loaded directly.
        assertEquals(notice, shadowOf(launch(Intent(app, MainActivity::class.java).putExtra("link", notice)).web).lastLoadedUrl)
        val other = Intent(app, MainActivity::class.java).putExtra("link", "https://other.example/notice/1")
        // A link on another host is expected to be ignored, so the main page loads.
        assertEquals(MAIN, shadowOf(launch(other).web).lastLoadedUrl)
    }

    @Test
    fun deepLinkSharesResultOnceMainPageLoaded() {
        login()
        // The lot type holds a quote: A'1 must reach the script escaped as A\'1.
        val uri = "alnono://dailyparkingshare?dailyParkingShareLotType=A'1&dailyParkingShareLat=37.5&dailyParkingShareLng=127.0&dailyParkingShareSid=9"
        val a = launch(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, MainActivity::class.java))
        a.finishPage(MAIN)
        // The activity first asks whether sharedResult exists, and answering true lets it send the
        // four values.
        assertEquals("typeof sharedResult === 'function'", a.js())
        a.answer("true")
        val shared = "sharedResult('A\\'1', '37.5', '127.0', '9');"
        assertEquals(shared, a.js())
        // After the bottom modal is reported as set, another main-page load must not resend the
        // share, so the last script stays the same.
        a.bridge.setDailyParkingShareBottomModal()
        a.finishPage(MAIN)
        assertEquals(shared, a.js())
    }

    @Test
    fun bridgeKeepsLoginDataAndConfirmDate() {
        val a = launch()
        // goMain without login data is expected to stay on the login page.
        a.bridge.goMain(); idle()
        assertEquals(LOGIN, shadowOf(a.web).lastLoadedUrl)
        // Stored login data and the token come back to the page, with the app version as the fifth
        // argument.
        a.bridge.setRegularInfo("id", "pw", "type")
        app.getPreference().token = "token"
        a.bridge.getUserInfo()
        assertEquals("setRegularInfo('id', 'pw', 'type', 'token', '4.4.5');", a.js())
        // While a page on another host is loaded, these bridge calls are expected to do nothing:
        // the stored login stays, no new script runs and no dial screen opens.
        a.web.loadUrl("https://other.example/page")
        a.bridge.setRegularInfo("other", "x", "y")
        a.bridge.getUserInfo()
        shadowOf(a).clearNextStartedActivities()
        a.bridge.setDial("0101234")
        assertEquals("setRegularInfo('id', 'pw', 'type', 'token', '4.4.5');", a.js())
        assertNull(shadowOf(a).nextStartedActivity)
        // Back on the service host, goMain now finds login data and loads the main page.
        a.bridge.goMain(); idle()
        assertEquals(MAIN, shadowOf(a.web).lastLoadedUrl)
        // This delete is expected to set the three values to the literal strings ID, PW and TYPE.
        a.bridge.deleteLoginInfo("KAKAO")
        assertEquals(listOf("ID", "PW", "TYPE"), PrefMgr().run { listOf(spMemberId, spMemberPw, spLoginType) })

        // The saved date is expected to come back unchanged through getServiceConfirmDate.
        a.bridge.saveServiceConfirmDate("2026-12-17")
        a.bridge.getServiceConfirmDate()
        assertEquals("getServiceConfirmDate('2026-12-17');", a.js())
    }

    @Test
    fun positionFromLocationOrSavedShareOrZero() {
        // The controller is kept so that destroy can be driven at the end.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = screen.get()
        idle()
        a.bridge.getMyPosition()
        // the first script only; Firebase and review tasks ending in the background may be queued before it
        repeat(5) { if (shadowOf(a.web).lastEvaluatedJavascript == null) shadowOf(Looper.getMainLooper()).runOneTask() }
        // Without location permission the position is expected as zeros with sid 0.
        assertEquals("setMyPosition(0, 0, 0);", shadowOf(a.web).lastEvaluatedJavascript)

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val location = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 37.5; longitude = 127.0 }
        shadowOf(app.getSystemService(LocationManager::class.java)).run {
            setProviderEnabled(LocationManager.GPS_PROVIDER, false)
            setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location)
        }
        // A saved share position and sid are expected to win for the next request only.
        app.getPreference().run { setSid("7"); setSpLat("35.1"); setSpLng("129.0") }
        // The first call returns the saved 35.1, 129.0 and sid 7; the second returns the network
        // location with sid 0, which shows the saved values were used up.
        a.bridge.getMyPosition()
        assertEquals("setMyPosition(35.1, 129.0, 7);", a.js())
        a.bridge.getMyPosition()
        assertEquals("setMyPosition(37.5, 127.0, 0);", a.js())
        a.bridge.getNowMyPosition()
        assertEquals("setMyNowPosition(37.5, 127.0, 0);", a.js())
        // Destroying the screen must leave no location listener registered.
        screen.destroy()
        assertEquals(emptyList<Any>(), shadowOf(app.getSystemService(LocationManager::class.java)).locationUpdateListeners)
    }

    @Test
    fun nowPositionAsksPermissionOrOpensLocationSettings() {
        // Without permission a dialog with this title is expected; declining it still sends
        // setMyPosition with whatever position is at hand.
        val a = launch()
        a.bridge.getNowMyPosition()
        assertEquals("정확한 위치를 사용하면 편리해요.", shadowOf(latestDialog()).title)
        latestDialog().click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(a.js()!!.startsWith("setMyPosition("))

        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // With both providers off, the request is expected to open the location-source settings.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        a.bridge.getNowMyPosition()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, a.started().action)
    }

    @Test
    fun callsAndOtherApps() {
        val a = launch()
        shadowOf(a).clearNextStartedActivities()
        // openReviewPopup is expected to start no activity here.
        a.bridge.openReviewPopup()
        assertNull(shadowOf(a).nextStartedActivity)
        // Without CALL_PHONE the permission text goes to the page through showAlert instead of a
        // call.
        a.bridge.onCall("0101234")
        assertEquals("showAlert('${a.getString(R.string.grand_permisson)}');", a.js())
        shadowOf(app).grantPermissions(CALL_PHONE)
        a.bridge.onCall("0101234")
        // Compared as URI strings because Intent has no value equality.
        assertEquals(Intent(Intent.ACTION_CALL, Uri.parse("tel:0101234")).toUri(0), a.started().toUri(0))
        a.bridge.setDial("0101234")
        assertEquals(Intent(Intent.ACTION_DIAL, Uri.parse("tel:0101234")).toUri(0), a.started().toUri(0))
        a.bridge.redirectWeb("https://example.com/a")
        assertEquals("https://example.com/a", a.started().dataString)
        a.bridge.showWebBrowser("https://example.com/b")
        assertEquals("https://example.com/b", a.started().dataString)
        // Sharing is expected to start a chooser for a result, wrapping an intent that carries the
        // text.
        a.bridge.setShared("share me")
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("share me", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        // Only the store handler is installed, and checkActivities makes unresolvable starts fail,
        // so both map calls are expected to fall back to store pages.
        addApp("com.android.vending", viewFilter("market"))
        shadowOf(app).checkActivities(true)
        a.bridge.openNaverNavi("37.5", "127.0", "P")
        assertEquals("market://details?id=com.nhn.android.nmap", a.started().dataString)
        a.bridge.openTMap("37.5", "127.0", "P")
        assertEquals("market://details?id=com.skt.tmap.ku", a.started().dataString)
        // Once the map apps resolve, the coordinates go into their scheme URLs; the second takes
        // longitude 127.0 as goalx and latitude 37.5 as goaly.
        addApp("com.nhn.android.nmap", viewFilter("nmap"))
        addApp("com.skt.tmap.ku", viewFilter("tmap"))
        a.bridge.openNaverNavi("37.5", "127.0", "P")
        assertEquals("nmap://navigation?dlat=37.5&dlng=127.0&dname=P&appname=com.alnono.parking", a.started().dataString)
        a.bridge.openTMap("37.5", "127.0", "P")
        assertEquals("tmap://route?goalname=P&goalx=127.0&goaly=37.5", a.started().dataString)
    }

    @Test
    fun paymentResultReachesPage() {
        val a = launch()
        // The product id is expected to travel as an extra to the payment screen, whose result,
        // fed back to the main screen, triggers mobileMoveMainFromPayment on the page.
        a.bridge.movePayment("P-1")
        val started = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("P-1", started.getStringExtra("productUID"))
        val payment = Robolectric.buildActivity(PaymentWebViewActivity::class.java, started).setup().get()
        (shadowOf(payment.web).getJavascriptInterface("arsparkingapp") as PaymentWebViewActivity.WebAppInterface).moveMainFromPayment()
        shadowOf(a).receiveResult(started, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
        assertEquals("mobileMoveMainFromPayment();", a.js())
    }

    @Test
    fun webNavigationSslAndJsDialogs() {
        val a = launch()
        val client = shadowOf(a.web).webViewClient
        // While the scanner package is absent, the decoded browser_fallback_url is expected to
        // load in the WebView; once the package is installed, the intent is expected to start with
        // scheme zxing.
        val scan = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscan;end"
        assertTrue(client.shouldOverrideUrlLoading(a.web, request(scan)))
        assertEquals("https://example.com/scan", shadowOf(a.web).lastLoadedUrl)
        addApp("com.example.scanner", viewFilter("zxing"))
        assertTrue(client.shouldOverrideUrlLoading(a.web, request(scan)))
        assertEquals("zxing://scan/", a.started().dataString)
        // A plain https address is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://example.com/")))

        // Records which handler method each SSL dialog button calls.
        val ssl = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun proceed() { ssl += "proceed" }
            override fun cancel() { ssl += "cancel" }
        }
        // Either button of the SSL dialog is expected to cancel the load.
        client.onReceivedSslError(a.web, handler, null)
        latestDialog().click(AlertDialog.BUTTON_POSITIVE)
        client.onReceivedSslError(a.web, handler, null)
        latestDialog().click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf("cancel", "cancel"), ssl)

        // The receiver gets true when the alert is confirmed.
        val answers = mutableListOf<Boolean>()
        val chrome = shadowOf(a.web).webChromeClient
        chrome.onJsAlert(a.web, MAIN, "hello", JsResult { answers += it.result })
        assertEquals("hello", shadowOf(latestDialog()).message)
        latestDialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(true), answers)
        // Declining a confirm dialog is expected to cancel its JsResult.
        val confirm = JsResult { }
        chrome.onJsConfirm(a.web, MAIN, "sure?", confirm)
        latestDialog().click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(shadowOf(confirm).wasCancelled())
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileChooserAsksPermissionThenDeliversPicks() {
        val a = launch()
        val chrome = shadowOf(a.web).webChromeClient
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // Expects the chooser request to be accepted and returns the chooser intent started for a
        // result.
        fun choose(): Intent {
            assertTrue(chrome.onShowFileChooser(a.web, { picked = it }, params))
            return shadowOf(a).nextStartedActivityForResult.intent
        }
        /** The system's answer to the pending permission request. */
        fun answer(result: Int) {
            // Reads the names from the pending request and reports the same result for each of
            // them.
            val request = shadowOf(a).nextStartedActivityForResult.intent
            val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        }
        // Expects refusal while the permissions are missing, and a request for exactly camera and
        // image access.
        fun ask() {
            assertFalse(chrome.onShowFileChooser(a.web, { picked = it }, params))
            assertEquals(listOf(CAMERA, READ_MEDIA_IMAGES), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        }
        // The first initial intent is the camera capture; its output URI is the file a photo would
        // be written to.
        fun cameraUri(chooser: Intent) = (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent)
            .getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri::class.java)
        // URIs the app deleted through its ContentResolver.
        fun deleted() = shadowOf(a.contentResolver).deletedUris
        // Answers the request made at start-up so the chooser's own request is the next one
        // pending.
        answer(PackageManager.PERMISSION_DENIED) // the start-up request
        // Preset to a non-null value so the null after denial proves the callback ran.
        picked = arrayOf()
        ask()
        answer(PackageManager.PERMISSION_DENIED)
        assertNull(picked)
        // After the grant the chooser starts; cancelling it is expected to delete the prepared
        // camera file.
        ask()
        shadowOf(app).grantPermissions(CAMERA, READ_MEDIA_IMAGES)
        answer(PackageManager.PERMISSION_GRANTED)
        val granted = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(granted, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(cameraUri(granted)), deleted())

        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        // A multi-pick result carried in ClipData with two items.
        val several = Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } }
        var chooser = choose()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Both items are delivered in order, and the unused camera file is deleted.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, several)
        assertArrayEquals(arrayOf(one, two), picked)
        assertEquals(cameraUri(chooser), deleted().last())
        // A single pick arrives as the result's data URI.
        shadowOf(a).receiveResult(choose(), Activity.RESULT_OK, Intent().setData(one))
        assertArrayEquals(arrayOf(one), picked)
        // A successful result without data is taken as a camera shot: its URI is delivered and the
        // file kept.
        chooser = choose()
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(cameraUri(chooser)), picked)
        assertFalse(cameraUri(chooser) in deleted())
        // Cancelling is expected to give the callback null.
        shadowOf(a).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun backKeyFollowsPageAndExitsOnSecondPress() {
        login()
        val a = launch()
        fun back(vararg answers: String) {
            a.onBackPressedDispatcher.onBackPressed()
            answers.forEach { a.answer(it) }
        }
        // On the main page, with the page answering true to both queries, back is expected to call
        // mobileMoveMainFromPayment.
        back("true", "true")
        assertEquals("mobileMoveMainFromPayment();", a.js())
        // On a page of another host with history and the WebView focused, back is expected to call
        // onBtnBackClicked after the page answers false.
        a.web.loadUrl("https://pg.example.com/pay")
        shadowOf(a.web).setCanGoBack(true)
        // The WebView takes the focus as its provider would (Robolectric's provider does not).
        View::class.java.getDeclaredMethod("handleFocusGainInternal", Int::class.java, Rect::class.java)
            .apply { isAccessible = true }.invoke(a.web, View.FOCUS_DOWN, null)
        back("false")
        assertEquals("onBtnBackClicked();", a.js())
        // On the hourly page back is expected to load the main page.
        a.web.loadUrl("https://web.parking-service.example/alnonoHourly")
        back("false")
        assertEquals(MAIN, shadowOf(a.web).lastLoadedUrl)
        // On the main page the first press only shows the exit toast; a second press within two
        // seconds finishes the activity.
        back("false")
        assertFalse(a.isFinishing)
        assertNotNull(ShadowToast.getLatestToast())
        back("false")
        assertTrue(a.isFinishing)
    }

    @Test
    fun networkLossDialogOpensSettingsAndClosesOnReturn() {
        val a = launch()
        networkLossDialogClosesWhenNetworkReturns()
        // The dialog's positive button is expected to open the wireless settings.
        connectivity(false)
        latestDialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, a.started().action)
    }

    @Test
    fun naverLoginSendsProfileToPage() {
        // Port 0 lets the system pick a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val authorization = mutableListOf<String>()
        // Records the Authorization header and returns a fixed profile with result code 00.
        server.createContext("/v1/nid/me") { exchange ->
            authorization += exchange.requestHeaders.getFirst("Authorization")
            val body = """{"resultcode":"00","response":{"name":"Kim","id":"n1","mobile":"010-1","gender":"M","birthyear":"1990","birthday":"01-02","age":"30-39","email":"k@x.example"}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Naver's profile API is answered by the server above, on this machine.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                // Rewrites each https connection to plain http on the local server's port, keeping
                // path and query from u.file; other protocols get null and keep their default
                // handler. The factory can be set only once per JVM.
                override fun openConnection(u: URL) = URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
            }
        }
        try {
            val a = launch()
            a.bridge.reqNaverLogin()
            val until = System.currentTimeMillis() + 5000
            // Polls up to five seconds, draining the looper, until the profile reaches the page.
            while (shadowOf(a.web).lastEvaluatedJavascript?.startsWith("setSSOUserInfo") != true && System.currentTimeMillis() < until) { Thread.sleep(20); idle() }
            // birthyear and birthday are joined as 1990-01-02, and the login type NAVER closes the
            // argument list.
            assertEquals("setSSOUserInfo('Kim', 'n1', '010-1', 'M', '1990-01-02', '30-39', 'k@x.example', 'NAVER');", a.js())
            // The profile request must carry the SDK's access token as a bearer token.
            assertEquals(listOf("Bearer " + NaverIdLoginSDK.INSTANCE.accessToken), authorization)
            // Deleting NAVER login data is expected to clear the token.
            a.bridge.deleteLoginInfo("NAVER")
            assertNull(NaverIdLoginSDK.INSTANCE.accessToken)

            // With empty client settings the login is expected to fail and show this toast.
            NaverIdLoginSDK.INSTANCE.initialize(app, "", "", "")
            a.bridge.reqNaverLogin()
            assertEquals("일시적인 문제로 로그인에 실패 하였습니다.\n잠시 후 다시 시도해주세요.", ShadowToast.getTextOfLatestToast())
        } finally {
            // Runs even when an assertion fails, stopping the server at once.
            server.stop(0)
        }
    }

    @Test
    fun prefsKeepValuesAcrossInstancesAndDeviceMetrics() {
        // setSid(null) is expected to read back as an empty string.
        PrefMgr().apply { spMemberId = "id"; lastPushWebLink = "https://x"; setSid(null) }
        // ID is the key under which spMemberId is stored in this named preferences file.
        assertEquals("id", app.getSharedPreferences("com.alnono.parking-preference", 0).getString("ID", null))
        // A new PrefMgr sees values written by another because both read the same file.
        PrefMgr().run {
            assertEquals(listOf("id", "https://x", ""), listOf(spMemberId, lastPushWebLink, spSid))
            removeLastPushWebLink()
        }
        // After removal the link reads back as an empty string.
        assertEquals("", PrefMgr().lastPushWebLink)

        val a = launch()
        // getDeviceMetrics is expected to match the resources' display metrics in size and
        // density.
        val metrics = ViewUtils.getDeviceMetrics(a)
        val display = a.resources.displayMetrics
        assertEquals(listOf(display.widthPixels, display.heightPixels), listOf(metrics.widthPixels, metrics.heightPixels))
        assertEquals(display.density, metrics.density)
    }
}
