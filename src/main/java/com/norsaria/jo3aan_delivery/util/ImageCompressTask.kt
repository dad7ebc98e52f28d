/*
 * Runnable that compresses one or more image paths, in order, through CompressUtil and posts the
 * outcome through a main-looper Handler, so the listener runs on the UI thread whatever thread
 * executes run.
 */
package com.norsaria.jo3aan_delivery.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException

class ImageCompressTask : Runnable {
    private var mContext:Context
    private var originalPaths: List<String>
    private  val mHandler: Handler
    private var mIImageCompressTaskListener: IImageCompressTaskListener? = null
    /**
     * The listener is handed this same list; running the task again appends to it rather than
     * starting fresh.
     */
    private val result:ArrayList<File> = arrayListOf()

    constructor(context: Context, path: String, compressTaskListener: IImageCompressTaskListener) {
        originalPaths = listOf(path)
        mHandler = Handler(Looper.getMainLooper())
        mContext = context
        mIImageCompressTaskListener = compressTaskListener
    }

    constructor(context: Context, paths: List<String>, compressTaskListener: IImageCompressTaskListener) {
        originalPaths = paths
        mHandler = Handler(Looper.getMainLooper())
        mContext = context
        mIImageCompressTaskListener = compressTaskListener
    }

    override fun run() {
        try {


            for (path in originalPaths) {

                val compressed = CompressUtil.getCompressed(mContext, path)

                result.add(compressed)
            }
            mHandler.post {
                mIImageCompressTaskListener?.onComplete(result)
            }

        } catch (ex: IOException) {
            mHandler.post { mIImageCompressTaskListener?.onError(ex) }
        }

    }



}
