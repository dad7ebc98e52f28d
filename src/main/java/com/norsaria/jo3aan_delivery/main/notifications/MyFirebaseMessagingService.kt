/*
 * Turns incoming push data messages into Android notifications and in-app events, and stores the
 * push token. onMessageReceived acts only if Hawk holds a non-blank "User" and "IsNotification" is
 * not false. It copies the data map into a NotificationBody, then routes it. NEW_ORDER_ASSIGNED
 * goes to showNotification, which posts EventBus events, shows a high-priority notification on one
 * fixed channel and plays a bundled sound. Other sub types go to publishNotification, which builds
 * a notification on a channel named after a rolling ID kept in default SharedPreferences. That ID
 * needs the sharedPreferences and editor fields, which are set at the start of each
 * onMessageReceived.
 */
package com.norsaria.jo3aan_delivery.main.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.norsaria.jo3aan_delivery.R
import com.norsaria.jo3aan_delivery.db.DatabaseHelper
import com.norsaria.jo3aan_delivery.main.MainActivity
import com.orhanobut.hawk.Hawk

import java.util.Date

import org.greenrobot.eventbus.EventBus

class MyFirebaseMessagingService : FirebaseMessagingService() {


    /**
     * Player for the repeating new-order sound, shared by play and its completion listener; it is
     * null whenever no repeat is running.
     */
    private var mNewOrderMediaPlayer: MediaPlayer? = null
    /**
     * Wall-clock start time in milliseconds of the repeating sound, checked against the 30-second
     * window in the completion listener.
     */
    private var mNewOrderStarted: Long? = null
    /**
     * Assigned at the start of every onMessageReceived; getNotificationID reads and writes through
     * these two fields, so it cannot run before a message has arrived.
     */
    private lateinit var sharedPreferences :SharedPreferences
    private lateinit var editor:SharedPreferences.Editor
    /**
     * Overwritten by publishNotification for each notification; it serves as the pending-intent
     * request code, the notification ID and the channel-name suffix.
     */
    internal var notificationID: Int=1
    /**
     * Fixed channel used only by showNotification, both on the builder and on the channel it
     * creates on Android O and later.
     */
    private val channelId = "Jo3aan_del_channel_1"
    private val channelName = "Jo3aan_del_channel"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(applicationContext)
        editor=sharedPreferences.edit()
        editor.apply()

        // The Boolean lookup defaults to true, so notifications stay on until "IsNotification" is
        // explicitly stored as false.
        if (!Hawk.get<String>("User").isNullOrBlank()&&Hawk.get<Boolean>("IsNotification",true)){

            // Each field is built with a string template, so a key missing from the data map
            // becomes the text "null" rather than a Kotlin null, and sub_type comparisons below
            // then simply fail to match.
            val notification = NotificationBody(
                    "${remoteMessage.data["status"]}",
                    "${remoteMessage.data["by_user_id"]}",
                    "${remoteMessage.data["by_user_name"]}",
                    "${remoteMessage.data["by_user_image"]}",
                    "${remoteMessage.data["to_user_id"]}",
                    "${remoteMessage.data["to_user_name"]}",
                    "${remoteMessage.data["to_user_image"]}",
                    "${remoteMessage.data["title"]}",
                    "${remoteMessage.data["content_title"]}",
                    "${remoteMessage.data["body"]}",
                    "${remoteMessage.data["icon"]}",
                    "${remoteMessage.data["vibrate"]}",
                    "${remoteMessage.data["sound"]}",
                    "${remoteMessage.data["notId"]}",
                    "${remoteMessage.data["notify_type"]}",
                    "${remoteMessage.data["sub_type"]}",
                    "${remoteMessage.data["entity_id"]}",
                    "${remoteMessage.data["entity_type"]}",
                    "${remoteMessage.data["badge"]}",
                    "${remoteMessage.data["updated_at"]}")


// After showNotification has posted its own "new_order" event, a second event with the real status
// is posted for the same entity.
if (notification.sub_type=="NEW_ORDER_ASSIGNED"){
      showNotification(notification)
    EventBus.getDefault().post(MessageEvent(notification.entity_id,notification.status))
}else{

            publishNotification(notification)


}














        }


    }

    /**
     * Handles every sub type except NEW_ORDER_ASSIGNED: it posts a matching EventBus event, then
     * shows a tappable notification that opens MainActivity.
     */
    private fun publishNotification(notification: NotificationBody) {



        // Every branch of the when assigns this, so it is initialised before the flags are set
        // below.
        lateinit var intent: Intent

        // Only the event differs between branches. ORDERS_READY_TO_START_TRIP sends "reload"
        // instead of the status, and unknown sub types post no event at all.
        when(notification.sub_type){

            "ORDER_UPDATED"->{
               intent = Intent(this, MainActivity::class.java)
                EventBus.getDefault().post(MessageEvent(notification.entity_id,notification.status))
            }
            "ORDER_CANCELED"->{

                intent = Intent(this, MainActivity::class.java)
                EventBus.getDefault().post(MessageEvent(notification.entity_id,notification.status))
            }
            "ORDERS_READY_TO_START_TRIP"->{

                intent = Intent(this, MainActivity::class.java)
                EventBus.getDefault().post(MessageEvent(notification.entity_id,"reload"))
            }
            "ORDER_NOT_DELIVERED"->{

                intent = Intent(this, MainActivity::class.java)
                EventBus.getDefault().post(MessageEvent(notification.entity_id,notification.status))
            }
            "ORDER_DELIVERED"->{

                intent = Intent(this, MainActivity::class.java)
                EventBus.getDefault().post(MessageEvent(notification.entity_id,notification.status))
            }
            else -> {

                intent = Intent(this, MainActivity::class.java)
            }

        }


        notificationID = getNotificationID()


        //////Get the notification manager
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        //////Call the activity when click on the notification
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Using the notification ID as the request code keeps each pending intent distinct, and
        // FLAG_ONE_SHOT lets it fire only once.
        val contentIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT)


        /////Sound of the notification
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        //////Build the notification
        val builder = Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(notification.by_user_name)
                .setSubText(notification.title)
                .setContentText(notification.body)
                .setContentIntent(contentIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each notification gets its own channel ID, for example notification_channel_7, and
            // the matching channel is created below.
            builder.setChannelId("notification_channel_$notificationID")
        }

        /////Sound of the notification
        builder.setSound(alarmSound)
        // Only vibration comes from the defaults; the sound is set explicitly just above.
        builder.setDefaults(Notification.DEFAULT_VIBRATE)
        builder.setAutoCancel(true)


                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            // The channel is shown under the app name, and on Android O and later its settings,
            // not the builder's, decide how the notification alerts.
            val mChannel = NotificationChannel("notification_channel_$notificationID", resources.getString(R.string.app_name), importance)

            notificationManager.createNotificationChannel(mChannel)
        }

        if (notificationManager != null) {
            notificationManager.notify(notificationID,builder.build())
                }



    }

    /**
     * Advances a counter stored under "NotifyId" and returns it. With no stored value the check
     * reads 0, so 1 + 1 = 2 is stored and returned. The stored value climbs to 1001, and the next
     * call resets it to 1, so IDs stay in 1–1001.
     */
    private fun getNotificationID(): Int {


//to make it hit 1000 then the id will be 1
        if (sharedPreferences.getInt("NotifyId", 0) > 1000) {
            editor.putInt("NotifyId", 1)
        } else {
            editor.putInt("NotifyId", sharedPreferences.getInt("NotifyId",1) + 1)
        }
        // apply updates the in-memory preferences at once, so the read below already sees the new
        // value.
        editor.apply()




        return sharedPreferences.getInt("NotifyId", 0)
    }

    /**
     * isRepeated is passed to play to choose between one playback and the repeating new-order
     * sound. Any Throwable here is caught and logged as JSON at the end.
     */
    fun showNotification(notificationBody: NotificationBody,isRepeated : Boolean = false) {

         try {

             // Posted before anything is built, so listeners get the event even if building or
             // showing the notification fails.
             EventBus.getDefault().post(MessageEvent(notificationBody.entity_id,"new_order"))

             val mIntent = Intent(this, MainActivity::class.java)
                     mIntent.flags = 0
                     // The request code is the current time in milliseconds truncated to Int, and
                     // FLAG_CANCEL_CURRENT replaces any existing matching pending intent.
                     val intent = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), mIntent, PendingIntent.FLAG_CANCEL_CURRENT)

                     val context: Context = this
                     val contentTitle = notificationBody.title
                     val contentText = notificationBody.body

                     var notification: Notification? = null
                     // Android reads the first value as a delay and the rest as alternating on and
                     // off times: wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
                     val pattern = longArrayOf(1000, 1000, 1000, 1000, 1000)
                     // This branch builds the same notification without a content intent or action
                     // button.
                     if(intent == null) {

                         val builder = NotificationCompat.Builder(context)
                                 .setSmallIcon(R.drawable.splash)
                                 .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                         R.drawable.splash))
                                 .setColor(resources.getColor(R.color.colorPrimary))
                                 .setContentTitle(contentTitle)
                                 .setContentText(contentText)
                                 .setStyle(NotificationCompat.BigTextStyle()
                                         .bigText(null))
                                 .setDefaults(Notification.DEFAULT_ALL)
                                 .setPriority(NotificationCompat.PRIORITY_HIGH)
                                 .setChannelId(channelId)
                                 .setOngoing(false)
                                 .setVibrate(pattern)
                                 .addSound(context, R.raw.notification)

                         notification = builder.build()

                     } else {

                         // The action button label comes from resources and reuses the same
                         // pending intent as a tap on the notification.
                         val buttontext = resources.getString(R.string.show)

                         val builder = NotificationCompat.Builder(context)
                                 .setSmallIcon(R.drawable.splash)
                                 .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                         R.drawable.splash))
                                 .setColor(resources.getColor(R.color.colorPrimary))
                                 .setContentTitle(contentTitle)
                                 .setContentIntent(intent)
                                 .setContentText(contentText)
                                 .setStyle(NotificationCompat.BigTextStyle()
                                         .bigText(null))

                                 .setDefaults(Notification.DEFAULT_ALL)
                                 .setPriority(NotificationCompat.PRIORITY_HIGH)
                                 .setChannelId(channelId)
                                 .setOngoing(false)
                                 .setVibrate(pattern)
                                 .addSound(context, R.raw.notification)
                                 .addAction(NotificationCompat.Action(0, buttontext, intent))


                         notification = builder.build()
                     }

                     // The auto-cancel flag is ORed into the built notification, so a tap
                     // dismisses it.
                     notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

                     val mNotificationManager = context
                             .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                         val importance = NotificationManager.IMPORTANCE_HIGH
                         val mChannel = NotificationChannel(channelId, channelName, importance).apply {
                             enableLights(true)
                             lightColor = resources.getColor(R.color.colorPrimary)
                             enableVibration(true)
                         }
                         // The bundled sound is attached before the channel is registered.
                         setChannelSound(mNotificationManager, mChannel)
                         mNotificationManager.createNotificationChannel(mChannel)

                     }
                     // The sound starts before notify, so it still plays if the line below throws.
                     play(this,isRepeated )

                     // The entity ID doubles as the notification ID, so a new message for the same
                     // entity replaces the one shown. A non-numeric ID such as "null" throws, and
                     // the catch below logs it.
                     mNotificationManager.notify(
                             notificationBody.entity_id.toInt(),
                             notification)


         }catch (t : Throwable){
             Log.e("Jo3aan error : ",Gson().toJson(t))
         }



    }

    /**
     * Builds an android.resource URI from the package name and the raw resource named
     * notification.
     */
    fun NotificationCompat.Builder.addSound(context: Context, soundId: Int): NotificationCompat.Builder {
        this.setSound(Uri.parse("android.resource://" + context.packageName + "/raw/notification"))
        return this
    }

    /**
     * Sets the bundled notification sound on the given channel.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun setChannelSound(notificationManager: NotificationManager, nextChannel: NotificationChannel ) {

        val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

        // Same resource URI as the addSound extension, with notification-usage audio attributes.
        nextChannel.setSound(Uri.parse("android.resource://$packageName/raw/notification"), attributes)
    }

    /**
     * Plays the notification sound; when repeated, replays the new order sound for up to 30 seconds.
     */
    private fun play(context: Context, isRepeated : Boolean = false) {
        try {
            if (isRepeated) {
                // Only one repeating player exists at a time, so a repeated call while one is
                // playing does nothing.
                if (mNewOrderMediaPlayer == null) {
                    mNewOrderMediaPlayer = MediaPlayer.create(context, R.raw.new_notify)
                    mNewOrderMediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                    mNewOrderMediaPlayer?.isLooping = false
                    mNewOrderMediaPlayer?.start()
                    mNewOrderStarted = Date().time
                    // On each completion the clip restarts while at most 30000 ms have passed and
                    // DatabaseHelper's getStatic returns non-null. With a 12-second clip it
                    // restarts at 12 s and 24 s; at 36 s the time exceeds 30000 ms, so it stops.
                    mNewOrderMediaPlayer?.setOnCompletionListener(MediaPlayer.OnCompletionListener { mediaPlayer ->
                        if ((Date().time - (mNewOrderStarted
                                        ?: 0) <= 30000) && (DatabaseHelper.getHelper(context).getStatic() != null)) {
                            mediaPlayer.seekTo(0)
                            mediaPlayer.start()
                            Log.e( "Jo3aan : ", Gson().toJson(DatabaseHelper.getHelper(context).getStatic()))
                        } else {
                            mNewOrderMediaPlayer?.stop()
                            mNewOrderMediaPlayer?.release()
                            // Clearing both fields lets the next repeated call create a fresh
                            // player.
                            mNewOrderMediaPlayer = null
                            mNewOrderStarted = null
                        }
                    })
                }
            } else {
                val notification = MediaPlayer.create(context, R.raw.notification)
                notification.setAudioStreamType(AudioManager.STREAM_MUSIC)
                notification.isLooping = false
                // The single-playback player frees itself when it finishes, since nothing else
                // holds a reference to it.
                notification.setOnCompletionListener { it.release() }
                notification.start()
            }
        } catch (e: Throwable) {
        }

    }

    /**
     * Stores a push token in Hawk under "FCMTOKEN" each time the token changes.
     */
    override fun onNewToken(newToken: String) {


        var refreshedToken: String? = null

        // This listener runs when the task completes, so its assignment to the local is separate
        // from the synchronous read below that supplies the stored value.
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {

                        return@OnCompleteListener
                    }

                    // Get new Instance ID token
                    refreshedToken = task.result?.token



                })

        // Before the instance id has a token (null), the token handed to this call is stored.
        refreshedToken = FirebaseInstanceId.getInstance().token ?: newToken


        // Other code can read the token back from Hawk under this key.
        Hawk.put("FCMTOKEN", refreshedToken)



    }




}
