// Stand-in for the image cropper library's com.theartofdev.edmodo.cropper.CropImage (the library
// is not served here). There is no crop screen: start() asks the system for an image, and
// getActivityResult() crops the picked image around its centre to the aspect ratio that was set
// and writes it as a JPEG file in the cache dir.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileInputStream

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204

    // Kept by start() for getActivityResult(), which runs when the picker returns.
    private var context: Context? = null
    private var aspectRatioX = 0
    private var aspectRatioY = 0

    fun activity(): ActivityBuilder = ActivityBuilder()

    /** Crops the image picked by the system; on failure uri is Uri.EMPTY and error is set. */
    fun getActivityResult(data: Intent?): ActivityResult {
        return try {
            val appContext = context ?: throw IllegalStateException("CropImage.activity().start() was not called")
            val picked = data?.data ?: throw IllegalArgumentException("no image was picked")
            val input = if (picked.scheme == "file") {
                FileInputStream(File(picked.path ?: ""))
            } else {
                appContext.contentResolver.openInputStream(picked)
                    ?: throw IllegalArgumentException("cannot read $picked")
            }
            val image = input.use { BitmapFactory.decodeStream(it) }
                ?: throw IllegalArgumentException("$picked is not an image")
            var width = image.width
            var height = image.height
            if (aspectRatioX > 0 && aspectRatioY > 0) {
                if (width.toLong() * aspectRatioY > height.toLong() * aspectRatioX) {
                    width = maxOf(1, (height.toLong() * aspectRatioX / aspectRatioY).toInt())
                } else {
                    height = maxOf(1, (width.toLong() * aspectRatioY / aspectRatioX).toInt())
                }
            }
            // Unlike the real cropper, where the user moves the crop window, this crop is always
            // centred: a 40x20 image at 1:1 keeps its middle 20x20.
            val cropped = Bitmap.createBitmap(image, (image.width - width) / 2, (image.height - height) / 2, width, height)
            val file = File.createTempFile("cropped", ".jpg", appContext.cacheDir)
            file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            ActivityResult(Uri.fromFile(file), null)
        } catch (e: Exception) {
            ActivityResult(Uri.EMPTY, e)
        }
    }

    class ActivityBuilder internal constructor() {
        private var aspectRatioX = 0
        private var aspectRatioY = 0

        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int): ActivityBuilder {
            this.aspectRatioX = aspectRatioX
            this.aspectRatioY = aspectRatioY
            return this
        }

        // Without a crop screen there are no guidelines to show.
        fun setGuidelines(guidelines: CropImageView.Guidelines): ActivityBuilder = this

        fun start(activity: Activity) {
            context = activity.applicationContext
            CropImage.aspectRatioX = aspectRatioX
            CropImage.aspectRatioY = aspectRatioY
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult(val uri: Uri, val error: Exception?)
}
