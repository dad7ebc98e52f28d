/*
 * Small Activity and Context helpers shared by the screens: coloured toasts, a single loading
 * dialog, keyboard hiding, fade transitions, typed activity launches, a running-service check,
 * calls, fonts, status bar colour and strings in the chosen language. Several extensions have a
 * top-level twin that takes the activity as a parameter, for callers without extension syntax. The
 * two loading helpers share one file-level dialog, so showLoading and dissmisLoading work as a
 * pair and at most one dialog is referenced at a time.
 */
package com.norsaria.jo3aan_delivery.util

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout

/**
 * Kind of a toast message; it picks the toast's colour.
 */
enum class ToastableType(val color: Int) {
    /**
     * Each value holds a colour resource id, not a colour; showToast resolves it with
     * ContextCompat.getColor.
     */
    Success(android.R.color.holo_green_dark),
    Warning(android.R.color.holo_orange_dark),
    Error(android.R.color.holo_red_dark)
}

fun Activity.showToast(message: String, type: ToastableType = ToastableType.Error) {
    val toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
    // The safe calls skip the tint when the toast has no view or background, so the toast still
    // shows, uncoloured.
    toast.view?.background?.setTint(ContextCompat.getColor(this, type.color))
    toast.show()
}

@JvmName("showToastOn")
fun showToast(activity: Activity, message: String, type: ToastableType = ToastableType.Error) = activity.showToast(message, type)

/** The one loading dialog shown at a time. */
private var loading: Dialog? = null

@Suppress("DEPRECATION")
fun Activity.showLoading() {
    // Dismissing the earlier dialog first keeps a second call from leaving a dialog on screen that
    // nothing refers to any more.
    loading?.dismiss()
    // Indeterminate and not cancelable, so the user can't close it; only dissmisLoading does.
    loading = ProgressDialog.show(this, null, null, true, false)
}

@JvmName("showLoadingOn")
fun showLoading(activity: Activity) = activity.showLoading()

fun Activity.dissmisLoading() {
    // Dismisses only a dialog still showing, but clears the reference in every case so the next
    // showLoading starts fresh.
    if (loading?.isShowing == true) loading?.dismiss()
    loading = null
}

@JvmName("dissmisLoadingOn")
fun dissmisLoading(activity: Activity) = activity.dissmisLoading()

fun Activity.hideKeyboard() {
    // With no focused view the decor view supplies the window token, so the keyboard is hidden
    // whichever view has focus.
    val view = currentFocus ?: window.decorView
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

@JvmName("hideKeyboardOn")
fun hideKeyboard(activity: Activity) = activity.hideKeyboard()

fun Activity.animateStart() = overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

@JvmName("animateStartOn")
fun animateStart(activity: Activity) = activity.animateStart()

/**
 * reified T lets the target be written as a type argument, as in openActivity<MainActivity>().
 */
inline fun <reified T : Activity> Activity.openActivity() = startActivity(Intent(this, T::class.java))

inline fun <reified T : Activity> Activity.openActivityWithParam(params: Bundle) =
    startActivity(Intent(this, T::class.java).putExtras(params))

/**
 * Compares each running service's class name with the given class's name; Int.MAX_VALUE asks for
 * every entry the system returns.
 */
@Suppress("DEPRECATION")
fun Context.isServiceRunning(service: Class<*>): Boolean =
    (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Int.MAX_VALUE)
        .any { it.service.className == service.name }

@JvmName("isServiceRunningOn")
fun isServiceRunning(context: Context, service: Class<*>) = context.isServiceRunning(service)

/**
 * Calls [phone] and then runs [onStarted] once the call screen has been asked for.
 */
fun startCall(activity: Activity, phone: String, onStarted: () -> Unit) {
    // ACTION_CALL dials at once and needs the CALL_PHONE permission; onStarted runs right after
    // the request, not when the call ends.
    activity.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
    onStarted()
}

fun TextInputLayout.loadFont(path: String) {
    // The font is read from the assets folder again on every call.
    typeface = Typeface.createFromAsset(context.assets, path)
}

fun Activity.setStatusBarColor(@ColorRes color: Int) {
    window.statusBarColor = ContextCompat.getColor(this, color)
}

/**
 * The string in the language the user chose, whatever the locale of this context.
 */
fun Context.getStringInLocale(@StringRes id: Int): String = (LocaleManager.setLocale(this) ?: this).getString(id)
