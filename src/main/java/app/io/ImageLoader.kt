/*
 * Wraps Glide to load images into views asynchronously and to fetch bitmaps synchronously, and
 * also decodes downsampled bitmaps directly with BitmapFactory. View loaders tie their requests to
 * the lifecycle Glide finds for the ImageView, Context or Fragment. Fetch methods call
 * submit().get() and block until Glide delivers a bitmap or throws. Every fetch method and several
 * view loaders turn off the disk cache, and some skip the memory cache too, so those calls decode
 * the source again. BitmapTransform adapts a plain bitmap function into a Glide Transformation,
 * which loadPathWithTransforms consumes.
 */
package app.io

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.ExecutionException
import kotlin.math.max

/** Decodes the uri at most about 720 px wide; null when it cannot be decoded. */
fun Context.getBitmap(uri: Uri): Bitmap? = ImageLoader.decodeSampledBitmap(this, uri)

@Suppress("unused")
object ImageLoader {

    /** Sets up Glide's singleton at application start instead of on the first load. */
    @JvmStatic
    fun init(context: Context) {
        Glide.get(context)
    }

    // Bounds the decode to sizeX by sizeY, raises request priority and drops the default crossfade
    // so the image appears at once.
    @JvmStatic
    fun loadUriResized(imageView: ImageView, contentUri: Uri?, sizeX: Int, sizeY: Int) {
        Glide.with(imageView)
            .asDrawable()
            .load(contentUri)
            .apply(
                RequestOptions()
                    .override(sizeX, sizeY)
                    .priority(Priority.HIGH)
                    .dontAnimate()
            )
            .into(imageView)
    }

    // With the disk cache off, each load decodes path again unless the memory cache still holds a
    // matching image.
    @JvmStatic
    fun loadPath(imageView: ImageView, path: String) {
        Glide.with(imageView)
            .asDrawable()
            .load(path)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.HIGH)
                    .dontAnimate()
            )
            .into(imageView)
    }

    // The request follows the lifecycle Glide finds for context rather than the lifecycle of the
    // view's own host.
    @JvmStatic
    fun loadUriWithContext(context: Context, imageView: ImageView, contentUri: Uri?) {
        Glide.with(context).load(contentUri).into(imageView)
    }

    @JvmStatic
    fun loadUri(imageView: ImageView, contentUri: Uri?) {
        Glide.with(imageView).load(contentUri).into(imageView)
    }

    @JvmStatic
    fun loadUri(imageView: ImageView, uri: String?) {
        Glide.with(imageView).load(uri).into(imageView)
    }

    @JvmStatic
    fun loadUriResizedDefault(imageView: ImageView, contentUri: Uri?, sizeX: Int, sizeY: Int) {
        Glide.with(imageView)
            .load(contentUri)
            .apply(
                RequestOptions()
                    .override(sizeX, sizeY)
                    .priority(Priority.HIGH)
                    .dontAnimate()
            )
            .into(imageView)
    }

    // asBitmap decodes a still image, so an animated GIF shows only its first frame. The decode is
    // bounded to size by size, and placeholder shows until the load finishes.
    @JvmStatic
    fun loadUriWithPlaceholder(
        imageView: ImageView,
        contentUri: Uri?,
        size: Int,
        placeholder: Drawable
    ) {
        Glide.with(imageView)
            .asBitmap()
            .load(contentUri)
            .apply(
                RequestOptions()
                    .override(size, size)
                    .placeholder(placeholder)
                    .autoClone()
            )
            .into(imageView)
    }

    @JvmStatic
    fun load(imageView: ImageView, contentUri: Uri?, size: Int, placeholder: Drawable) =
        loadUriWithPlaceholder(imageView, contentUri, size, placeholder)

    // The request pauses and is cleared along with the fragment's lifecycle.
    @JvmStatic
    fun loadUriForFragment(fragment: Fragment, imageView: ImageView, contentUri: Uri?) {
        Glide.with(fragment).load(contentUri).into(imageView)
    }

    // Each BitmapTransform contributes its one Transformation object, and these are applied in the
    // given order. Both listener callbacks return false, so Glide still updates the view itself;
    // onLoaded runs just before that, and only on success. Because onLoaded comes before the
    // vararg, Kotlin callers that pass transforms must supply onLoaded positionally or name the
    // arguments.
    @JvmStatic
    fun loadPathWithTransforms(
        imageView: ImageView,
        path: String?,
        onLoaded: (Drawable) -> Unit = {},
        vararg bitmapTransform: BitmapTransform
    ) {
        val transformations = bitmapTransform.map { it.transformation }.toTypedArray()

        Glide.with(imageView)
            .load(path)
            .listener(
                object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ) = false

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ) = false.also { resource?.let(onLoaded) }
                }
            )
            .apply(
                RequestOptions()
                    .priority(Priority.HIGH)
                    .dontAnimate()
                    .transform(*transformations)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
            )
            .into(imageView)
    }

    @JvmStatic
    fun loadPathWithCallback(imageView: ImageView, path: String?, onLoaded: (Drawable) -> Unit) =
        loadPathWithTransforms(imageView, path, onLoaded)

    @JvmStatic
    fun loadUriWithTransforms(imageView: ImageView, path: String?, vararg bitmapTransform: BitmapTransform) =
        loadPathWithTransforms(imageView, path, {}, *bitmapTransform)

    // Blocks the caller until Glide delivers the bitmap, so it must run off the main thread, where
    // Glide rejects get(); a failed load surfaces as ExecutionException. The default SIZE_ORIGINAL
    // keeps the source dimensions, and any other size bounds the decode to a size-by-size square.
    @Suppress("CheckResult")
    @JvmStatic
    fun fetchBitmap(context: Context, uri: Uri?, size: Int = Target.SIZE_ORIGINAL): Bitmap? {

        return context.let(Glide::with)
            .asBitmap()
            .apply(
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
            )
            .load(uri)
            .submit(size, size)
            .get()
    }

    // submit() without sizes keeps the original dimensions. Unlike fetchBitmapFromPathSync, this
    // may return a bitmap already held in the memory cache.
    @JvmStatic
    fun fetchBitmapFromPath(context: Context, path: String): Bitmap? {
        return context.let(Glide::with)
            .asBitmap()
            .apply(
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
            )
            .load(path)
            .submit()
            .get()
    }

    // skipMemoryCache stops Glide from both reusing and storing the decode, so each call decodes
    // the uri again, targeted at 720 by 720.
    @JvmStatic
    fun fetchThumbnailBitmap(context: Context, uri: Uri?): Bitmap? {
        return context.let(Glide::with)
            .asBitmap()
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            )
            .override(720, 720)
            .load(uri)
            .submit()
            .get()
    }

    // @Throws lets Java callers see the InterruptedException and ExecutionException that get()
    // raises when the wait is interrupted or the load fails.
    @JvmStatic
    @Throws(InterruptedException::class, ExecutionException::class)
    fun fetchBitmapResized(context: Context, uri: Uri?, resizeX: Int, resizeY: Int): Bitmap? {
        return context.let(Glide::with)
            .asBitmap()
            .apply(
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            )
            .load(uri)
            .override(resizeX, resizeY)
            .submit()
            .get()
    }

    @JvmStatic
    fun fetchPathThumbnail(context: Context, path: String): Bitmap? {
        val requestManager = context.let(Glide::with)
        return requestManager
            .asBitmap()
            .apply(
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            )
            .load(path)
            .override(720, 720)
            .submit()
            .get()
    }

    @JvmStatic
    fun fetchPathResized(context: Context, path: String, resizeX: Int, resizeY: Int): Bitmap? {
        val requestManager = context.let(Glide::with)
        return requestManager
            .asBitmap()
            .apply(
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            )
            .load(path)
            .override(resizeX, resizeY)
            .submit()
            .get()
    }

    @JvmStatic
    fun fetchBitmapFromPathSync(context: Context, path: String): Bitmap? {
        val requestManager = context.let(Glide::with)
        return requestManager
            .asBitmap()
            .apply(
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            )
            .load(path)
            .submit()
            .get()
    }

    fun loadBitmap(context: Context, uri: Uri): Bitmap? = decodeSampledBitmap(context, uri)

    // Decodes in two passes without Glide. The first pass reads only dimensions. The second
    // decodes pixels with inSampleSize set to width divided by 720, at least 1. A 3000 px wide
    // image gives 4 and decodes about 750 wide, while a 1000 px one gives 1 and decodes whole.
    // BitmapFactory rounds the sample size down to a power of two, so 5000 px gives 6, used as 4,
    // about 1250 wide. If the bounds pass fails, outWidth stays -1, which gives 0 and then 1.
    fun decodeSampledBitmap(context: Context, uri: Uri): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openStream(uri, context).use { inputStream ->
            BitmapFactory.decodeStream(
                inputStream,
                null,
                options
            )
        }

        // Calculate inSampleSize
        options.inSampleSize = max(options.outWidth / 720, 1)
        // Decode a bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        // The stream is opened again because the bounds pass already consumed the first one; a
        // null stream makes decodeStream return null.
        return openStream(uri, context).use { inputStream ->
            BitmapFactory.decodeStream(inputStream, null, options)
        }
    }

    // Clears only the memory cache, and Glide requires this call on the main thread.
    fun clearCache(context: Context) {
        Glide.get(context).clearMemory()
    }

    // Both caches are skipped, so every call re-reads filePath and never reuses an earlier decode.
    fun loadPathNoAnimate(imageView: ImageView, filePath: String?) {
        Glide.with(imageView)
            .load(filePath)
            .apply(
                RequestOptions().priority(Priority.HIGH).dontAnimate()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
            )
            .into(imageView)
    }

    // Subclasses supply transform. Glide calls it through transformation with the target size, and
    // the bitmap it returns, which may be the input itself, becomes the displayed image.
    abstract class BitmapTransform {
        abstract fun transform(bitmap: Bitmap, outWidth: Int, outHeight: Int): Bitmap

        // Adds nothing to the disk cache key.
        fun updateDigest(messageDigest: MessageDigest) {}

        /**
         * This adapts the plain bitmap function to Glide. A newly returned bitmap is wrapped with the
         * shared bitmap pool.
         */
        val transformation: Transformation<Bitmap> = object : Transformation<Bitmap> {
            override fun transform(context: Context, resource: Resource<Bitmap>, outWidth: Int, outHeight: Int): Resource<Bitmap> {
                val bitmap = this@BitmapTransform.transform(resource.get(), outWidth, outHeight)
                // When transform returns its input, the original resource is handed back unchanged
                // instead of being wrapped again.
                return if (bitmap === resource.get()) resource else BitmapResource(bitmap, Glide.get(context).bitmapPool)
            }

            override fun updateDiskCacheKey(messageDigest: MessageDigest) {
                this@BitmapTransform.updateDigest(messageDigest)
            }
        }
    }


    // File uris open the path directly and throw FileNotFoundException if it is missing. Other
    // uris go through the ContentResolver, which may return null.
    fun openStream(uri: Uri, context: Context): InputStream? = if (uri.scheme == "file")
        FileInputStream(uri.path)
    else
        context.contentResolver.openInputStream(uri)

    // Only the header is decoded, but bytes are still consumed and the stream is left open, so the
    // caller closes it and needs a fresh stream to decode. A null MIME type from an undecodable
    // header gives false.
    fun isGif(inputStream: InputStream): Boolean {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeStream(inputStream, null, options)
        return options.outMimeType.equals("image/gif", true)
    }
}
