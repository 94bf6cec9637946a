package com.downloader.video.ins.application

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.downloader.Pump
import com.downloader.config.DownloadConfig
import com.downloader.video.`in`.R
import com.downloader.video.ins.extenstions.isOreoPlus
import com.downloader.video.ins.objects.Constants
import com.downloader.video.ins.ui.activities.MainActivity
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.MobileAds
import com.onesignal.OneSignal

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DownloaderIn : Application() {

    private var userAgent: String? = null

    override fun onCreate() {
        super.onCreate()
        // This runs first because instance is lateinit: calling getInstance before this line
        // throws instead of returning null.
        instance = this
        userAgent = Util.getUserAgent(this, "DownloaderIn")
        MobileAds.initialize(this)
        initPump()
        createAppPath()
        initOneSignal()
        setUpClipboardService()
    }


    override fun onLowMemory() {
        super.onLowMemory()
    }


    // Offers a quick-open notification when a link is copied to the clipboard
    private fun setUpClipboardService() {
        // The listener is never removed, so it lives as long as the process and fires for every
        // clipboard change.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.addPrimaryClipChangedListener(object : ClipboardManager.OnPrimaryClipChangedListener {
            override fun onPrimaryClipChanged() {
                if (clipboard.hasPrimaryClip()) {
                    val primaryClip: ClipData? = clipboard.primaryClip
                    // Only the first item is checked, so a clip holding several items is judged by
                    // that item alone.
                    val item: ClipData.Item? = primaryClip?.getItemAt(0)
                    if (item?.text != null && (item.text.startsWith("https://") || item.text.startsWith("http://"))) {
                        showQuickOpenNotification(item.text.toString())
                    }
                }
            }
        })
    }


    private fun showQuickOpenNotification(link: String) {
        // On Android 8+ the channel must exist before notify or the notification is not shown.
        // Creating a channel that already exists does no harm, so this runs on every link.
        createNewNotification()
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK leaves
        // the opened MainActivity as the only activity in its task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("link_to_show", link)
        // The request code is fixed at 1 and FLAG_UPDATE_CURRENT is set, so one pending intent is
        // reused and its extra is replaced by the newest link.
        val pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_NEW)
        notificationBuilder.setSmallIcon(R.drawable.ic_link_copied)
        notificationBuilder.setOngoing(false)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setContentTitle("Quick open")
        notificationBuilder.setContentText(link)
        notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(link))
        // Priority only takes effect below Android 8; on newer versions the channel's
        // IMPORTANCE_HIGH decides how the notification appears.
        notificationBuilder.priority = NotificationCompat.PRIORITY_MAX
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND)
        notificationBuilder.setContentIntent(pendingIntent)
        val notification = notificationBuilder.build()
        with(NotificationManagerCompat.from(this)) {
            // The id is fixed, so each new link replaces the earlier quick-open notification
            // instead of adding another.
            notify(NOTIFICATION_ID_NEW, notification)
        }
    }

    private fun createNewNotification() {
        // Notification channels exist only from Android 8 (API 26); on older versions the builder
        // ignores the channel id.
        if (isOreoPlus()) {
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_NEW, "Quick open new channel", NotificationManager.IMPORTANCE_HIGH).apply {
                enableLights(false)
                enableVibration(false)
                setShowBadge(true)
            }
            getNotificationManager().createNotificationChannel(notificationChannel)
        }
    }

    private fun getNotificationManager(): NotificationManager {
        return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private fun getCompleteReadabletime(): String{  //AM PM
        val sdf = SimpleDateFormat("hh:mm a", Locale.getDefault())
        val cal: Calendar = Calendar.getInstance()
        return sdf.format(cal.time)
    }


    private fun initPump() {
        // Allows at most two downloads at once. The minimum usable space is 4 * 1024 = 4096 bytes.
        val config = DownloadConfig.newBuilder()
                .setMaxRunningTaskNum(2)
                .setMinUsableStorageSpace((4 * 1024).toLong())
                .build()
        Pump.setDownloadConfig(config)
    }


    /**
     * Each folder is created only if missing. mkdirs also creates missing parent folders, and its
     * boolean result is not checked.
     */
    private fun createAppPath() {
        val downloadsPathFile = File(Constants.DOWNLOAD_PATH)
        if (downloadsPathFile.exists().not()) {
            downloadsPathFile.mkdirs()
        }
        val privatePathFile = File(Constants.PRIVATE_LOCATION)
        if (privatePathFile.exists().not()) {
            privatePathFile.mkdirs()
        }
        val audioPathFile = File(Constants.AUDIO_DOWNLOAD_LOCATION)
        if (audioPathFile.exists().not()) {
            audioPathFile.mkdirs()
        }
        val imagePathFile = File(Constants.IMAGE_DOWNLOAD_LOCATION)
        if (imagePathFile.exists().not()) {
            imagePathFile.mkdirs()
        }
    }


    private fun initOneSignal() {
        // While the app is in the foreground, incoming pushes appear as system notifications. The
        // device is unsubscribed when the user turns notifications off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()
    }


    companion object {
        private const val NOTIFICATION_ID_NEW = 76
        private const val NOTIFICATION_CHANNEL_NEW = "quick_open_channel"
        /**
         * Assigned in onCreate and never cleared, so after startup it always holds the running
         * Application.
         */
        private lateinit var instance: DownloaderIn
        fun getInstance() = instance
    }
}
