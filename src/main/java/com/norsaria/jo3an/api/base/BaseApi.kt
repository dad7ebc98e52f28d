/*
 * Builds Retrofit services for the REST server. Each create call makes a new Retrofit over a new
 * OkHttp client, with Gson for bodies and RxJava2 types for return values.
 */
package com.norsaria.jo3an.api.base

import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object BaseApi {

    /**
     * The REST server's address: the setting "jo3aan.api" when it is given, else [default].
     */
    fun address(default: String = "https://api.example/api/"): String = System.getProperty("jo3aan.api", default)

    /**
     * T names the service interface; address() is read on every call, so a changed property
     * reaches services created afterwards.
     */
    inline fun <reified T> create(): T = Retrofit.Builder()
        .baseUrl(address())
        .client(OkHttpClient.Builder().build())
        .addConverterFactory(GsonConverterFactory.create(Gson()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(T::class.java)
}
