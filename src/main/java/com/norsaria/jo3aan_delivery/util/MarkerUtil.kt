package com.norsaria.jo3aan_delivery.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.norsaria.jo3aan_delivery.R

/**
 * Makes a round marker icon from [image] and hands it to [onReady]; when the image can't be
 * loaded, the customer's (or, for [isCustomer] false, the shop's) placeholder is used.
 */
fun createCustomMarker(activity: Activity, isCustomer: Boolean, image: String, onReady: (Bitmap) -> Unit) {
    val placeholder = if (isCustomer) R.drawable.avatar else R.drawable.ic_shop
    // The load follows the activity's lifecycle: once it is destroyed, onReady may never be
    // called.
    Glide.with(activity).asBitmap().load(image).circleCrop().into(object : CustomTarget<Bitmap>(96, 96) {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) = onReady(resource)

        // The placeholder is decoded as is, neither cropped round nor sized to 96 px.
        override fun onLoadFailed(errorDrawable: Drawable?) =
            onReady(BitmapFactory.decodeResource(activity.resources, placeholder))

        // Nothing to release; the bitmap already went to onReady.
        override fun onLoadCleared(placeholder: Drawable?) {}
    })
}
