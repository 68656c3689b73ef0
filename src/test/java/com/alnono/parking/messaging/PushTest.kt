/*
 * Robolectric tests for the messaging service and the push-related start-up steps of MainActivity.
 * Each test feeds the service data-only RemoteMessages. It then checks the posted notifications,
 * the intents they open, saved preferences, log lines and WorkManager jobs. Helpers read the app's
 * NotificationManager shadow and ShadowLog, and waitFor pumps the main looper while polling for
 * results that arrive from background threads.
 */
package com.alnono.parking.messaging

import android.Manifest.permission.*
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.alnono.parking.pref.PrefMgr
import com.alnono.parking.view.*
import com.fingerpush.android.FingerPushManager
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * A getter, so every use creates and sets up a new service; anything checked across calls must
     * live in preferences or system services.
     */
    private val service get() = Robolectric.setupService(MyUnifiedMessagingService::class.java)
    /**
     * Each pair becomes one data entry; there is no notification payload unless gcm.n keys are
     * passed.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("x@fcm.googleapis.com").apply { data.forEach { addData(it.first, it.second) } }.build()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * The Intent that the notification's content PendingIntent would start when tapped.
     */
    private fun Notification.tap(): Intent = shadowOf(contentIntent).savedIntent
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }
    /**
     * Polls for up to ten seconds, sleeping 20 ms and draining the main looper each round so
     * posted callbacks run, then asserts once more so a timeout fails the test.
     */
    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 10000
        while (!what() && System.currentTimeMillis() < until) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(what())
    }

    @Test
    fun fingerPushMessageNotifiesAndSavesItsWebLink() {
        // A message with msgTag, mode and label is expected to post one notification that opens
        // MainActivity with those three values as extras, and to save its weblink.
        service.onMessageReceived(message("msgTag" to "77", "mode" to "DEFT", "label" to "L1", "title" to "T",
            "weblink" to "https://web.parking-service.example/event"))
        val tap = notifications.single().tap()
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(listOf("77", "DEFT", "L1"), listOf("msgTag", "mode", "label").map { tap.getStringExtra(it) })
        assertEquals("https://web.parking-service.example/event", PrefMgr().lastPushWebLink)
        // A later message without weblink overwrites the saved link with EMPTY_URL instead of
        // keeping the old one.
        service.onMessageReceived(message("label" to "L2"))
        assertEquals("EMPTY_URL", PrefMgr().lastPushWebLink)
    }

    @Test
    fun otherMessageNotifiesTitleAndBodyAndRunsWorker() {
        // The notification title is expected from gcm.n.title rather than the data title, with the
        // data body as its text; link, type and id travel as extras.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "NT", "title" to "DT", "body" to "DB",
            "link" to "https://web.parking-service.example/n", "type" to "notice", "id" to "9"))
        val posted = notifications.single()
        assertEquals(listOf("NT", "DB"), listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { posted.extras.getString(it) })
        assertEquals(listOf("https://web.parking-service.example/n", "notice", "9"), listOf("link", "type", "id").map { posted.tap().getStringExtra(it) })
        // A message holding only a link is expected to post nothing, so the count stays at one.
        service.onMessageReceived(message("link" to "https://web.parking-service.example/m"))
        assertEquals(1, notifications.size)
        // Advances the clock one millisecond, so the next post does not share a timestamp with the
        // first.
        SystemClock.sleep(1)
        service.onMessageReceived(message("title" to "T2", "link" to "https://web.parking-service.example/n", "id" to "10"))
        // The same link with a different id adds a second notification instead of replacing the
        // first.
        assertEquals(setOf("9", "10"), notifications.map { it.tap().getStringExtra("id") }.toSet())
        // Each of the three messages, including the one that posted nothing, is expected to queue
        // a MyWorker job tagged with the class name, and all three must succeed.
        waitFor {
            WorkManager.getInstance(app).getWorkInfosByTag(MyWorker::class.java.name).get()
                .let { work -> work.size == 3 && work.all { it.state == WorkInfo.State.SUCCEEDED } }
        }
    }

    @Test
    fun newTokenIsSavedWhenItChanges() {
        // The first token is stored in preferences.
        service.onNewToken("t1")
        assertEquals("t1", PrefMgr().token)
        // A repeated token is not stored again; the service logs that it matched instead.
        service.onNewToken("t1")
        assertTrue(logged("ZMSMessagingService", "Token is the same"))
    }

    @Test
    fun startAsksPermissionsRegistersDeviceAndLogsTokenFailure() {
        launch()
        // The notification request, refused while the others are asked, is answered at once.
        assertTrue(logged("ZMSMainActivity", "code : 200 | message : device registered"))
        // Cleared so the checks below see only the second launch's logs.
        ShadowLog.clear()
        // With notifications and camera already granted, the start-up request is expected to ask
        // for exactly the four remaining permissions, in this order.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, CAMERA)
        val a = launch()
        assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, CALL_PHONE, READ_MEDIA_IMAGES),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(logged("ZMSMainActivity", "code : 200 | message : device registered"))
        // The token failure is logged from an asynchronous callback, hence the polling wait.
        waitFor { logged("ZMSMainActivity", "Fetching FCM registration token failed") }
    }

    @Test
    fun openedPushIsConfirmedAndItsLinkSentOnceMainPageLoaded() {
        // Login data is stored first, because the push link is only expected once the main page
        // has loaded.
        login()
        service.onMessageReceived(message("msgTag" to "77", "mode" to "DEFT", "label" to "L1",
            "weblink" to "https://web.parking-service.example/event"))
        // Opening the notification's own intent is expected to log its three fields as JSON and
        // clear the saved link to an empty string.
        val a = launch(notifications.single().tap())
        assertTrue(logged("ZMSMainActivity", "push opened: {\"msgTag\":\"77\",\"mode\":\"DEFT\",\"label\":\"L1\"}"))
        assertEquals("", PrefMgr().lastPushWebLink)
        // Finishing the main page is expected to hand the link from the opened push to the page's
        // receivePushEvent.
        shadowOf(a.web).webViewClient.onPageFinished(a.web, MAIN)
        assertEquals("receivePushEvent('https://web.parking-service.example/event');", a.js())
        // A campaign click through FingerPushManager is expected to take the same route with its
        // m_link_url.
        FingerPushManager.getInstance(app).clickCampaign(JSONObject().put("m_link_url", "https://web.parking-service.example/campaign"))
        assertEquals("receivePushEvent('https://web.parking-service.example/campaign');", a.js())
    }
}
