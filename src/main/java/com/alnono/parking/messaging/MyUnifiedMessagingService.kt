/*
 * Receives Firebase Cloud Messaging pushes and routes each one by its data keys: messages carrying
 * a msgTag or label key go to the FingerPush listener base class, and all others go to
 * ZMSMessageHandler. The onMessage callback builds a MainActivity tap intent from the FingerPush
 * bundle fields, shows it through FingerNotification and saves the bundle's web link in PrefMgr.
 * New tokens are compared with the stored one and saved only when they differ.
 */
package com.alnono.parking.messaging

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import com.fingerpush.android.FingerNotification
import com.fingerpush.android.FingerPushFcmListener
import com.fingerpush.android.FingerPushManager
import com.google.firebase.messaging.RemoteMessage
import com.alnono.parking.R
import com.alnono.parking.pref.PrefMgr
import com.alnono.parking.view.MainActivity
import timber.log.Timber

class MyUnifiedMessagingService : FingerPushFcmListener() {

    private val TAG = javaClass.simpleName

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("MyUnifiedMessagingService - 메시지 수신: ${remoteMessage.data}")
        for ((key, value) in remoteMessage.data) {
            Timber.d("remoteMessage.data: $key = $value")
        }

        // 만약 FingerPush에서 발송한 메시지 포맷에 특정 키가 포함되어 있으면, FingerPush의 기본 처리를 사용
        if (remoteMessage.data.keys.any { it.contains("msgTag") || it.contains("label") }) {
            // Matching is by substring, so any key containing msgTag or label, such as
            // data.msgTag, sends the message to FingerPush's own handling.
            Timber.d("FingerPush 메시지로 판단됨 → super.onMessageReceived 호출")
            super.onMessageReceived(remoteMessage)
        } else {
            // 그렇지 않으면 자체 ZMS 메시지 처리기를 사용
            Timber.d("ZMS 메시지로 판단됨 → ZMSMessageHandler로 처리")
            // Everything else lands here, including a message whose data map is empty.
            ZMSMessageHandler().handle(applicationContext, remoteMessage)
        }
    }

    override fun onNewToken(token: String) {
        val prefMgr = PrefMgr()
        val oldToken = prefMgr.token

        // An empty stored token is the getter's default, so it counts as changed for any non-empty
        // new token and the first token is always saved.
        if (token != oldToken) {
            Timber.tag(ZMS_MESSAGING_SERVICE_TAG).d("Token has changed. Saving new token: %s", token)
            prefMgr.token = token

        } else {
            Timber.tag(ZMS_MESSAGING_SERVICE_TAG).d("Token is the same. No action needed.")
        }
    }

    override fun onMessage(context: Context, bundle: Bundle) {
        for (key in bundle.keySet()) {
            val value = "${bundle.get(key)}"
            Timber.tag(TAG).e("$key = $value")
        }

        // 1. Intent를 처리할 Activity, Service, Broadcast Receiver에 맞게 생성합니다.
        val intent = Intent(this, MainActivity::class.java)

        // 2. Intent에 필요한 플래그를 설정합니다.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TASK

        // 3. Intent에 필요한 데이터를 추가합니다.
        intent.putExtra("msgTag", FingerPushManager.getMessageId(bundle))
        intent.putExtra("mode", FingerPushManager.getPushMode(bundle))
        intent.putExtra("label", FingerPushManager.getMessageLabel(bundle))

        // 4. PendingIntent를 생성합니다.
        val contentIntent: PendingIntent
        // Android 12 and later require a mutability flag, hence FLAG_IMMUTABLE. The request code
        // is the current millisecond count truncated to Int, so pushes in different milliseconds
        // get separate PendingIntents, and FLAG_UPDATE_CURRENT replaces the extras when codes
        // collide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(
                context,
                System.currentTimeMillis().toInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            contentIntent = PendingIntent.getActivity(
                context,
                System.currentTimeMillis().toInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // 5. FingerNotification을 생성하고 필요한 설정을 추가합니다.
        val notification = FingerNotification(this)

        // Using the truncated time as the notification id makes each push a new notification
        // unless two arrive within one millisecond.
        notification.setNotificationIdentifier(System.currentTimeMillis().toInt())
        notification.setIcon(R.drawable.ic_logo) // 알림 아이콘 설정
        notification.setColor(Color.rgb(100, 100, 100)) // 배경 색상이 없을 경우 Background color

        // 6. Notification Channel을 생성합니다. (Android Oreo 이상)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id comes from the bundle's msgTag and its name from the title, each
            // falling back to an empty string when missing.
            notification.createChannel(
                bundle.getString("data.msgTag") ?: "",
                bundle.getString("data.title") ?: "",
            )
        }

        // 7. 알림을 표시합니다.
        notification.showNotification(bundle, contentIntent)

        // 푸시로 받은 웹 링크를 저장합니다.
        val webLink = bundle.getString("data.weblink") ?: "EMPTY_URL"
        // When the push has no weblink, the text EMPTY_URL is stored instead, so readers of
        // lastPushWebLink see that marker rather than an empty string.
        PrefMgr().lastPushWebLink = webLink

    }

    companion object {
        private const val ZMS_MESSAGING_SERVICE_TAG = "ZMSMessagingService"
    }

}
