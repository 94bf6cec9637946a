/*
 * Starts downloads through the Pump library and mirrors their state in notifications, list rows,
 * screen badges, the local database and the media index. startDownload reserves an unused file
 * path and submits a single-threaded request with retries. Its listener then drives everything
 * else: onProgress redraws the notification and the bound row, onFailed removes the task and its
 * notification, and onSuccess updates badges, stores the file in the repository on a coroutine and
 * asks the media scanner to index it. Notifications are keyed by the download's createTime cast to
 * Int, so the progress and completion notifications replace each other. One shared instance comes
 * from getInstance and keeps the first Context it receives.
 */
package com.downloader.video.ins.helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.downloader.Pump
import com.downloader.core.DownloadInfo
import com.downloader.core.DownloadListener
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.DownloadingAdapter
import com.downloader.video.ins.db.Downloads
import com.downloader.video.ins.db.DownloadsRepo
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.extenstions.getReadableSize
import com.downloader.video.ins.extenstions.isOreoPlus
import com.downloader.video.ins.extenstions.riskyCode
import com.downloader.video.ins.models.DownloadDetails
import com.downloader.video.ins.objects.Constants
import com.downloader.video.ins.ui.activities.DownloadingActivity
import com.downloader.video.ins.ui.activities.MainActivity
import com.downloader.video.ins.ui.activities.MyFilesActivity
import com.downloader.video.ins.ui.activities.TabsActivity
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * The constructor is private, so instances come only from getInstance, which keeps the context
 * passed on the first call.
 */
class PumpHelper private constructor(val context: Context) {

    /**
     * Set only inside the success coroutine, just before insertDownload; nothing else reads it.
     */
    private lateinit var downloadsRepo: DownloadsRepo

    fun startDownload(downloadDetails: DownloadDetails) {
        // The tag packs the thumbnail URL and the source into one string joined by the "(:-)"
        // marker, and getDownloadFrom later splits it apart; for example, thumb "t.jpg" and source
        // "feed" give "t.jpg(:-)feed".
        val thumbnailString = downloadDetails.thumbUrl.plus("(:-)").plus(downloadDetails.downloadFrom)
        // When hasDownload is false, nothing is queued and no badge changes.
        if (downloadDetails.hasDownload) {
            // With no stored path, the file is named by the current time in milliseconds under the
            // download folder, with no extension.
            var path = downloadDetails.storagePath ?: Constants.DOWNLOAD_PATH.plus("/")
                .plus(System.currentTimeMillis())
            // The name is claimed on disk before the request is queued, and the final path is
            // written back into downloadDetails so the caller sees where the file went.
            path = reserveFreeName(path)
            downloadDetails.storagePath = path
            Pump.newRequest(downloadDetails.getSelectedUrl, downloadDetails.storagePath)
                .forceReDownload(false)
                .threadNum(1)
                .tag(thumbnailString)
                .setRetry(3, 200)
                .setRequestBuilder(Request.Builder())
                .listener(object : DownloadListener() {

                    // Every progress tick rebuilds the notification, which becomes the completion
                    // notification at 100. It also rebinds the list row stored as extraData, with
                    // the cast and bind run inside riskyCode.
                    override fun onProgress(progress: Int) {
                        super.onProgress(progress)
                        showNotification(downloadInfo)
                        riskyCode {
                            (downloadInfo.extraData as DownloadingAdapter.DownloadingViewHolder).bind(
                                downloadInfo
                            )
                        }
                    }

                    // On failure the task is removed from Pump and its notification, keyed by
                    // createTime, is cancelled; the badges refresh only the running count.
                    override fun onFailed() {
                        super.onFailed()
                        Pump.deleteById(downloadInfo.id)
                        notificationManager.cancel(downloadInfo.createTime.toInt())
                        showBadges(false)
                    }

                    override fun onSuccess() {
                        super.onSuccess()
                        showBadges(true)
                        // The finished item is dropped from the downloading list through the row
                        // stored as extraData.
                        riskyCode {
                            (downloadInfo.extraData as DownloadingAdapter.DownloadingViewHolder).removeFromList(
                                downloadInfo
                            )
                        }

                        riskyCode {
                            // The insert runs on GlobalScope, off the callback's thread. The
                            // record holds the source parsed from the tag, the full path, the name
                            // without extension, and the Pump id in both of its last two fields.
                            GlobalScope.launch {
                                //Saving this download to db
                                val filename = File(downloadInfo.filePath).nameWithoutExtension
                                val downloads = Downloads(
                                    null,
                                    getDownloadFrom(downloadInfo.tag),
                                    downloadInfo.filePath,
                                    filename,
                                    downloadInfo.id,
                                    downloadInfo.id
                                )
                                downloadsRepo = RepoProvider.provideDownloadsRepo(context)
                                downloadsRepo.insertDownload(downloads)
                            }
                        }

                        if (downloadInfo.filePath.endsWith("gif")
                            || downloadInfo.filePath.endsWith("png")
                            || downloadInfo.filePath.endsWith("jpg")
                        ) {
                            // Scanning adds the file to the media store so other apps can see it;
                            // the completion callback does nothing.
                            MediaScannerConnection.scanFile(
                                context,
                                arrayOf(downloadInfo.filePath),
                                arrayOf("image/*")
                            ) { _, _ ->
                            }
                        } else if (downloadInfo.filePath.contains("mp4")) {
                            MediaScannerConnection.scanFile(
                                context,
                                arrayOf(downloadInfo.filePath),
                                arrayOf("video/*")
                            ) { _, _ ->
                            }
                        } else if (downloadInfo.filePath.contains("mp3")) {
                            MediaScannerConnection.scanFile(
                                context,
                                arrayOf(downloadInfo.filePath),
                                arrayOf("audio/*")
                            ) { _, _ ->
                            }
                        }
                    }
                })
                .submit()
            // Runs right after submit and before any callback, so the running-count badges refresh
            // as soon as the task is queued.
            showBadges(false)
        }
    }

    /**
     * Brings the bottom-bar badges of the screens that have been opened up to date: the running
     * count, and one more finished download when [finished]. A screen never opened is skipped.
     */
    private fun showBadges(finished: Boolean) {
        riskyCode { MainActivity.mainActivity.apply { showDownloadingBadge(); if (finished) showDownloadedBadge() } }
        riskyCode { TabsActivity.tabsActivity.apply { showDownloadingBadge(); if (finished) showDownloadedBadge() } }
        riskyCode { MyFilesActivity.myFilesActivity.apply { showDownloadingBadge(); if (finished) showDownloadedBadge() } }
        riskyCode {
            DownloadingActivity.downloadingActivity.apply { showDownloadingBadge(); if (finished) showDownloadedBadge() }
        }
    }

    /**
     * Finds the first name not already on disk by putting " (n)" before the extension, then
     * creates an empty file there so the next call picks another name. For example, if "a.mp4" and
     * "a (1).mp4" exist, the loop tries "a (1).mp4", then "a (2).mp4", and returns that one. With
     * an empty extension the candidate ends in a bare dot, as in "123 (1).".
     */
    private fun reserveFreeName(path: String): String {
        val filePath = File(path)
        val baseName = filePath.nameWithoutExtension
        val ext = filePath.extension
        val parentFile = filePath.parent
        var fileNo = 1
        var destinationFile = filePath
        while (destinationFile.exists()) {
            destinationFile = File(parentFile, "$baseName ($fileNo).$ext")
            fileNo++
        }
        destinationFile.createNewFile()
        return destinationFile.path
    }


    /**
     * At progress 100, the progress notification is swapped for the completion one under the same
     * id, and Pump's record is deleted while the file is kept. Otherwise the progress notification
     * is redrawn.
     */
    internal fun showNotification(downloadInfo: DownloadInfo) {
        if (downloadInfo.progress == 100) {
            removeNotification(downloadInfo)
            showCompleteNotification(downloadInfo)
            Pump.deleteByIdButNotFile(downloadInfo.id)
        } else {
            showDownloadingNotification(downloadInfo)
        }
    }

    private fun removeNotification(downloadInfo: DownloadInfo) {
        notificationManager.cancel(downloadInfo.createTime.toInt())
    }

    /**
     * Builds a fresh RemoteViews for the custom layout on every call; the bar's maximum is 100, so
     * progress is read as a percentage.
     */
    private fun showDownloadingNotification(downloadInfo: DownloadInfo) {
        val remoteViews =
            RemoteViews(
                "com.browser.videodownloader.free",
                R.layout.layout_notification_downloading
            )
        createNotificationChannel()
        remoteViews.setTextViewText(
            R.id.lblDownloadingFileName,
            File(downloadInfo.filePath).name
        )
        remoteViews.setProgressBar(
            R.id.progressDownloading,
            100,
            downloadInfo.progress,
            false
        )
        // PAUSING shows as Paused and STOPPED as Fail; any other status leaves the status text as
        // the layout has it.
        when (downloadInfo.status) {
            DownloadInfo.Status.PAUSED -> remoteViews.setTextViewText(
                R.id.lblDownloadingStatus,
                "Paused"
            )
            DownloadInfo.Status.RUNNING -> remoteViews.setTextViewText(
                R.id.lblDownloadingStatus,
                "Downloading"
            )
            DownloadInfo.Status.WAIT -> remoteViews.setTextViewText(
                R.id.lblDownloadingStatus,
                "Waiting"
            )
            DownloadInfo.Status.PAUSING -> remoteViews.setTextViewText(
                R.id.lblDownloadingStatus,
                "Paused"
            )
            DownloadInfo.Status.STOPPED -> remoteViews.setTextViewText(
                R.id.lblDownloadingStatus,
                "Fail"
            )
            DownloadInfo.Status.FAILED -> remoteViews.setTextViewText(
                R.id.lblDownloadingStatus,
                "Fail"
            )
            else -> {
            }
        }

        //Downloaded size
        remoteViews.setTextViewText(
            R.id.lblDownloadComplete,
            downloadInfo.completedSize.getReadableSize()
        )

        //File Size
        remoteViews.setTextViewText(
            R.id.lblDownloadSize,
            downloadInfo.contentLength.getReadableSize()
        )

        val notificationIntent =
            Intent(context, DownloadingActivity::class.java)
        // Tapping opens the downloading screen in a new task and clears any task already there.
        notificationIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val intent = PendingIntent.getActivity(context, 0, notificationIntent, 0)
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
        builder.setSmallIcon(R.drawable.ic_download)
        // No defaults, no sound and a when of 0 keep the frequent progress updates quiet. The
        // notification stays ongoing, so it cannot be swiped away, unless the status is FAILED.
        builder.setDefaults(0)
        builder.setSound(null)
        builder.setWhen(0)
        builder.setOngoing(downloadInfo.status != DownloadInfo.Status.FAILED)
        builder.setCustomContentView(remoteViews)
        builder.setContentIntent(intent)
        val notification = builder.build()
        // createTime truncated to Int is the notification id, the same key that removeNotification
        // and onFailed cancel.
        NotificationManagerCompat.from(context)
            .notify(downloadInfo.createTime.toInt(), notification)
    }

    /**
     * Posts under the same id as the progress notification, so it replaces it. It is not ongoing,
     * so it can be dismissed, and tapping it opens the files screen in a new task.
     */
    private fun showCompleteNotification(downloadInfo: DownloadInfo) {
        val notificationIntent = Intent(context, MyFilesActivity::class.java)
        notificationIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        createNotificationChannel()
        val intent = PendingIntent.getActivity(context, 0, notificationIntent, 0)
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
        builder.setSmallIcon(R.drawable.ic_checked)
        builder.setSound(null)
        builder.setContentTitle("Download complete")
        builder.setContentText(File(downloadInfo.filePath).name)
        builder.setStyle(
            NotificationCompat.BigTextStyle()
                .bigText(File(downloadInfo.filePath).name)
        )
        builder.setContentIntent(intent)
        val notification = builder.build()
        NotificationManagerCompat.from(context)
            .notify(downloadInfo.createTime.toInt(), notification)
    }

    /**
     * Fetched from the system on every access; it is not cached.
     */
    private val notificationManager: NotificationManager
        get() = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Called before each notification is posted. On Oreo and later, creating a channel whose id
     * already exists keeps the user's settings, so repeat calls change nothing. Low importance
     * with lights and vibration off keeps the channel silent.
     */
    private fun createNotificationChannel() {
        if (isOreoPlus()) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL,
                context.resources.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW
            )
            channel.enableLights(false)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Current time on a 12-hour clock with an AM/PM marker in the device locale, for example
     * "03:07 PM".
     */
    private val completeReadabletime: String
        get() {
            val dateFormat: DateFormat =
                SimpleDateFormat("hh:mm a", Locale.getDefault())
            val calendar = Calendar.getInstance()
            return dateFormat.format(calendar.time)
        }

    /**
     * Returns the text after the first "(:-)" marker and before any second one, or null for a null
     * tag; for example, "t.jpg(:-)feed" yields "feed".
     */
    internal fun getDownloadFrom(tag: String?): String? {
        tag?.apply {
            val data = split("(:-)").toTypedArray()
            return data[1]
        }

        return null
    }

    companion object {

        /**
         * Volatile together with the second check inside synchronized makes only the first caller
         * construct the helper, and every later caller sees that same instance.
         */
        @Volatile
        private var instance: PumpHelper? = null
        /**
         * Channel id shared by the progress and completion notifications.
         */
        private const val NOTIFICATION_CHANNEL = "downloading channel"
        private const val NOTIFICATION_ID = 78

        fun getInstance(context: Context): PumpHelper =
            instance ?: synchronized(this) {
                instance ?: PumpHelper(context).also { instance = it }
            }
    }
}
