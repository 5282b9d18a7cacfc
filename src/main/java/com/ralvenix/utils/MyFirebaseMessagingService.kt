/*
 * Receives Firebase Cloud Messaging pushes and turns them into system notifications or in-app
 * broadcasts. onMessageReceived logs the data payload and passes it to handlePushData only when
 * AppUtils.hasUserId reports a user. handlePushData treats a payload with a "message" key as chat
 * and otherwise branches on "pushType" ("match" or "admin"). Each notifying branch builds a
 * PendingIntent to ChatActivity or MainActivity and hands it to showNotification, with boolean
 * preferences from getBooleanPref gating every branch. onNewToken stores each refreshed
 * registration token under "deviceToken".
 */
package com.ralvenix.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.NL4Better.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.ralvenix.ChatActivity
import com.ralvenix.MainActivity
import com.ralvenix.qbUtils.LoginService
import com.quickblox.chat.model.QBChatDialog
import org.json.JSONException
import java.util.Date

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Posts one notification on CHANNEL_ID. On API 26 and later the channel must exist before
     * notify, so it is created first on every call; creating a channel whose id already exists
     * keeps the user's existing settings.
     */
    private fun showNotification(title: String?, body: String?, pendingIntent: PendingIntent) {

        val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationBuilder: NotificationCompat.Builder

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            val notificationChannel = NotificationChannel(CHANNEL_ID, "General Notifications", NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.enableLights(true)

            val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes)
            mNotificationManager.createNotificationChannel(notificationChannel)
        }

        notificationBuilder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(body)
        notificationBuilder.setSmallIcon(R.drawable.ic_heart)
        // Sound and priority set on the builder only take effect below API 26; on newer versions
        // the channel's sound and importance apply instead.
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setContentIntent(pendingIntent)
        notificationBuilder.setChannelId(CHANNEL_ID)
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notificationBuilder.priority = NotificationCompat.PRIORITY_MAX

        // BigTextStyle lets a long body expand past the single collapsed line.
        val bigStringFormat = NotificationCompat.BigTextStyle()
        bigStringFormat.bigText(body)
        notificationBuilder.setStyle(bigStringFormat)

        val notification = notificationBuilder.build()
        // The id comes from the current time, so successive notifications normally get different
        // ids and stack rather than replace one another.
        mNotificationManager.notify(Date().hashCode(), notification)
    }

    /**
     * The "message" key takes precedence: a payload with it is handled as chat even if it also
     * carries a pushType.
     */
    private fun handlePushData(map: MutableMap<String, String>) {
        try {
            if (map["message"] != null) {
                val pendingIntent: PendingIntent
                var title: String?
                var body: String?
                try {
                    val message = map["message"]!!
                    // This is a plain substring test, so any message containing "is calling" only
                    // starts LoginService and shows no notification.
                    if (message.contains("is calling")) {
                        // incoming call: make sure the chat login service is running
                        LoginService.start(this)
                    } else if (getBooleanPref("is_push_notification_enabled", true) && !getBooleanPref("is_chat_screen_opened", false)
                            && !getBooleanPref("is_chat_screen_opened2", false)) {
                        // A chat notification is shown only when pushes are enabled (default true)
                        // and neither chat-screen flag is set (both default false).
                        val activityIntent = Intent(applicationContext, ChatActivity::class.java)
                        // Without "senderName" the message is dropped silently.
                        if (map.containsKey("senderName")) {
                            activityIntent.putExtra("senderName", map["senderName"])
                            // "dialogId" holds a JSON dialog that is parsed into a QBChatDialog. A
                            // parse failure is caught at the Exception handler below, so no
                            // notification appears.
                            activityIntent.putExtra("dialogId", Gson().fromJson(map["dialogId"], QBChatDialog::class.java))
                            // A time-based request code keeps each PendingIntent distinct, because
                            // extras alone do not make PendingIntents differ and a shared one
                            // could carry another message's extras.
                            pendingIntent = PendingIntent.getActivity(applicationContext, Date().hashCode(), activityIntent, 0)
                            title = map["senderName"]
                            body = map["message"]
                            showNotification(title, body, pendingIntent)
                        }

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                val pushType = map["pushType"]
                var title: String?
                var body: String?
                if (pushType == "match") {
                    // With the main screen showing, the match is sent as a local "its_match"
                    // broadcast for the open screen to handle, and no notification is posted.
                    if (getBooleanPref("is_main_screen_opened", false)) {
                        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("its_match").putExtra("data", map["data"]))
                    } else {
                        if (getBooleanPref("is_push_notification_enabled", true)) {
                            val activityIntent = Intent(applicationContext, MainActivity::class.java)
                            activityIntent.putExtra("data", map["data"])
                            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top
                            // of the stack and delivers the intent to it instead of stacking a new
                            // instance.
                            activityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            val pendingIntent = PendingIntent.getActivity(applicationContext, Date().hashCode(), activityIntent, 0)
                            title = map["title"]
                            body = map["body"]
                            showNotification(title, body, pendingIntent)
                        }
                    }
                } else if (pushType == "admin") {
                    // Admin pushes carry no extras; any pushType other than "match" or "admin" is
                    // ignored.
                    if (getBooleanPref("is_push_notification_enabled", true)) {
                        val activityIntent = Intent(applicationContext, MainActivity::class.java)
                        activityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        val pendingIntent = PendingIntent.getActivity(applicationContext, Date().hashCode(), activityIntent, 0)
                        title = map["title"]
                        body = map["body"]
                        showNotification(title, body, pendingIntent)
                    }
                }

            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        DebugLog.log("push", remoteMessage.data.toString())

        // Pushes that arrive while no user id is stored are logged and then discarded.
        if (AppUtils.hasUserId(applicationContext)) {
            handlePushData(remoteMessage.data)
        }
    }

    override fun onNewToken(s: String) {
        super.onNewToken(s)
        DebugLog.log("Token", s)
        // The token is only stored here.
        setPref("deviceToken", s)
    }

    companion object {

        /**
         * Every notification this service posts shares this one channel.
         */
        private const val CHANNEL_ID = "1"
    }
}
