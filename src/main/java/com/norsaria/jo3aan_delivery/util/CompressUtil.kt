/*
 * Shrinks an image file: decodes it at a power-of-two reduced size that keeps both sides at least
 * 300 pixels, re-encodes it as JPEG at quality 80, and writes it to an ImageCompressor folder in
 * the external cache, or the internal cache when there is none. getCompressed drives the flow and
 * calls decodeImageFromFiles for the decode step.
 */
package com.norsaria.jo3aan_delivery.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CompressUtil{
    /**
     * The output file name is this second-resolution timestamp, so two files made in the same
     * second share a name and the later write replaces the earlier.
     */
    val SDF = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())

    @Throws(IOException::class)
    fun getCompressed(context: Context?, path: String) :File{
        if (context == null) throw NullPointerException("Context must not be null.")

        val cacheDir = context.externalCacheDir ?: context.cacheDir
        val storePath = File(cacheDir!!.absolutePath + "/ImageCompressor")

        if (!storePath.exists()) storePath.mkdirs()

        val finalBitmap = decodeImageFromFiles(path, 300, 300)

        val outputFile = File(storePath, SDF.format(Date()) + ".jpg")
        val baos = ByteArrayOutputStream()
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        FileOutputStream(outputFile).use { fos ->
            fos.write(baos.toByteArray())
            fos.flush()
        }

        return outputFile
    }

    fun decodeImageFromFiles(path: String, width: Int, height: Int): Bitmap {
        val mOptions = BitmapFactory.Options()
        var scale = 1
        mOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, mOptions)
        // Doubles the sample factor while one more halving still leaves both sides at least the
        // requested size; e.g. 4000x3000 with 300x300 goes 1, 2, 4, 8 and stops at 8, decoding
        // about 500x375.
        while (mOptions.outWidth / scale / 2 >= width && mOptions.outHeight / scale / 2 >= height) {
            scale *= 2
        }

        // decode with inSampleSize
        val options = BitmapFactory.Options()
        options.inSampleSize = scale
        return BitmapFactory.decodeFile(path, options)
    }

}
