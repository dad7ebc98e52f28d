/*
 * Builds notifications on one channel and plays the bundled new_notify sound through a MediaPlayer
 * alongside them. showPermissionNotification builds and posts a fixed-id alert itself, while
 * getNormalForeground only builds and returns a notification for the caller to post; both create
 * the channel on API 26+, and remove and removeAll cancel by id or everything. Android keeps a
 * channel's sound and vibration from its first creation, so whichever builder runs first decides
 * them for later notifications.
 */
package com.norsaria.jo3aan_delivery.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.annotation.RawRes
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.norsaria.jo3aan_delivery.R

object NotificationUtil {

    private var mNewOrderMediaPlayer: MediaPlayer? = null

    private var mNewOrderStarted: Long? = null

    /**
     * Vibration pattern in milliseconds: wait 1000, vibrate 500, pause 1000, vibrate 500, pause
     * 1000.
     */
    val vibration = longArrayOf(1000, 500, 1000, 500, 1000)
    private val channelId = "jo3aan_channel_1"
    private val channelName = "jo3aan_channel"
    /**
     * Used to build android.resource URIs for raw sounds; addSound uses the context's own package
     * name instead.
     */
    var packageName = "com.norsaria.jo3aan_delivery"
    val alarmSound :Uri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    fun showPermissionNotification(activity: Context,showPendingIntent: PendingIntent?) {

        // Points at the lasercannon raw resource by numeric id; it serves as both the builder
        // sound and the channel sound.
        val soundUri = Uri.parse("android.resource://$packageName/${R.raw.lasercannon}")

        val mBuilder = NotificationCompat.Builder(activity, channelId)
            .setSmallIcon(R.drawable.notification_logo)
            .setLargeIcon(BitmapFactory.decodeResource(activity.resources, R.mipmap.ic_launcher_foreground))
            .setContentTitle("تم ايقاف التتبع (gps)")

            .setContentIntent(showPendingIntent)
            .setContentText("يجب تشغيل  التتبع (gps) حتى يتم حساب المسافة")
            .setDefaults(Notification.DEFAULT_ALL)
            .setOngoing(false)
            .setSound(soundUri)
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setAutoCancel(true)

        // Tints the notification with the primary color on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mBuilder.color = activity.resources.getColor(R.color.colorPrimary)

        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel keeps its original sound and vibration, so these
            // settings only apply if this call creates it first.
            val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = activity.resources.getColor(R.color.colorPrimary)
            notificationChannel.vibrationPattern = vibration
            notificationChannel.setSound(soundUri, null)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val notification = mBuilder.build()
        notification.priority = 4
        // FLAG_INSISTENT is added to the builder's flags; it repeats the sound until the
        // notification is cancelled or opened.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT

        // Plays new_notify once in addition to the notification's own sound.
        play(activity,true)
        // Fixed id 1002, so a new alert replaces the previous one instead of stacking.
        notificationManager.notify(1002, notification)
    }

     /**
      * Both branches build the same notification except that only the second sets a content
      * intent; hint becomes the expanded text, and isRemovable false makes it ongoing.
      */
     fun getNormalForeground(activity: Context, id: Int, title: String, content: String, hint: String?, isRemovable: Boolean,showPendingIntent: PendingIntent?): Notification {
        val mBuilder = NotificationCompat.Builder(activity)
        val notification:Notification
        if(showPendingIntent==null){
            notification = mBuilder
                .setSmallIcon(R.drawable.notification_logo)
                .setLargeIcon(BitmapFactory.decodeResource(activity.resources, R.mipmap.ic_launcher_foreground))
                .setColor(activity.resources.getColor(R.color.colorPrimary))
                .setContentTitle(title)

                .setContentText(content).setStyle(NotificationCompat.BigTextStyle().bigText(hint))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(4)
                .setChannelId(channelId)
                .setOngoing(!isRemovable)
           .addSound(activity, R.raw.new_notify)
                .build()
        }else{
            try {
                activity.getStringInLocale(R.string.show)
            }catch (_:Throwable){}

            notification = mBuilder
                .setSmallIcon(R.drawable.notification_logo)
                .setLargeIcon(BitmapFactory.decodeResource(activity.resources, R.mipmap.ic_launcher_foreground))
                .setColor(activity.resources.getColor(R.color.colorPrimary))
                .setContentTitle(title)
                .setContentIntent(showPendingIntent)
                .setContentText(content).setStyle(NotificationCompat.BigTextStyle().bigText(hint))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(4)
                .setChannelId(channelId)
                .setOngoing(!isRemovable)
               .addSound(activity, R.raw.new_notify)
                .build()
        }
        // Added after build so that tapping the notification dismisses it.
        notification.flags=notification.flags or Notification.FLAG_AUTO_CANCEL

        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = activity.resources.getColor(R.color.colorPrimary)
            notificationChannel.enableVibration(true)
            // Assigns the raw resource named notification, with notification usage attributes,
            // before the channel is registered.
            notificationManager.setChannelSound(notificationChannel)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // The sound plays when the notification is built, not when the caller posts it.
        play(activity)
        return notification
    }
    @RequiresApi(Build.VERSION_CODES.O)
    private fun NotificationManager.setChannelSound(notificationChannel:NotificationChannel) {
        val attributes = AudioAttributes.Builder().run {
            setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
        }
        notificationChannel.setSound(Uri.parse("android.resource://$packageName/raw/notification"), attributes)

    }

    /**
     * Each call makes a new MediaPlayer that releases itself on completion; any failure, including
     * a null player from create, is swallowed and no sound plays.
     */
    private fun play(context: Context,isRepeated:Boolean=false) {
        try {
            val mp = MediaPlayer.create(context, R.raw.new_notify)
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mp.isLooping = false
            mp.setOnCompletionListener { it.release() }
            mp.start()
        }catch (_:Throwable){}
    }
    /**
     * Sets the raw resource named notification as the builder sound and returns the builder so
     * calls can chain.
     */
    fun NotificationCompat.Builder.addSound(context: Context, @RawRes soundId: Int): NotificationCompat.Builder {
        setSound(Uri.parse("android.resource://${context.packageName}/raw/notification"))
        return this
    }
    /**
     * Cancels this app's notification posted under id, e.g. 1002 for the permission alert.
     */
    fun remove(activity: Context, id: Int) {

        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.cancel(id)
    }

    fun removeAll(activity: Context) {

        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.cancelAll()
    }
}
