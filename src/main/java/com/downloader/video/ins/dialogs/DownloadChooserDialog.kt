/*
 * Shows a bottom sheet where the user reviews one pending download and starts it: a thumbnail, an
 * editable file name, the network rule and a list of resolutions. onViewCreated reads a serialized
 * DownloadDetails from the arguments, sets up the preferences helper and click listeners, then
 * fills the views. Tapping a resolution updates both the shared DownloadDetails and the adapter's
 * highlight. Tapping start goes through the storage permission check and then the Wi‑Fi rule.
 * startDownload then rewrites storagePath from the chosen name, the old extension and a folder
 * picked by substring match, and passes the details to PumpHelper.
 */
package com.downloader.video.ins.dialogs

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.bumptech.glide.Glide
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.ResolutionAdapter
import com.downloader.video.ins.db.DownloadsRepo
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.helpers.PumpHelper
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.OnItemClickListener
import com.downloader.video.ins.models.DownloadDetails
import com.downloader.video.ins.objects.Constants
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.android.synthetic.main.dialog_download_chooser.view.*

import java.io.File

class DownloadChooserDialog : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Shared with the resolution adapter's click callback and changed in place: selectedResolution
     * on each row tap, and storagePath just before the download is handed off.
     */
    private lateinit var downloadDetails: DownloadDetails
    private lateinit var resolutionAdapter: ResolutionAdapter
    private lateinit var sharedPrefHelper: SharedPrefHelper
    private lateinit var downloadsRepo: DownloadsRepo

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with a null parent, so the root's XML layout params are dropped;
        // onActivityCreated sets the window size instead.
        return inflater.inflate(R.layout.dialog_download_chooser, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The non-null cast throws if the caller did not put a DownloadDetails under the
        // "download_details" key.
        downloadDetails = arguments?.getSerializable("download_details") as DownloadDetails
        downloadsRepo = RepoProvider.provideDownloadsRepo(requireContext())
        // Order matters: fillData reads sharedPrefHelper, so initControls must run before it.
        initControls()
        setListener()
        fillData()
    }

    /**
     * Committing with state loss lets the sheet be shown even after the host saved its state; any
     * exception is caught and ignored, so the sheet simply does not appear.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Makes the window background transparent so the sheet's own rounded layout shows, and
        // stretches it to full width with content height.
        if (dialog != null) {
            val window = dialog!!.window
            window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            // Matches the clicked view by identity against views looked up from the inflated
            // layout.
            requireView().imgClose -> dismissAllowingStateLoss()
            requireView().relStartDownload -> prepareForDownload()
        }
    }

    private val onRecyclerItemClick = object : OnItemClickListener {
        // Keeps the model's choice and the adapter's highlight in step; notifyDataSetChanged
        // redraws every row, but the thumbnail is not reloaded for the new choice.
        override fun onClick(position: Int) {
            downloadDetails.selectedResolution = position
            resolutionAdapter.selectedResolution = position
            resolutionAdapter.notifyDataSetChanged()
        }

    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
    }

    private fun setListener() {
        requireView().imgClose.setOnClickListener(this)
        requireView().relStartDownload.setOnClickListener(this)
    }

    private fun fillData() {
        setThumbImage()

        // The label reflects the setting only at the moment the sheet is filled.
        if (sharedPrefHelper.setting.isDownloadOverWifi)
            requireView().lblDownloadOver.setText(R.string.wifi_only)
        else
            requireView().lblDownloadOver.setText(R.string.any_network)

        // Prefills the base name, so a storagePath of "/x/clip.mp4" shows "clip".
        requireView().txtDownloadFileName.setText(File(downloadDetails.storagePath).nameWithoutExtension)
        resolutionAdapter = ResolutionAdapter(
                requireContext(),
                downloadDetails.resolutionList,
                onRecyclerItemClick,
                downloadDetails.storagePath!!,
                downloadDetails.selectedResolution
        )
        requireView().recyclerResolutionList.adapter = resolutionAdapter
    }

    private fun setThumbImage() {
        // Each test matches a substring anywhere in the full path, not just the extension, and the
        // first match wins. So "/docs/song.mp3" contains "doc" and gets the document icon before
        // the mp3 branch is reached.
        if (downloadDetails.storagePath!!.contains("apk") || downloadDetails.storagePath!!.contentEquals("xapk")) {
            requireView().imgDownloadThumb.scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(requireContext()).load(R.drawable.file_apk).into(requireView().imgDownloadThumb)
            requireView().imgDownloadThumb.background = ColorDrawable(Color.parseColor("#20000000"))

        } else if (downloadDetails.storagePath!!.contains("doc")) {
            requireView().imgDownloadThumb.scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(requireContext()).load(R.drawable.file_doc).into(requireView().imgDownloadThumb)
            requireView().imgDownloadThumb.background = ColorDrawable(Color.parseColor("#20000000"))

        } else if (downloadDetails.storagePath!!.contains("mp3")) {
            requireView().imgDownloadThumb.scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(requireContext()).load(R.drawable.file_music).into(requireView().imgDownloadThumb)
            requireView().imgDownloadThumb.background = ColorDrawable(Color.parseColor("#20000000"))

        } else if (downloadDetails.storagePath!!.contains("pdf")) {
            requireView().imgDownloadThumb.scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(requireContext()).load(R.drawable.file_pdf).into(requireView().imgDownloadThumb)
            requireView().imgDownloadThumb.background = ColorDrawable(Color.parseColor("#20000000"))

        } else if (downloadDetails.storagePath!!.contains("zip")) {
            requireView().imgDownloadThumb.scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(requireContext()).load(R.drawable.file_zip).into(requireView().imgDownloadThumb)
            requireView().imgDownloadThumb.background = ColorDrawable(Color.parseColor("#20000000"))

        } else if (downloadDetails.storagePath!!.contains("gif") ||
                downloadDetails.storagePath!!.contains("png") ||
                downloadDetails.storagePath!!.contains("jpg")) {
            // For images, the selected resolution's own network URL is loaded as the preview, with
            // a generic image icon on failure; selectedResolution must be a valid index into
            // resolutionList.
            requireView().imgDownloadThumb.scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(requireContext())
                    .load(downloadDetails.resolutionList[downloadDetails.selectedResolution].networkPath)
                    .error(R.drawable.file_image)
                    .into(requireView().imgDownloadThumb)
            requireView().imgDownloadThumb.background = ColorDrawable(Color.parseColor("#20000000"))

        } else if (downloadDetails.storagePath!!.contains("mp4")) {
            requireView().imgDownloadThumb.scaleType = ImageView.ScaleType.CENTER_CROP
            // Videos prefer the separate thumbUrl and fall back to the media URL itself; unlike
            // the other branches they crop to fill and use no tinted background.
            val thumb = if (downloadDetails.thumbUrl == null) {
                downloadDetails.resolutionList[downloadDetails.selectedResolution].networkPath

            } else {
                downloadDetails.thumbUrl

            }
            Glide.with(requireContext())
                    .load(thumb)
                    .placeholder(R.drawable.file_video)
                    .error(R.drawable.file_video)
                    .into(requireView().imgDownloadThumb)
            requireView().imgDownloadThumb.background = ColorDrawable(Color.TRANSPARENT)

        } else {
            // Any path that matches none of the substrings gets the video icon.
            requireView().imgDownloadThumb.scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(requireContext()).load(R.drawable.file_video).into(requireView().imgDownloadThumb)
            requireView().imgDownloadThumb.background = ColorDrawable(Color.parseColor("#20000000"))
        }
    }

    private fun prepareForDownload() {
        if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED) {
            // When permission is missing, only the request is made, with code 101, and nothing is
            // downloaded; the user has to tap start again after granting it.
            ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    101
            )
        } else {
            // With the Wi‑Fi-only setting on, a non-Wi‑Fi connection blocks the download and only
            // shows a toast.
            if (sharedPrefHelper.setting.isDownloadOverWifi) {
                if (checkWifiIsConnected())
                    startDownload()
                else {
                    Toast.makeText(requireContext(), R.string.wi_fi_not_connected, Toast.LENGTH_SHORT).show()
                }
            } else {
                startDownload()
            }
        }
    }

    private fun startDownload() {
        // An empty name field falls back to the original base name; otherwise the typed text is
        // used after trimming.
        val fileName: String = if (requireView().txtDownloadFileName.text.isNullOrEmpty())
            File(downloadDetails.storagePath).nameWithoutExtension
        else
            requireView().txtDownloadFileName.text.toString().trim()

        val fileDir = getStoragePath()
        // The extension is read from the old storagePath before it is overwritten on the next
        // line, so these two steps must stay in this order. Example: old path "/a/clip.mp4", typed
        // "My video" and a downloadLocation folder give "<downloadLocation>/My video.mp4".
        val file = File(fileDir, "$fileName.${File(downloadDetails.storagePath).extension}")
        downloadDetails.storagePath = file.path

        // PumpHelper receives the details only after storagePath points at the final target file.
        PumpHelper.getInstance(requireContext()).startDownload(downloadDetails)
        Toast.makeText(requireContext(), R.string.download_start, Toast.LENGTH_SHORT).show()
        dismissAllowingStateLoss()
    }

    private fun checkWifiIsConnected(): Boolean {
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23 and later, the transports of the active network are checked, and a missing
        // network or missing capabilities counts as not Wi‑Fi. Older versions use the active
        // NetworkInfo type and its connected flag.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
        } else {
            val activeNetwork = connectivityManager.activeNetworkInfo
            if (activeNetwork != null) activeNetwork.type == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected else false
        }
    }

    private fun getStoragePath(): String {
        // Uses the same substring matching on the current path as the thumbnail. mp4 goes to the
        // user's chosen folder, mp3 to the audio constant, and png, jpg or gif to the image
        // constant; everything else, including a null path (because of the == true checks), goes
        // to the user's folder. For example, "/x/pic.jpg" maps to IMAGE_DOWNLOAD_LOCATION.
        return if (downloadDetails.storagePath?.contains("mp4") == true || downloadDetails.storagePath?.contentEquals("mkv") == true) {
            sharedPrefHelper.setting.downloadLocation

        } else if (downloadDetails.storagePath?.contains("mp3") == true) {
            Constants.AUDIO_DOWNLOAD_LOCATION

        } else if (downloadDetails.storagePath?.contains("png") == true ||
                downloadDetails.storagePath?.contains("jpg") == true ||
                downloadDetails.storagePath?.contains("gif") == true) {
            Constants.IMAGE_DOWNLOAD_LOCATION

        } else {
            sharedPrefHelper.setting.downloadLocation
        }
    }
}
