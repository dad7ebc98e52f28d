/*
 * When the attached animation ends, dismisses the dialog if one was given and hides the view while
 * keeping its layout space.
 */
package com.norsaria.jo3aan_delivery.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.view.View

class RevealShowAnimatorListener(
        private val dialog: Dialog?,
        private val view: View
        ): AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        dialog?.dismiss()
        view.visibility = View.INVISIBLE
    }
}
