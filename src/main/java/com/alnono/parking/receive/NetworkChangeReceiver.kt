/*
 * BroadcastReceiver that turns each broadcast into a single connected-or-not flag for the listener
 * given at construction.
 */
package com.alnono.parking.receive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/** Tells the listener, on each connectivity broadcast, whether the active network is connected. */
class NetworkChangeReceiver(private val listener: NetworkChangeListener) : BroadcastReceiver() {

    fun interface NetworkChangeListener {
        fun onNetworkChanged(isConnected: Boolean)
    }

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When there is no active network the null-safe chain yields null, so the listener
        // receives false.
        listener.onNetworkChanged(connectivityManager.activeNetworkInfo?.isConnected == true)
    }
}
