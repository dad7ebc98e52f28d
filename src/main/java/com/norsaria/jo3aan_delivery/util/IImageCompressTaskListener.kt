/*
 * Receives either the compressed files or the error from a compression run.
 */
package com.norsaria.jo3aan_delivery.util

import java.io.File

interface IImageCompressTaskListener {
    fun onComplete(compressed: List<File>)
    fun onError(error: Throwable)
}
