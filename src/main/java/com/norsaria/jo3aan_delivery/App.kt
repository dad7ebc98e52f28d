package com.norsaria.jo3aan_delivery

import android.app.Application
import com.orhanobut.hawk.Hawk

class App : Application() {

    /**
     * Hawk is set up here, before any screen or service reads it.
     */
    override fun onCreate() {
        super.onCreate()
        // init only returns a builder; Hawk can be read and written once build() has run.
        Hawk.init(this).build()
    }
}
