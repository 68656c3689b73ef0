/*
 * Hosts a web payment flow in a WebView that opens at the reservation-caution URL and bridges it
 * to native code in both directions. After each page load, the optional product UID from the
 * launching intent is sent to the page as a dispatched CustomEvent. The page calls back through
 * the WebAppInterface object registered as "arsparkingapp" to finish the activity, return a
 * payment-finished result, open other apps, share or copy text, and read or store login data, with
 * user data limited to the service origin. Back presses go through a dispatcher callback that
 * checks a page-set flag and the current URL before walking history. A connectivity receiver,
 * registered on resume, shows or dismisses a no-network dialog.
 */
package com.alnono.parking.view

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.JsResult
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.alnono.parking.components.modals.OneButtonDialog
import com.alnono.parking.databinding.ActivityPaymentWebViewBinding
import com.alnono.parking.pref.PrefMgr
import com.alnono.parking.receive.NetworkChangeReceiver
import com.alnono.parking.utils.DialogUtils

import java.net.URISyntaxException

import timber.log.Timber

class PaymentWebViewActivity : AppCompatActivity() {

    /**
     * Set to true only by the page through moveInnoPay and cleared only by the back callback, so
     * once set, the next back press closes the activity instead of navigating history.
     */
    private var isPaymentWindowOpen = false // 이니페이 창이 열린 상태
    /**
     * Holds the no-network dialog so repeated disconnect broadcasts reuse the showing one instead
     * of stacking new dialogs; onNetworkConnected and onPause clear it.
     */
    private var notConnectionServerDialog: OneButtonDialog? = null
    private lateinit var binding: ActivityPaymentWebViewBinding
    /**
     * Assigned after setWebView has started the load, but the bridge only reads or writes it
     * inside tasks posted to the main thread, which run after onCreate returns.
     */
    private lateinit var prefMgr: PrefMgr
    /**
     * Request code given to startActivityForResult when the share chooser opens from setShared.
     */
    private val REQUEST_DAILY_TICKET_SHARE_CODE = 1001
    /**
     * The checks run in a fixed order: the payment-window flag wins first, then the result page,
     * and only then WebView history, so a back press on the result page returns a result instead
     * of stepping back through the pages that led to it.
     */
    private val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {

            // 현재 페이지 URL 가져오기
            val currentUrl = binding.webView.url
            Timber.tag("WebView").d("현재 페이지 URL: $currentUrl")

            if (isPaymentWindowOpen) {
                // 이니페이 창이 열린 상태면 웹뷰 닫기
                isPaymentWindowOpen = false
                finish()
                return
            }

            // 결제 완료 페이지까지 이동하면서 히스토리 추가된 부분 과정 생략을 위해서 분기처리
            if (currentUrl?.contains(PAYMENT_RESULT_URL) == true) {
                // 결제 완료 페이지면 Activity 종료
                val resultIntent = Intent().apply {
                    putExtra(PAYMENT_FINISHED_KEY, true) // 결제 완료 신호 전달
                }
                // This is the same RESULT_OK result with the finished flag that
                // moveMainFromPayment sends, so the caller sees one signal from either path.
                setResult(RESULT_OK, resultIntent)
                finish()
                return
            }

            // 일반적으로 웹뷰 히스토리를 탐색
            if (binding.webView.canGoBack()) {
                binding.webView.goBack() // 이전 페이지로 이동
            } else {
                finish() // 웹뷰 종료
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 이니페이 webview 백버튼 처리
        onBackPressedDispatcher.addCallback(this, callback)

        binding = ActivityPaymentWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.webView.setBackgroundColor(Color.WHITE)
        setWebView()
        prefMgr = PrefMgr()
    }

    private fun setWebView() {
        // A null extra is treated later as an empty string, which only logs an error and sends no
        // event.
        val productUID =
            intent.getStringExtra(EXTRA_PRODUCT_UID) // 상품의 UID를 가져옵니다. null일 수 있습니다

        binding.webView.apply {

            webViewClient = object : WebViewClient() {

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                    if (!(request.url.toString().startsWith("http://") || request.url.toString()
                            .startsWith("https://"))
                        && !request.url.toString().startsWith("javascript:")
                    ) {
                        var 목적지 : Intent? = null
                        try {
                            목적지 =
                                Intent.parseUri(
                                    request.url.toString() /*이동할 url*/,
                                    Intent.URI_INTENT_SCHEME
                                )
                            val uri : Uri? = 목적지.data
                            if (uri != null && 목적지.resolveActivity(packageManager) != null) {
                                // A new ACTION_VIEW intent carrying only the data URI is started,
                                // so the component, package and extras parsed from the URL are not
                                // passed on.
                                startActivity(Intent(Intent.ACTION_VIEW, uri))
                                return true
                            }
                        } catch (e: URISyntaxException) {
                            e.printStackTrace()
                        } catch (e : ActivityNotFoundException) {
                            e.printStackTrace()
                        }

                        // 목적지 stays null when parseUri threw, so pkg is null and the market step
                        // is skipped.
                        val pkg : String? = 목적지?.getPackage()

                        if (pkg != null) {
                            try {
                                val 마켓 =
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=$pkg")
                                    )
                                if (마켓.resolveActivity(packageManager) != null) {
                                    startActivity(마켓); return true
                                }
                            } catch (e: ActivityNotFoundException) { e.printStackTrace() }
                        }

                        // Returning true tells the WebView the URL was handled even when nothing
                        // was launched, so the page stays where it is.
                        return true
                    }
                    // http, https and javascript: URLs get default handling and load inside this
                    // WebView.
                    return super.shouldOverrideUrlLoading(view, request)
                }

                // URL 로딩 완료 후 콜백
                override fun onPageFinished(view: WebView?, url: String?) {
                    // This runs for every finished page, including back navigations, so the
                    // product UID event is sent again on each load after a 300 ms delay on the
                    // main looper.
                    super.onPageFinished(view, url)
                    // runOnUiThread를 사용하여 UI 스레드에서 JavaScript 실행
                    runOnUiThread {
                        // 약간의 지연 후 JavaScript 이벤트 발행을 위해 핸들러를 사용
                        Handler(Looper.getMainLooper()).postDelayed({
                            // productUID가 null이면 빈 문자열로 처리
                            (productUID ?: "").run {
                                // 유효한 productUID인 경우 (null이 아니고 비어 있지 않은 경우)
                                if (this.isNotEmpty()) {
                                    Timber.d("Product UID is set: $this") // productUID가 설정되었음을 로그로 남김
                                    // JavaScript 함수 호출을 위해 evaluateJavascript 사용
                                    binding.webView.evaluateJavascript(
                                        publishEvent("setProductUID", this) // productUID를 JavaScript로 전달
                                    ) { value ->
                                        // JavaScript 평가 결과 처리
                                        if ("true" != value) {
                                            // evaluateJavascript returns the JSON form of the last
                                            // expression, here the boolean from dispatchEvent, so
                                            // a normal dispatch yields the string true and
                                            // anything else, such as null after a script error, is
                                            // logged.
                                            Timber.e("web Error: $value") // 오류 발생 시 로그로 기록
                                        }
                                    }
                                } else {
                                    Timber.e("Product UID is empty or null.") // productUID가 비어 있을 경우 오류 로그
                                }
                            }
                        }, 300) // 약간의 지연 시간 설정
                    }
                }
            }

            webChromeClient = object : WebChromeClient() {
                // Shows page alert() calls as a native dialog. The JsResult must be confirmed or
                // cancelled to release the page's alert call, so OK confirms and dismissing by
                // back or outside touch cancels. Returning true stops the WebView's own dialog.
                override fun onJsAlert(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    AlertDialog.Builder(view?.context)
                        .setTitle("알림")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                            result?.confirm()
                        }
                        .setOnCancelListener {
                            result?.cancel()
                        }
                        .show()
                    return true
                }
            }

            /** to can use Javascript in Webview */
            settings.apply {
                javaScriptCanOpenWindowsAutomatically = true
                javaScriptEnabled = true
                loadWithOverviewMode = true // Webview 화면에 웹서버 화면을 꽉차게 표시
                allowFileAccess = true // Webview 파일 액세스 활성화
                domStorageEnabled = true
                databaseEnabled = true
                loadsImagesAutomatically = true
                // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it has expired and goes to
                // the network only when nothing is cached.
                cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }

            // ars app 판별용
            val userAgent = binding.webView.settings.userAgentString
            // Keeps the default agent string and appends a token that the page can test for.
            binding.webView.settings.userAgentString = "$userAgent arsparking_android"

            // Registered before loadUrl, so the very first page already sees window.arsparkingapp.
            addJavascriptInterface(WebAppInterface(this@PaymentWebViewActivity), "arsparkingapp")

            loadUrl(PG_PAYMENT_RESERVATION_CAUTION_URL)

        }
    }


    /**
     * Builds a script that dispatches a CustomEvent named functionName with data as a string
     * detail. For example, publishEvent("setProductUID", "P1") gives window.dispatchEvent(new
     * CustomEvent("setProductUID", {detail: "P1"})); with line breaks. data is placed between
     * double quotes as is.
     */
    private fun publishEvent(functionName: String, data: String): String {
        return StringBuffer().apply {
            append("window.dispatchEvent(\n")
                .append("   new CustomEvent(\"")
                .append(functionName)
                .append("\", {\n")
                .append("           detail: \"")
                .append(data) //index.js에 넘어가는부분
                .append("\"\n")
                .append("       }\n")
                .append("   )\n")
                .append(");")
        }.toString()
    }

    // NetworkChangeReceiver 인스턴스
    private var networkChangeReceiver: NetworkChangeReceiver? = null
    /**
     * Set in onResume and only checked and cleared in onDestroy.
     */
    private var isReceiverRegistered = false // 리시버 등록 상태 추적 변수

    // onResume에서 리시버 등록
    override fun onResume() {
        // Each resume creates a new receiver and drops the reference to the old one, which onPause
        // already unregistered.
        super.onResume()
        // NetworkChangeReceiver 인스턴스를 생성할 때 콜백을 전달
        networkChangeReceiver = NetworkChangeReceiver { isConnected ->
            if (isConnected) {
                // 인터넷 연결이 복원된 경우 처리
                onNetworkConnected()
            } else {
                // 인터넷이 끊어진 경우 처리
                onNetworkDisconnected()
            }
        }

        // IntentFilter 설정: CONNECTIVITY_CHANGE 이벤트 필터 설정
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // BroadcastReceiver를 등록
        registerReceiver(networkChangeReceiver, filter)
        isReceiverRegistered = true // 리시버가 등록되었음을 기록
    }

    // onDestroy에서 리시버 등록 해제
    override fun onDestroy() {
        // A failure because the receiver is not registered is caught and logged, so teardown
        // continues.
        super.onDestroy()
        try {
            if (isReceiverRegistered) {
                unregisterReceiver(networkChangeReceiver)
                isReceiverRegistered = false
            }
        } catch (e: IllegalArgumentException) {
            Timber.e("Receiver not registered: ${e.message}")
        }
    }

    override fun onPause() {
        // Unregisters the current receiver and drops any dialog while the activity is not visible;
        // the reference is cleared even if the dialog was not showing.
        super.onPause()
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver)
        }
        notConnectionServerDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                notConnectionServerDialog = null
            }
        }
        notConnectionServerDialog = null
    }

    // 인터넷 연결이 끊어진 경우 처리할 메서드
    private fun onNetworkDisconnected() {
        // A new dialog is created only when none is showing, and its reference is kept for
        // onNetworkConnected to dismiss.
        if (notConnectionServerDialog != null && notConnectionServerDialog!!.isShowing) {
            return
        } else {
            notConnectionServerDialog = DialogUtils.showNotConnectionNetworkDialog()
        }
    }

    // 인터넷이 복원된 경우 처리할 메서드
    private fun onNetworkConnected() {
        // The reference is reset whether or not a dialog was showing, so the next disconnect
        // always builds a fresh one.
        if (notConnectionServerDialog != null && notConnectionServerDialog!!.isShowing) {
            notConnectionServerDialog!!.dismiss()
            notConnectionServerDialog = null
        }
        notConnectionServerDialog = null
    }

    /**
     * WebView에서 웹화면의 javascript로 부터 넘어오는파라미터를 인터페이스부분
     */
    inner class WebAppInterface(private val context: Context) {

        @JavascriptInterface
        fun moveMain() {
            val intent = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP brings back an existing MainActivity and closes the activities above
                // it; the extra lets MainActivity tell that it came from here.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("isFromPaymentWebView", true)
            }
            context.startActivity(intent)
            finish() // 액티비티 종료
        }

        @JavascriptInterface
        fun webViewClose() { finish() }

        @JavascriptInterface
        fun moveMainFromPayment() {
            val resultIntent = Intent().apply {
                putExtra(PAYMENT_FINISHED_KEY, true)
            }
            (context as Activity).setResult(RESULT_OK, resultIntent)
            (context as Activity).finish()
        }

        /**
         * Returns nothing to the caller. Instead it answers later by calling the page's
         * setRegularInfo function. Posting to the same main-thread queue as setRegularInfo means
         * an earlier store runs before these values are read.
         */
        @JavascriptInterface
        fun getUserInfo() {
            // setRegularInfo가 UI 스레드에서 저장한 뒤에 읽음
            binding.webView.post { mobileSetUserInfo() }
        }

        private fun mobileSetUserInfo() {
            // Each stored value is escaped by MainActivity.escapeJsString before it goes inside a
            // single-quoted literal; the fifth argument is the fixed string 4.4.5.
            val function =
                "setRegularInfo('" + MainActivity.escapeJsString(prefMgr.spMemberId) + "', '" + MainActivity.escapeJsString(prefMgr.spMemberPw) + "', '" + MainActivity.escapeJsString(prefMgr.spLoginType) + "', '" + MainActivity.escapeJsString(prefMgr.token) + "', '4.4.5')"
            callJavascript(function)
        }

        @JavascriptInterface
        fun setRegularInfo(
            memberID: String?,
            memberPW: String?,
            loginType: String?
        ) {
            // The URL check runs inside the post because WebView methods must be called on the
            // main thread. A null argument leaves the stored value unchanged, so the page can
            // update a single field.
            binding.webView.post {
                // 서비스 도메인의 페이지에서 온 사용자 정보만 저장
                if (!isServiceOrigin(binding.webView.url)) return@post
                if(memberID != null) {
                    prefMgr.spMemberId = memberID
                }

                if(memberPW != null) {
                    prefMgr.spMemberPw = memberPW
                }

                if(loginType != null) {
                    prefMgr.spLoginType = loginType
                }
            }
        }

        @JavascriptInterface
        fun moveInnoPay() {
            // Written on the bridge thread and read by the back callback on the main thread.
            isPaymentWindowOpen = true
        }

        @JavascriptInterface
        fun showWebBrowser(url: String) {
            // Any non-empty string is parsed as a URI and handed to ACTION_VIEW; an empty string
            // does nothing.
            if (url.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            }
        }

        @JavascriptInterface
        fun setShared(sharedText: String) {

            try {
                // An empty text opens nothing. Any exception while starting the chooser is caught
                // and logged, so it does not reach the bridge thread.
                if (sharedText.isNotEmpty()) {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, sharedText)
                    }

                    (context as Activity).startActivityForResult(
                        Intent.createChooser(intent, "Share using text"), REQUEST_DAILY_TICKET_SHARE_CODE)

                }
            } catch (e: Exception) {
                Timber.e(e, "An error occurred: %s", e.message)
            }
        }

        @JavascriptInterface
        fun copyToClipboard(text: String?) {
            // A null text still sets a clip and shows the toast.
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("sharedText", text)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this@PaymentWebViewActivity, "클립보드에 복사되었습니다!", Toast.LENGTH_SHORT).show()
        }


        private fun callJavascript(function: String) {
            // The script runs only while the WebView shows a page on the same origin as the start
            // URL, so stored login data goes only to that site. The result of the call is
            // discarded.
            binding.webView.post {
                // 서비스 도메인의 페이지에만 사용자 정보를 전달
                if (!isServiceOrigin(binding.webView.url)) {
                    Timber.e("getUserInfo requested from other origin")
                    return@post
                }
                val callFunc = "$function;"
                binding.webView.evaluateJavascript(callFunc, null)
            }
        }

        /**
         * Compares through MainActivity.isSameOrigin against the WebView's starting URL.
         */
        private fun isServiceOrigin(url: String?): Boolean =
            MainActivity.isSameOrigin(url, PG_PAYMENT_RESERVATION_CAUTION_URL)

    }

    companion object {
        private const val EXTRA_PRODUCT_UID = "productUID"
        private const val PG_PAYMENT_RESERVATION_CAUTION_URL: String = "https://web.parking-service.example/terraceTowerReservationCaution"
        private const val PAYMENT_FINISHED_KEY = "isPaymentFinished"
        /**
         * A path fragment matched with contains rather than a full URL.
         */
        private const val PAYMENT_RESULT_URL = "terraceTowerPaymentResult"
    }

}
