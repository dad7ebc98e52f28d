/*
 * Declares the delivery app's HTTP endpoints as a Retrofit interface whose calls return RxJava
 * Observables, so no request is sent until a caller subscribes. Most methods fill the
 * Authorization and locale headers from Hawk storage through default arguments. These are
 * evaluated on every call, so a token or language saved later applies to the next request without
 * being passed in. Login and the guest contact call send only the locale header. Instances come
 * from the Factory companion, which hands construction to BaseApi.
 */
package com.norsaria.jo3aan_delivery.api

import com.norsaria.jo3aan_delivery.accounts.model.LoginModel
import com.norsaria.jo3aan_delivery.accounts.model.LoginResult
import com.norsaria.jo3aan_delivery.api.base.MainReplay
import com.norsaria.jo3aan_delivery.main.modal.LoginPasswordResult
import com.norsaria.jo3aan_delivery.main.modal.OrderList
import com.norsaria.jo3aan_delivery.main.notifications.modal.NotificationsModal
import com.norsaria.jo3aan_delivery.main.notifications.modal.SendNotificationModel
import com.norsaria.jo3aan_delivery.main.pager.modal.PageReply
import com.norsaria.jo3aan_delivery.main.statistics.modal.StatisticsModal
import com.norsaria.jo3an.api.base.BaseApi
import com.orhanobut.hawk.Hawk
import io.reactivex.Observable
import java.util.Locale
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface ApiService {
    /**
     * Posts the LoginModel as the request body. When no "Lang" entry is stored, the locale header
     * falls back to the device's language code, such as "en".
     */
    @POST("auth/login_via_driver_app")
    fun login(@Body body: LoginModel,
              @Header("locale") locale: String? = Hawk.get("Lang", Locale.getDefault().language)): Observable<LoginResult>

    /**
     * Registers the SendNotificationModel payload. Authorization carries the stored "Token" value
     * exactly as read, with nothing added to it here.
     */
    @POST("tokens/set_token")
    fun setToken(@Body model:SendNotificationModel,
                 @Header("Authorization") token: String = Hawk.get("Token")
        ,@Header("locale") locale: String? = Hawk.get("Lang", Locale.getDefault().language)): Observable<MainReplay>

    /**
     * Sends driver_id as a single form field and parses the reply as the generic MainReplay.
     */
    @FormUrlEncoded
    @POST("orders/begin_trip")
    fun startTrip(@Field("driver_id") driver_id: String,
                  @Header("Authorization") token: String = Hawk.get("Token")
        ,@Header("locale") locale: String? = Hawk.get("Lang", Locale.getDefault().language)): Observable<MainReplay>


    @FormUrlEncoded
    @POST("orders/begin_trip")
    fun get(@Field("driver_id") driver_id: String,
            @Header("Authorization") token: String = Hawk.get("Token")
        ,@Header("locale") locale: String? = Hawk.get("Lang", Locale.getDefault().language)): Observable<MainReplay>

    /**
     * Sends order_id, status, payment_method and notes as form fields. Each is a non-null String,
     * so callers must supply all four.
     */
    @FormUrlEncoded
    @POST("orders/mark_order_delivered")
    fun changeStatus(@Field("order_id") order_id: String,
                     @Field("status") status: String,
                     @Field("payment_method") payment_method: String,
                     @Field("notes") notes: String,
                     @Header("Authorization") token: String = Hawk.get("Token")
        ,@Header("locale") locale: String? = Hawk.get("Lang", Locale.getDefault().language)): Observable<MainReplay>

    @GET
    fun getTransactions(@Url url:String,
                        @Header("Authorization") token: String = Hawk.get("Token")
        ,@Header("locale") locale: String? = Hawk.get("Lang", Locale.getDefault().language)): Observable<StatisticsModal>

    @GET
    fun getNotifications(@Url url:String,
                         @Header("Authorization") token: String = Hawk.get("Token")
        ,@Header("locale") locale: String? = Hawk.get("Lang", Locale.getDefault().language)): Observable<NotificationsModal>

    @GET
    fun getOrders(@Url url:String,
                  @Header("Authorization") token: String = Hawk.get("Token")
        ,@Header("locale") locale: String? = Hawk.get("Lang", Locale.getDefault().language)): Observable<OrderList>
    
    @GET
    fun getPage(@Url url:String,
                  @Header("Authorization") token: String = Hawk.get("Token")
        ,@Header("locale") locale: String? = Hawk.get("Lang", Locale.getDefault().language)): Observable<PageReply>


    /**
     * Has no Authorization header, so it can be called without a stored token. All five form
     * fields are required.
     */
    @FormUrlEncoded
    @POST("contact/guest")
    fun connectUs(@Field("name") name: String,
                  @Field("email") email: String,
                  @Field("phone_number") phone_number: String,
                  @Field("subject") subject: String,
                  @Field("message") message: String,
                  @Header("locale") locale: String? = Hawk.get("Lang", Locale.getDefault().language)
    ): Observable<MainReplay>


    /**
     * The image part takes its form name and filename from the caller's MultipartBody.Part, while
     * the name and email parts are named here.
     */
    @Multipart
    @POST("auth/update_account")
    fun update_account_with_media(
        @Part image: MultipartBody.Part,
        @Part("name") name: RequestBody,
        @Part("email") email: RequestBody,
        @Header("Authorization") token: String = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", Locale.getDefault().language)
    ): Observable<LoginPasswordResult>


    /**
     * Hits the same endpoint as update_account_with_media but form-encoded and without an image.
     * The token is nullable here, and Retrofit leaves out a header whose value is null.
     */
    @FormUrlEncoded
    @POST("auth/update_account")
    fun update_account(
        @Field("name") name: String,
        @Field("email") email: String,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", Locale.getDefault().language)
    ): Observable<LoginPasswordResult>
    
    companion object Factory {

        // Delegates to BaseApi.create with ApiService as the type argument, so callers obtain the
        // service through ApiService.create().
        fun create(): ApiService {
            return BaseApi.create<ApiService>()
        }
    }
}
