/*
 * Lists four fixed music-control entries (play, pause, previous song, next song) and lets the user
 * attach a custom image to each one, or clear it. Tapping an entry opens a dialog to pick a
 * source. The first choice is the Matisse gallery picker, which runs only after storage
 * permissions are granted. Any other choice opens a system content chooser. Both routes pass the
 * chosen uri to importImage, which hashes, decodes, caches and stores the image off the main
 * thread. copyToGallery then caches the original under the entry's file name and redraws the list.
 * Deleting an entry removes its cached image and redraws only that row.
 */
package me.sysavan.widgetx.ui.drawer

import app.analytics.UmengAnalytics as AnalyticsTracker
import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.adapter.PredefinedImageDelegate
import app.entity.WidgetImage
import app.io.getBitmap
import app.io.md5
import app.layout.newVerticalLinear
import app.media.ImageLoaderAdapter
import app.util.CacheUtils
import app.util.PredefinedImageCache
import app.widget3.ImageRepository
import app.widget4.NamedFile
import async.SimpleAsync
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import java.io.File
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.base.common.PermissionFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentMusicImageBinding
import me.sysavan.widgetx.ui.common.CommonActivity

class MusicImageFragment : PermissionFragment<CommonActivity, FragmentMusicImageBinding>() {
    private val adapter = RecyclerAdapter()

    /**
     * Runs with the background import's result. It returns silently when the image has no original
     * path or the fragment has lost its context. The whole list is redrawn because the affected
     * row's position is not known here.
     */
    private fun copyToGallery(image: WidgetImage, name: String) {
        val originPath = image.originPath ?: return
        val originFile = File(originPath)
        val context = context ?: return
        PredefinedImageCache.cacheImage(context, originFile, name)
        adapter.notifyDataSetChanged()
    }

    /**
     * The file names are the keys used for caching and deleting through PredefinedImageCache. The
     * titles come from string resources, so this needs an attached fragment.
     */
    private fun buildControlItems(): ArrayList<NamedFile> {
        val playTitle = getString(R.string.play)
        val pauseTitle = getString(R.string.pause)
        val previousSong = getString(R.string.previous_song)
        val nextSong = getString(R.string.next_song)
        return arrayListOf(
            NamedFile("play.png", playTitle),
            NamedFile("pause.png", pauseTitle),
            NamedFile("previous_song.png", previousSong),
            NamedFile("next_song.png", nextSong),
        )
    }

    /**
     * The stream's md5 is used both as the image's hash and as the key for the cached copy of the
     * original. The entry name is used only for the decoded bitmap file.
     */
    private fun importImage(uri: Uri, name: String) {
        SimpleAsync(hostActivity) {
            val md5 = hostActivity.contentResolver.openInputStream(uri).md5()
            val bitmap = hostActivity.getBitmap(uri)
            // If the uri cannot be decoded, path stays null but the image is still copied and
            // saved.
            val bitmapPath = if (bitmap != null) CacheUtils.saveBitmap(
                hostActivity, name, bitmap
            ) else null
            // One timestamp is shared, so alias, createTime and modifyTime always match.
            val now = System.currentTimeMillis()
            val imagePath = CacheUtils.copyUriToCache(hostActivity, md5, uri)
            val image = WidgetImage(
                path = bitmapPath,
                originPath = imagePath,
                alpha = 255,
                md5 = md5,
                alias = now.toString(),
                createTime = now,
                modifyTime = now,
                type = 0
            )
            // The image is stored before it is returned, so it is already saved when copyToGallery
            // runs.
            ImageRepository().saveImage(image)
            image
        }.postResultSafely {
            copyToGallery(it, name)
        }.setErrorHandler {
            // import failures are ignored
        }
    }

    private fun chooseImageSource(name: String?) {
        // A null name from the delegate's click callback opens no dialog.
        if (name == null) return
        showImageSourceDialog(name)
    }

    private fun pickFromContent(name: String) {
        val pickPhoto = Intent(Intent.ACTION_PICK)
        pickPhoto.type = "image/*"
        // Request code 10 identifies this chooser's result. The matching action is registered just
        // below with the same code.
        startActivityForResult(
            Intent.createChooser(
                pickPhoto,
                getString(R.string.select_image)
            ), 10
        )
        // The import runs only on success with a non-null intent carrying a data uri. Otherwise
        // the pick is dropped.
        registerResultAction(10) { success, result ->
            if (success && result != null) {
                val mediaUri = result.data
                if (mediaUri != null) {
                    importImage(mediaUri, name)
                }
            }
        }
    }

    private fun pickFromGallery(name: String) {
        checkAndRequestPermissions(
            getString(R.string.request_external_storage_tip),
            0,
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            // Single selection of JPEG, PNG, BMP or WEBP. Its result comes back under request code
            // 1.
            Matisse.from(this)
                .choose(
                    MimeType.of(
                        MimeType.JPEG,
                        MimeType.PNG,
                        MimeType.BMP,
                        MimeType.WEBP
                    )
                )
                .countable(false)
                .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.gridExpectedSize))
                .theme(R.style.Matisse_Dracula)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(ImageLoaderAdapter())
                .forResult(1)
            registerResultAction(1) { success, intent ->
                if (success) {
                    val result = Matisse.obtainResult(intent)
                    // An empty selection ends the callback without importing anything.
                    val uri: Uri = result.firstOrNull() ?: return@registerResultAction
                    importImage(uri, name)
                }
            }
        }
    }

    private fun showImageSourceDialog(name: String) {
        val dialogFragment = CommonDialogFragment.newInstance()
        dialogFragment.setDialogProvider {
            // Item 0 opens the gallery picker, and every other index opens the content chooser.
            // Each choice logs its own analytics event after the picker is started.
            AlertDialog
                .Builder(hostActivity)
                .setItems(R.array.image_select_type_without_resource) { dialog, which ->
                    when (which) {
                        0 -> {
                            pickFromGallery(name)
                            AnalyticsTracker.track(
                                hostActivity,
                                "select_image_from_file",
                                "label_select_image"
                            )
                        }
                        else -> {
                            pickFromContent(name)
                            AnalyticsTracker.track(
                                hostActivity,
                                "select_image_from_content",
                                "label_select_image"
                            )
                        }
                    }
                }.create()
        }
        val fragmentManager = hostActivity.supportFragmentManager
        dialogFragment.show(fragmentManager, null)
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        val context = requireContext()

        binding.toolbar.setNavigationOnClickListener {
            hostActivity.finish()
        }

        binding.recyclerView.layoutManager = context.newVerticalLinear()
        // The first callback deletes the cached image for that name and redraws only its row. The
        // second, given (position, name), ignores the position and starts the image-source choice.
        adapter.register(PredefinedImageDelegate({ position, name ->
            PredefinedImageCache.deleteImage(context, name)
            adapter.notifyItemChanged(position)
        }) { _, name -> chooseImageSource(name) })
        binding.recyclerView.adapter = adapter

        val controlItems = buildControlItems()
        // The list always starts with the same four control entries built above.
        adapter.addModels(controlItems)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutId(): Int = R.layout.fragment_music_image

    companion object {
        const val TAG: String = "MusicImageFragment"

        @JvmStatic
        fun newInstance(): MusicImageFragment {
            val args = Bundle()
            val fragment = MusicImageFragment()
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun attachToActivity(fragment: Fragment) {
            CommonActivity.startFromFragment(fragment, TAG)
        }

        fun launch(fragment: Fragment) = attachToActivity(fragment)
    }
}
