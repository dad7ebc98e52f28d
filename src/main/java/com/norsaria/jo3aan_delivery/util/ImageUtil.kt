/*
 * Glide helpers that load a URL, local path or drawable resource into an ImageView with
 * center-crop, high priority and an optional resource used as both placeholder and error image,
 * where -1 means none.
 */
package com.norsaria.jo3aan_delivery.util

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ViewTarget

fun ImageView.loadImage(url:String?,placeholderAndError:Int=-1) {

    // A null or empty value returns without starting a load, so the view keeps whatever it showed
    // before.
    if (!url.isNullOrEmpty()) {
        val options: RequestOptions = RequestOptions().centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .priority(Priority.HIGH)
        if(placeholderAndError!=-1){
            options.placeholder(placeholderAndError)
            options.error(placeholderAndError)
        }

        Glide.with(context).load(url).apply(options)
            .into(this)
    }
}

/**
 * Builds the same request as loadImage; the string goes to Glide unchanged, so Glide must
 * recognise its path or URI form.
 */
fun ImageView.loadLocalImage(url:String?,placeholderAndError:Int=-1) {

    if (!url.isNullOrEmpty()) {
        val options: RequestOptions = RequestOptions().centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .priority(Priority.HIGH)
        if(placeholderAndError!=-1){
            options.placeholder(placeholderAndError)
            options.error(placeholderAndError)
        }
        Glide.with(context).load(url).apply(options)
            .into(this)
    }
}

fun ImageView.loadResourceImage(url:Int,placeholderAndError:Int=-1):ViewTarget<ImageView, Drawable> {


    val options: RequestOptions = RequestOptions().centerCrop()
        .diskCacheStrategy(DiskCacheStrategy.DATA)
        .priority(Priority.HIGH)
    if(placeholderAndError!=-1){
        options.placeholder(placeholderAndError)
        options.error(placeholderAndError)

    }
    return Glide.with(context).load(url).apply(options)
        .into(this)
}
