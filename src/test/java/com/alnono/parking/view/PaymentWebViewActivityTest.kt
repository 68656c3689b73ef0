/*
 * Drives PaymentWebViewActivity under Robolectric by opening it with a productUID extra and
 * reaching into its WebView through shadows to play page loads, URL overrides, bridge calls, back
 * presses and JavaScript alerts. Each test builds a fresh activity with open, then reads what it
 * did from the WebView shadow (last loaded URL, last evaluated script, goBack count) or from the
 * activity shadow (result code and extras). finishPage must run before the injected script is
 * checked, because it fires onPageFinished and then lets main-looper work due within 300 ms run.
 */
package com.alnono.parking.view

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.JsResult
import com.alnono.parking.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PaymentWebViewActivityTest {
    private val caution = "https://web.parking-service.example/terraceTowerReservationCaution"
    /**
     * setup() carries the activity through create, start and resume; the default uid P-1 is the
     * one the script assertion expects.
     */
    private fun open(uid: String = "P-1") = Robolectric.buildActivity(PaymentWebViewActivity::class.java,
        Intent(app, PaymentWebViewActivity::class.java).putExtra("productUID", uid)).setup().get()
    /**
     * The object registered under the JavaScript name arsparkingapp, so tests call bridge methods
     * directly, as the page would.
     */
    private val PaymentWebViewActivity.bridge
        get() = shadowOf(web).getJavascriptInterface("arsparkingapp") as PaymentWebViewActivity.WebAppInterface
    private fun PaymentWebViewActivity.finishPage() {
        shadowOf(web).webViewClient.onPageFinished(web, caution)
        // Without this idle, work the activity posts with a delay of up to 300 ms would not yet
        // have run when the WebView is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }
    /**
     * Uses the dispatcher, so the activity's registered back callbacks handle the press.
     */
    private fun PaymentWebViewActivity.back() = onBackPressedDispatcher.onBackPressed()

    @Test
    fun cautionPageGetsProductUidOnceLoaded() {
        val p = open()
        assertEquals(caution, shadowOf(p.web).lastLoadedUrl)
        p.finishPage()
        // The uid reaches the page as a setProductUID CustomEvent whose detail is P-1.
        assertEquals("window.dispatchEvent(\n   new CustomEvent(\"setProductUID\", {\n           detail: \"P-1\"\n       }\n   )\n);",
            shadowOf(p.web).lastEvaluatedJavascript)
        val empty = open("")
        empty.finishPage()
        // With an empty uid, no script is evaluated at all once the page finishes.
        assertNull(shadowOf(empty.web).lastEvaluatedJavascript)
    }

    @Test
    fun otherSchemesOpenTheNamedAppOrItsStorePage() {
        val p = open()
        val client = shadowOf(p.web).webViewClient
        // Plain https returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(p.web, request("https://pg.example.com/pay")))
        val pay = "intent://pay?id=1#Intent;scheme=ispmobile;package=kvp.jjy.MispAndroid320;end"
        // With only a market handler installed, the intent URL becomes the store details link for
        // the package it names.
        addApp("com.android.vending", viewFilter("market"))
        assertTrue(client.shouldOverrideUrlLoading(p.web, request(pay)))
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", p.started().dataString)
        // An intent URL with no scheme or data still falls back to its package's store page.
        assertTrue(client.shouldOverrideUrlLoading(p.web, request("intent:#Intent;package=kvp.jjy.MispAndroid320;end")))
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", p.started().dataString)
        addApp("kvp.jjy.MispAndroid320", viewFilter("ispmobile"))
        assertTrue(client.shouldOverrideUrlLoading(p.web, request(pay)))
        assertEquals("ispmobile://pay?id=1", p.started().dataString)
    }

    @Test
    fun bridgeMovesClosesSharesAndAnswersOnlyTheService() {
        login()
        var p = open()
        p.bridge.moveMain()
        assertTrue(p.isFinishing)
        // The started intent, run as a new MainActivity, loads MAIN with the splash hidden.
        val main = Robolectric.buildActivity(MainActivity::class.java, p.started()).setup().get()
        assertEquals(MAIN, shadowOf(main.web).lastLoadedUrl)
        assertEquals(View.GONE, main.requireViewById<View>(R.id.llSplash).visibility)
        p = open()
        p.bridge.webViewClose()
        assertTrue(p.isFinishing)

        p = open()
        p.web.loadUrl("https://other.example/page")
        p.bridge.setRegularInfo("other", "x", "y")
        p.bridge.getUserInfo()
        // From a page off the service host, neither setRegularInfo nor getUserInfo evaluates any
        // script.
        assertNull(p.js())
        p.web.loadUrl(caution)
        p.bridge.setRegularInfo(null, "pw2", null)
        p.bridge.getUserInfo()
        // Back on the service page, the null arguments keep id and type from login while pw2
        // replaces the password, as the expected call shows.
        assertEquals("setRegularInfo('id', 'pw2', 'type', 'token', '4.4.5');", p.js())

        p.bridge.showWebBrowser("https://example.com/receipt")
        assertEquals("https://example.com/receipt", p.started().dataString)
        p.bridge.setShared("share me")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(p).nextStartedActivityForResult.intent.action)
        p.bridge.copyToClipboard("copied")
        assertEquals("copied", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("클립보드에 복사되었습니다!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backKeyClosesReturnsResultOrGoesBack() {
        var p = open()
        p.bridge.moveInnoPay()
        p.back()
        // After moveInnoPay, back closes the screen instead of stepping through WebView history.
        assertTrue(p.isFinishing)
        p = open()
        p.web.loadUrl("https://web.parking-service.example/terraceTowerPaymentResult?no=1")
        p.back()
        assertEquals(Activity.RESULT_OK, shadowOf(p).resultCode)
        // On a payment result page, back hands the caller RESULT_OK with isPaymentFinished true.
        assertTrue(shadowOf(p).resultIntent.getBooleanExtra("isPaymentFinished", false))
        p = open()
        shadowOf(p.web).setCanGoBack(true)
        p.back()
        // With history present, back steps the WebView back once and keeps the screen open;
        // without history it finishes.
        assertEquals(1, shadowOf(p.web).goBackInvocations)
        assertFalse(p.isFinishing)
        shadowOf(p.web).setCanGoBack(false)
        p.back()
        assertTrue(p.isFinishing)
    }

    @Test
    fun networkLossDialogAndJsAlert() {
        val p = open()
        networkLossDialogClosesWhenNetworkReturns()

        val answers = mutableListOf<Boolean>()
        shadowOf(p.web).webChromeClient.onJsAlert(p.web, caution, "paid", JsResult { answers += it.result })
        assertEquals("paid", shadowOf(latestDialog()).message)
        latestDialog().click(AlertDialog.BUTTON_POSITIVE)
        // The receiver records each answer; the alert shows the page's message, and its positive
        // button answers true exactly once.
        assertEquals(listOf(true), answers)
    }
}
