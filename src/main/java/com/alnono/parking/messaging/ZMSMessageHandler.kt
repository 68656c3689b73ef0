/*
 * Turns an FCM message that is not from FingerPush into a system notification that opens
 * MainActivity, then queues a MyWorker job. Title and body come from the notification payload
 * first and from the data map second. Link, type and id are read only from the data map and are
 * passed to the activity as extras.
 */
package com.alnono.parking.messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.alnono.parking.R
import com.alnono.parking.view.MainActivity
import timber.log.Timber

class ZMSMessageHandler() {

    fun handle(context: Context, remoteMessage: RemoteMessage) {
        Timber.tag(ZMS_MESSAGING_SERVICE_TAG).d("From: %s", remoteMessage.from)

        // 제목, 내용은 notification 객체를 우선 사용하고 없으면 data에서 추출, 링크, 타입, id는 data에서 추출
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"]
        val messageBody = remoteMessage.notification?.body ?: remoteMessage.data["body"]
        val link = remoteMessage.data["link"]  // 외부 링크
        val type = remoteMessage.data["type"]  // 메시지 type
        val id = remoteMessage.data["id"]  // 메시지 id

        // 알림 클릭 시 전달할 인텐트 구성
        val clickIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("link", link)
            putExtra("type", type)
            putExtra("id", id)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // link와 현재 시각의 해시를 requestCode로 사용: 알림마다 자기 PendingIntent(와 extras)를 가짐
        val requestCodeLink = (link + System.currentTimeMillis()).hashCode()
        // FLAG_ONE_SHOT lets the PendingIntent fire only once; Android 12 and later also need an
        // explicit mutability flag.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                context,
                requestCodeLink,
                clickIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                context,
                requestCodeLink,
                clickIntent,
                PendingIntent.FLAG_ONE_SHOT
            )
        }

        val channelId = context.getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // A message whose title and body are both null or empty shows nothing, but the worker
        // below is still enqueued.
        if (!title.isNullOrEmpty() || !messageBody.isNullOrEmpty()) {
            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating the channel on every message is harmless, because re-registering an
                // existing id does not reset the user's settings; the importance given here
                // applies only the first time.
                val channel = NotificationChannel(
                    channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }

            // The truncated current time serves as the notification id, so successive messages
            // stack rather than replace each other.
            notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
        }

        // If need to process any messages with long running tasks, use WorkManager.
        val work = OneTimeWorkRequest.Builder(MyWorker::class.java)
            .build()
        // This runs for every handled message, whether or not a notification was shown.
        WorkManager.getInstance(context).beginWith(work).enqueue()
    }

    companion object {
        private const val ZMS_MESSAGING_SERVICE_TAG = "ZMSMessagingService"
    }
}
