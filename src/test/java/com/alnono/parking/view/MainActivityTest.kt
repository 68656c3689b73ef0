package com.alnono.parking.view

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.alnono.parking.ArsparkingApplication
import com.alnono.parking.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: ArsparkingApplication = RuntimeEnvironment.getApplication() as ArsparkingApplication

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private val MainActivity.web: WebView get() = requireViewById(R.id.webView)

    @Test
    fun startLoadsLoginOrMainPageAndEndsSplash() {
        val first = launch()
        assertEquals("https://web.parking-service.example/login", shadowOf(first.web).lastLoadedUrl)
        assertEquals(View.VISIBLE, first.requireViewById<View>(R.id.llSplash).visibility)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(first.mainLooper).idleFor(Duration.ofSeconds(5))
        assertEquals(View.GONE, first.requireViewById<View>(R.id.llSplash).visibility)

        app.getPreference().apply { spMemberId = "id"; spMemberPw = "pw" }
        assertEquals("https://web.parking-service.example/main", shadowOf(launch().web).lastLoadedUrl)
    }
}
