/*
 * Edits the signed-in user's name, email and optionally their avatar, starting from the user saved
 * as JSON under the Hawk key "User". Text watchers copy field edits into user and emailString, and
 * a crop result stores a new image path and sets chooseImage. The edit button then sends either a
 * plain update or compresses the image on a one-thread executor and uploads it through the
 * listener. On success both paths save the returned user and a "Bearer" token back to Hawk and
 * recreate the screen so initViews reloads them; session errors wipe both keys and restart at
 * SplashActivity.
 */
package com.norsaria.jo3aan_delivery.main.profile

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.norsaria.jo3aan_delivery.R
import com.norsaria.jo3aan_delivery.accounts.model.LoginResult
import com.norsaria.jo3aan_delivery.api.ApiService
import com.norsaria.jo3aan_delivery.splash.SplashActivity
import com.norsaria.jo3aan_delivery.util.IImageCompressTaskListener
import com.norsaria.jo3aan_delivery.util.ImageCompressTask
import com.norsaria.jo3aan_delivery.util.LocaleManager
import com.norsaria.jo3aan_delivery.util.ToastableType
import com.norsaria.jo3aan_delivery.util.animateStart
import com.norsaria.jo3aan_delivery.util.dissmisLoading
import com.norsaria.jo3aan_delivery.util.hideKeyboard
import com.norsaria.jo3aan_delivery.util.loadImage
import com.norsaria.jo3aan_delivery.util.loadLocalImage
import com.norsaria.jo3aan_delivery.util.showLoading
import com.norsaria.jo3aan_delivery.util.showToast
import com.orhanobut.hawk.Hawk
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_profile.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ProfileActivity : AppCompatActivity() {
    /**
     * Set to true only after a crop finishes with RESULT_OK, and never reset here; it decides
     * whether the edit button uploads an image.
     */
    private var chooseImage = false
    /**
     * Loaded in initViews; the name watcher writes name into it, and the crop result and
     * compression listener overwrite image with local file paths.
     */
    var user: LoginResult.Data.User? = null
    /**
     * Written only by the email watcher, and only with non-blank trimmed text, so both update
     * calls send the last non-blank email it saw.
     */
    var emailString: String = ""
    private var imageCompressTask: ImageCompressTask? = null
    /**
     * Receives the output of ImageCompressTask and uploads the first compressed file as the
     * multipart "image" part, with the name and email as text parts.
     */
    private val iImageCompressTaskListener = object : IImageCompressTaskListener {
        override fun onComplete(compressed: List<File>) {
            // Pointing user.image at the compressed file makes the File built below read the
            // smaller copy, not the crop output.
            user?.image = compressed[0].absolutePath
            disposable = ApiService.create().update_account_with_media(
                MultipartBody.Part.createFormData(
                    "image",
                    compressed[0].name,
                    RequestBody.create(
                        MediaType.parse("image/*"),
                        File(user?.image)
                    )
                ),
                RequestBody.create(MediaType.parse("text/plain"), user?.name),
                RequestBody.create(MediaType.parse("text/plain"), emailString)
            ).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({ result ->
                    when {
                        // The stored token gets a "Bearer " prefix, so a returned token abc is
                        // saved as "Bearer abc"; recreate() then runs initViews again, which reads
                        // the fresh "User" JSON.
                        result.message == "success" -> {
                            Hawk.put("User", Gson().toJson(result.data?.user))
                            Hawk.put(
                                "Token",
                                "Bearer ${result.data?.user?.token}"
                            )
                            showToast(
                                resources.getString(R.string.profileEditSuccessflly),
                                ToastableType.Success
                            )
                            hideKeyboard()
                            recreate()
                        }
                        // These errors mean the session is gone, as in updateProfile. Clearing Token
                        // and User before finishAffinity() ensures nothing reuses the old credentials,
                        // and the app restarts at SplashActivity.
                        result.errors?.global in listOf("token_not_provided", "this_account_does_not_exist", "user_not_defined", "token_expired", "password_is_not_correct") -> {
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(resources.getString(R.string.token_not_provided))
                            finishAffinity()
                            startActivity(Intent(this@ProfileActivity, SplashActivity::class.java))
                            animateStart()
                        }
                        // Error branches are tried in order, and image_size_too_big is looked for
                        // in the email field of errors, the same as in updateProfile.
                        result.errors?.email == "email_is_not_valid" -> {
                            showToast(resources.getString(R.string.email_is_not_valid))
                        }
                        result.errors?.email == "email_exists" -> {
                            showToast(resources.getString(R.string.email_exists))
                        }
                        result.errors?.email == "image_size_too_big" -> {
                            showToast(resources.getString(R.string.image_size_too_big))
                        }
                        else -> {
                            showToast(resources.getString(R.string.someError))
                        }
                    }
                    // Every branch ends here, so the loading dialog closes even when a branch only
                    // shows a toast.
                    disposable?.dispose()
                    dissmisLoading()
                }, {
                    disposable?.dispose()
                    dissmisLoading()
                    showToast(resources.getString(R.string.noInternet))
                })
        }

        // Compression failed, so no request was made; only the loading dialog that
        // updateProfileWithMedia opened needs closing.
        override fun onError(error: Throwable) {
            dissmisLoading()
            showToast(resources.getString(R.string.someError))
        }
    }

    var disposable: Disposable? = null
    /**
     * One worker thread means a second tap on edit queues a second compression that runs only
     * after the first ends.
     */
    private var mExecutorService: ExecutorService? = Executors.newFixedThreadPool(1)

    /**
     * The base context is replaced before any resources load, so strings and layout follow the
     * locale from LocaleManager.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fullscreen is set before setContentView so the layout is measured without the status
        // bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_profile)
        initViews()
    }

    /**
     * A tap outside the focused EditText drops focus and hides the keyboard. Both the rectangle
     * and rawX/rawY are screen coordinates, so a field spanning y 300 to 400 loses focus on a tap
     * at y 500. The event is still passed on, so the tapped view handles it too.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    hideKeyboard()
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    private fun initViews() {
        // Fills the fields from the saved user; the watchers below are attached after the fields
        // are set.
        user = Gson().fromJson(Hawk.get("User", ""), LoginResult.Data.User::class.java)
        name.setText(user?.name)
        email.setText(user?.email)
        image.loadImage(user?.image)
        back.setOnClickListener {
            finish()
            animateStart()
        }
        // Text events are debounced by 10 ms; blank or space-only input is skipped, so clearing
        // the field leaves user.name at its last non-blank value, and the update still sends that
        // old name.
        name.textChangeEvents()
            .debounce(10, TimeUnit.MILLISECONDS) // default Scheduler is Computation
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe { textViewTextChangeEvent ->
                val s = textViewTextChangeEvent.text.toString().trim()
                if (s.isEmpty()) {
                    return@subscribe
                } else {
                    user?.name = textViewTextChangeEvent.text.toString().trim()
                }
            }
        email.textChangeEvents()
            .debounce(10, TimeUnit.MILLISECONDS) // default Scheduler is Computation
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe { textViewTextChangeEvent ->
                val s = textViewTextChangeEvent.text.toString().trim()
                if (s.isEmpty()) {
                    return@subscribe
                } else {
                    emailString = textViewTextChangeEvent.text.toString().trim()
                }
            }

        // Opens the cropper with a square aspect ratio; its result comes back through
        // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        image.setOnClickListener {
            CropImage.activity().apply {
                setAspectRatio(2, 2)
                setGuidelines(CropImageView.Guidelines.ON)
            }.start(this)
        }
        // A cropped image sends the multipart request through compression; otherwise only the name
        // and email are sent.
        edit.setOnClickListener {
            if (chooseImage) {
                updateProfileWithMedia()
            } else {
                updateProfile()
            }
        }

    }

    /**
     * Sends the name, or an empty string if user is null, together with emailString, and handles
     * the reply like the compression listener: save and recreate on success, clear the session on
     * auth errors, toast on the rest.
     */
    private fun updateProfile() {
        hideKeyboard()
        showLoading()
        disposable = ApiService.create().update_account(user?.name ?: "", emailString)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
            .subscribe({ result ->
                when {
                    result.message == "success" -> {
                        Hawk.put("User", Gson().toJson(result.data?.user))
                        Hawk.put(
                            "Token",
                            "Bearer ${result.data?.user?.token}"
                        )
                        showToast(
                            resources.getString(R.string.profileEditSuccessflly),
                            ToastableType.Success
                        )
                        hideKeyboard()
                        recreate()
                    }
                    // These global errors mean the stored session can't be used; Token and User
                    // are cleared before finishAffinity() so SplashActivity starts without the old
                    // credentials.
                    result.errors?.global == "token_not_provided" || (result.errors?.global == "this_account_does_not_exist") || (result.errors?.global == "user_not_defined") || (result.errors?.global == "token_expired") || (result.errors?.global == "token_not_provided") || (result.errors?.global == "password_is_not_correct") -> {
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        showToast(resources.getString(R.string.token_not_provided))
                        finishAffinity()
                        startActivity(Intent(this, SplashActivity::class.java))
                        animateStart()
                    }
                    result.errors?.email == "email_is_not_valid" -> {
                        showToast(resources.getString(R.string.email_is_not_valid))
                    }
                    result.errors?.email == "email_exists" -> {
                        showToast(resources.getString(R.string.email_exists))
                    }
                    result.errors?.email == "image_size_too_big" -> {
                        showToast(resources.getString(R.string.image_size_too_big))
                    }
                    else -> {
                        showToast(resources.getString(R.string.someError))
                    }
                }
                disposable?.dispose()
                dissmisLoading()
            }, {
                disposable?.dispose()
                dissmisLoading()
                showToast(resources.getString(R.string.noInternet))
            })
    }

    /**
     * The transition animation runs after the default back handling has closed the activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        animateStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A compression already queued still runs; the worker thread ends after it.
        mExecutorService?.shutdown()
    }

    /**
     * Compression runs on the executor thread and reports through iImageCompressTaskListener; the
     * loading dialog opened here is closed by that listener's success, failure or onError path.
     */
    private fun updateProfileWithMedia() {
        showLoading()
        imageCompressTask =
            ImageCompressTask(this, user?.image ?: "", iImageCompressTaskListener).apply {
                mExecutorService?.execute(this)
            }
    }

    @SuppressLint("CheckResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            @Suppress("NAME_SHADOWING") val data = data ?: return
            val result = CropImage.getActivityResult(data)
            // The encoded path of the crop output URI is used both for the preview, with the
            // avatar drawable as fallback, and as the file path the compression task reads later.
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                chooseImage = true
                image.loadLocalImage(resultUri.encodedPath, R.drawable.avatar)
                user?.image = resultUri.encodedPath

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                showToast(resources.getString(R.string.someError))
            }
        }
    }
}
